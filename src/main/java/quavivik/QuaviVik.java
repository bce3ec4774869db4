/*
 * Extracts files from tar archives and builds new ones, optionally gzip-compressed, through a
 * menu, two forms, a file browser and a background thread. The main menu sets `mode` and shows the
 * extract or pack form. Browser callbacks (the consume methods) store paths and return to the
 * screen that opened them. The Начать commands start a worker thread whose `run()` branches on
 * `mode`. Extraction first lists an archive's entries (mode 0) and then writes the chosen ones
 * (mode 3). Packing first lists the source files (mode 2) and then writes the archive (mode 1).
 * The UI callbacks and the worker share `mode`, the two paths, `selectedFiles` and `tarReader`, so
 * each step depends on the one before it having set them.
 */
package quavivik;

import controlboard.ControlBoard;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.FileSelectList;
import unnamed.FileUtil;
import unnamed.TarReader;
import unnamed.ArchiveException;
import unnamed.Gzip;
import unnamed.ImageListScreen;
import unnamed.TarEntry;
import unnamed.FileBrowser;
import unnamed.GzipException;
import unnamed.DeflateException;
import unnamed.LogForm;
import unnamed.TarWriter;
import unnamed.ExtensionMatcher;

public class QuaviVik extends MIDlet implements CommandListener, ItemCommandListener, ItemStateListener, Runnable {
	public static Display display;
	/**
	 * Screen that startApp shows again and that Cancel-style commands go back to; every screen
	 * switch in this class assigns it before calling setCurrent.
	 */
	private Displayable currentScreen;
	/**
	 * Screen shown when a browser was opened; resume() puts it back once a path has been chosen.
	 */
	private Displayable previousScreen;
	private String sourcePath;
	private String destPath;
	/**
	 * Bare file names to pack, all taken from the folder in sourcePath; checkSelection may reorder
	 * it and the alert handlers may shrink it.
	 */
	private Vector selectedFiles;
	/**
	 * Set while mode 0 reads the archive and used by mode 3 to fetch the chosen entries; set to
	 * null after they are written.
	 */
	private TarReader tarReader;
	private Thread worker;
	/**
	 * Step of the current flow: -1 none, 0 choosing an archive to extract, 3 writing the chosen
	 * entries, 2 choosing files to pack, 1 writing the archive.
	 */
	private int mode;
	/**
	 * Gzip settings read once by loadSettings and passed to Gzip.writeGzip when a .tar.gz is
	 * built.
	 */
	private int compressionLevel;
	private boolean staticCodes;
	/**
	 * Names that checkSelection rejects for a theme; the extra-files alert handler removes them
	 * from selectedFiles.
	 */
	private Vector extraFiles;
	/**
	 * Audio names found by checkSelection; more than two of them triggers the audio alert, whose
	 * OK removes every one of them.
	 */
	private Vector audioFiles;
	private String[] modeLabels;
	private List mainMenu;
	private FileSelectList fileChooser;
	private ImageListScreen imageList;
	private LogForm console;
	private Form extractForm;
	private Form packForm;
	private Form aboutForm;
	private StringItem aboutText;
	private StringItem siteLink;
	private TextField archiveNameField;
	private TextField userField;
	/**
	 * Passed to the archive browser together with icons; the order matches iconPaths.
	 */
	private final String[] archiveExtensions;
	/**
	 * Choice entries in this order: index 0 is .thm, 1 is .tar and 2 is .tar.gz, which run() and
	 * checkSelection test by number.
	 */
	private String[] archiveSuffixes;
	private String[] iconPaths;
	private Image[] icons;
	private ChoiceGroup archiveTypeChoice;
	/**
	 * True while optionsChoice is the last item of packForm; itemStateChanged removes it by
	 * deleting the form's last item, so this flag must stay in step with the form.
	 */
	private boolean optionsShown;
	private String[] optionLabels;
	private ChoiceGroup optionsChoice;
	private Alert missingInputAlert;
	private Alert overwriteAlert;
	private Alert extraFilesAlert;
	private Alert extraAudioAlert;
	private Alert accessErrorAlert;
	private Alert xmlErrorAlert;
	private Alert noSelectionAlert;
	private Command okCommand;
	private Command cancelCommand;
	private Command chooseCommand;
	private Command extractFromCommand;
	private Command chooseSourceCommand;
	private Command saveToCommand;
	private Command startExtractCommand;
	private Command startPackCommand;
	private Command retryCommand;
	private Command backCommand;
	private Command exitCommand;
	private Command changeCommand;
	private Command siteCommand;
	private Command aboutCommand;
	private StringItem sourceItem;
	private StringItem destItem;
	private StringItem sourceChangeItem;
	private StringItem destChangeItem;
	private StringItem packSourceChangeItem;
	private StringItem packDestChangeItem;
	/**
	 * Characters that checkFilename replaces with '-' before an entry name is used as a file name.
	 */
	private static final char[] invalidFilenameChars = new char[] { '|', '\\', '?', '*', '<', '"', ':', '>', '/' };
	public static final String XML_EXT = "xml";
	/**
	 * Extensions that checkSelection accepts in a theme without asking.
	 */
	public static final String[] PIC_EXTS = new String[] { "jpg", "jpeg", "gif", "png", "svg" };
	/**
	 * Audio extensions that checkSelection counts against the limit of two per theme.
	 */
	public static final String[] AUDIO_EXTS = new String[] { "mid", "imy", "emy", "mp3", "rhz", "sp" };

	public QuaviVik() {
		this.tarReader = null;
		this.mode = -1;
		this.modeLabels = new String[] { "Распаковать", "Запаковать", "Свернуть" };
		this.mainMenu = new List("Главное меню", List.IMPLICIT, this.modeLabels, null);
		this.fileChooser = new FileSelectList("Выбор файлов", this);
		this.console = new LogForm("Консоль");
		this.extractForm = new Form("Распаковать архив");
		this.packForm = new Form("Запаковать архив");
		this.aboutForm = new Form("О программе");
		this.aboutText = new StringItem("MobileTar " + this.getAppProperty("MIDlet-Version") + "\n",
				"Программа предназначена для работы с архивами Tar на телефонах Sony Ericsson c поддержкой JRS 75. Главное применение - работа с файлами тем (THM), которые являются Tar-архивами\n"
						+ "Автор программы - Morgan\n" + "Спасибо Sony Ericsson club (seclub.org) за тестирование!\n");
		this.siteLink = new StringItem("", "Сайт программы", Item.HYPERLINK);
		this.archiveNameField = new TextField("Имя архива:", "", 255, TextField.ANY);
		this.userField = new TextField("Пользователь (модель телефона):", "", 32, TextField.ANY);
		this.archiveExtensions = new String[] { "thm", "tar", "gz" };
		this.archiveSuffixes = new String[] { ".thm", ".tar", ".tar.gz" };
		this.iconPaths = new String[] { "/res/thm.png", "/res/tar.png", "/res/gzip.png" };
		this.icons = new Image[this.iconPaths.length];
		this.archiveTypeChoice = new ChoiceGroup("Расширение архива:", ChoiceGroup.POPUP);
		this.optionsShown = false;
		this.optionLabels = new String[] { "Проверять файлы", "Исправлять XML-файл" };
		this.optionsChoice = new ChoiceGroup("Параметры", ChoiceGroup.MULTIPLE, this.optionLabels, null);
		this.missingInputAlert = new Alert("Введите все данные", "Необходимо заполнить поля \""
				+ this.archiveNameField.getLabel() + "\" и \"" + this.userField.getLabel() + "\"", null,
				AlertType.WARNING);
		this.overwriteAlert = new Alert("Предупреждение",
				"Не рекомендуется сохранять архив в папку c запаковываемыми файлами, это может привести к ошибкам при запаковке. Продолжить?",
				null, AlertType.WARNING);
		this.extraFilesAlert = new Alert("Лишние файлы", null, null, AlertType.WARNING);
		this.extraAudioAlert = new Alert("Лишние файлы", null, null, AlertType.WARNING);
		this.accessErrorAlert = new Alert("Ошибка доступа",
				"Программе необходимо иметь доступ к файловой системе, чтобы работать с архивами, перезапустите программу и дайте разрешение на доступ.",
				null, AlertType.ERROR);
		this.xmlErrorAlert = new Alert("Ошибка с XML", null, null, AlertType.WARNING);
		this.noSelectionAlert = new Alert("Ничего не выбрано", "Не выбран ни один файл, для продолжения необходимо выбрать хотя бы один.",
				null, AlertType.WARNING);
		this.okCommand = new Command("ОК", Command.OK, 1);
		this.cancelCommand = new Command("Отмена", Command.CANCEL, 2);
		this.chooseCommand = new Command("Выбрать", Command.SCREEN, 1);
		this.extractFromCommand = new Command("Извлечь в", Command.SCREEN, 1);
		this.chooseSourceCommand = new Command("Выбрать", Command.SCREEN, 1);
		this.saveToCommand = new Command("Сохр. в", Command.SCREEN, 1);
		this.startExtractCommand = new Command("Начать!", Command.OK, 1);
		this.startPackCommand = new Command("Начать!", Command.OK, 1);
		this.retryCommand = new Command("Заново", Command.SCREEN, 1);
		this.backCommand = new Command("Назад", Command.BACK, 2);
		this.exitCommand = new Command("Выход", Command.EXIT, 2);
		this.changeCommand = new Command("Изменить", Command.ITEM, 0);
		this.siteCommand = new Command("На сайт", Command.ITEM, 0);
		this.aboutCommand = new Command("О программе", Command.SCREEN, 1);
		this.sourceChangeItem = new StringItem("", "Изменить", Item.BUTTON);
		this.destChangeItem = new StringItem("", "Изменить", Item.BUTTON);
		this.packSourceChangeItem = new StringItem("", "Изменить", Item.BUTTON);
		this.packDestChangeItem = new StringItem("", "Изменить", Item.BUTTON);
		// Loaded before the UI is built so that compressionLevel and staticCodes are set before
		// any worker runs.
		this.loadSettings();
		// на платформах, отличных от Sony Ericsson, явно добавляем команду ОК
		if (System.getProperty("com.sonyericsson.java.platform") == null) {
			this.overwriteAlert.addCommand(this.okCommand);
			this.extraFilesAlert.addCommand(this.okCommand);
			this.extraAudioAlert.addCommand(this.okCommand);
			this.xmlErrorAlert.addCommand(this.okCommand);
			this.accessErrorAlert.addCommand(this.okCommand);
		}
		// These alerts stay up until a command is chosen, and commandAction acts on it.
		this.xmlErrorAlert.setTimeout(Alert.FOREVER);
		this.xmlErrorAlert.setCommandListener(this);
		this.accessErrorAlert.setTimeout(Alert.FOREVER);
		this.accessErrorAlert.setCommandListener(this);
		this.overwriteAlert.setTimeout(Alert.FOREVER);
		this.overwriteAlert.addCommand(this.cancelCommand);
		this.overwriteAlert.setCommandListener(this);
		this.extraFilesAlert.setTimeout(Alert.FOREVER);
		this.extraFilesAlert.addCommand(this.cancelCommand);
		this.extraFilesAlert.setCommandListener(this);
		this.extraAudioAlert.setTimeout(Alert.FOREVER);
		this.extraAudioAlert.addCommand(this.cancelCommand);
		this.extraAudioAlert.setCommandListener(this);
		// No listener is set on these two alerts, so they close on their own after three seconds.
		this.missingInputAlert.setTimeout(3000);
		this.noSelectionAlert.setTimeout(3000);
		this.aboutForm.append(this.aboutText);
		this.aboutForm.append(this.siteLink);
		this.siteLink.setDefaultCommand(this.siteCommand);
		this.siteLink.setItemCommandListener(this);
		this.aboutForm.addCommand(this.backCommand);
		this.aboutForm.setCommandListener(this);
		// An icon that fails to load also leaves out its choice entry, so the entry indices match
		// archiveSuffixes only when every icon loads.
		for (int i = 0; i < this.archiveSuffixes.length; ++i) {
			try {
				this.icons[i] = Image.createImage(this.iconPaths[i]);
				this.archiveTypeChoice.append(this.archiveSuffixes[i], this.icons[i]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.mainMenu.addCommand(this.exitCommand);
		this.mainMenu.addCommand(this.aboutCommand);
		this.mainMenu.setSelectCommand(List.SELECT_COMMAND);
		this.mainMenu.setCommandListener(this);
		this.packForm.addCommand(this.backCommand);
		this.packForm.addCommand(this.chooseSourceCommand);
		this.packForm.setCommandListener(this);
		this.packForm.setItemStateListener(this);
		this.extractForm.addCommand(this.backCommand);
		this.extractForm.addCommand(this.chooseCommand);
		this.extractForm.setCommandListener(this);
		this.console.addCommand(this.backCommand);
		this.console.setCommandListener(this);
		// startApp shows this, so the menu is the first screen.
		this.currentScreen = this.mainMenu;
	}

	/**
	 * Reads the gzip settings from the record store kept under
	 * ControlBoard.DEFLATE_SETTINGS_STORE. The store is opened with create set to false, so when
	 * it is missing the call throws RecordStoreNotFoundException instead of creating an empty
	 * store.
	 */
	private void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore(ControlBoard.DEFLATE_SETTINGS_STORE, false);
			// Byte 0 is the compression level and byte 1 is the flag, stored as 1 for true. If the
			// store exists but the read fails, the defaults apply as when there is no store.
			try {
				byte[] data = store.getRecord(1); // идентификаторы записей начинаются с 1
				this.compressionLevel = data[0];
				this.staticCodes = data[1] == 1;
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException e) {
			this.compressionLevel = ControlBoard.DEFAULT_VALUE;
			this.staticCodes = false;
		} catch (RecordStoreException e) { // ну может еще какая ошибка
			e.printStackTrace();
			this.compressionLevel = ControlBoard.DEFAULT_VALUE;
		}
	}

	/**
	 * Runs at launch and after each resume from pause. It shows whichever screen was last recorded
	 * in currentScreen, so the user comes back to where they left off.
	 */
	public void startApp() {
		System.gc();
		// The Display is fetched once and kept in a static field, which the other screens and the
		// browsers reach through this class.
		if (QuaviVik.display == null) {
			QuaviVik.display = Display.getDisplay(this);
		}
		QuaviVik.display.setCurrent(this.currentScreen);
	}

	public void pauseApp() {
	}

	public void destroyApp(final boolean unconditional) {
	}

	/**
	 * Central dispatcher for every screen and alert that has this as its listener. It branches
	 * first on global commands and then on the displayable the command came from. Each branch
	 * either changes the screen or starts the worker after setting mode.
	 */
	public void commandAction(final Command command, final Displayable displayable) {
		if (command == this.exitCommand) {
			this.notifyDestroyed();
			return;
		}
		// While a run is working, the console's Назад and Заново wait for it: the worker still uses
		// the paths and the selection that they clear.
		if (displayable == this.console && this.worker.isAlive()) {
			return;
		}
		// Back on any screen discards both forms' contents and paths through resetState, so a new
		// flow starts from the beginning.
		if (command == this.backCommand) { // глобальная команда назад
			this.resetState();
			this.currentScreen = this.mainMenu;
			this.mode = -1;
			QuaviVik.display.setCurrent(this.currentScreen);
			return;
		}
		if (displayable == this.accessErrorAlert) { // любая другая комманда после ошибки должна закрыть
			this.notifyDestroyed();
			return;
		}
		if (displayable == this.mainMenu) { // главное меню
			if (command == List.SELECT_COMMAND) {
				switch (this.mainMenu.getSelectedIndex()) {
				case 0: { // распаковать
					this.currentScreen = this.extractForm;
					this.mode = 0;
					QuaviVik.display.setCurrent(this.currentScreen);
					break;
				}
				case 1: { // запаковать
					this.currentScreen = this.packForm;
					// Packing starts in mode 2, not 1: the first worker run only lists the chosen
					// files for selection.
					this.mode = 2;
					QuaviVik.display.setCurrent(this.currentScreen);
					break;
				}
				case 2: { // свернуть
					this.currentScreen = this.mainMenu;
					// Passing null asks the device to move the MIDlet to the background;
					// currentScreen stays on the menu for the next startApp.
					QuaviVik.display.setCurrent(null);
				}
				}
			} else if (command == this.aboutCommand) { // о программе
				QuaviVik.display.setCurrent(this.currentScreen = this.aboutForm);
			}
		} else if (displayable == this.extractForm) { // форма распаковки
			if (command == this.chooseCommand) { // кнопка выбрать (архив для распаковки)
				this.openArchiveBrowser();
				return;
			}
			if (command == this.extractFromCommand) { // кнопка выбрать (папка для сохранения)
				this.openFolderBrowser();
				return;
			}
			if (command == this.startExtractCommand) { // кнопка Начать
				this.mode = 0;
				this.startWorker();
				return;
			}
		} else if (displayable == this.packForm) { // форма запаковки
			if (command == this.chooseSourceCommand) { // кнопка выбрать (файлы для запаковки)
				this.openSourceFileBrowser();
				return;
			}
			if (command == this.saveToCommand) { // кнопка выбрать (папка для архива)
				this.openFolderBrowser();
				return;
			}
			if (command == this.startPackCommand) { // кнопка Начать
				// Both the archive name and the user field must be non-blank after trimming. The
				// folder comparison ignores case, so "/C:/a/" and "/c:/a/" count as the same
				// folder.
				if (!this.archiveNameField.getString().trim().equalsIgnoreCase("")
						&& !this.userField.getString().trim().equalsIgnoreCase("")) {
					if (this.sourcePath.equalsIgnoreCase(this.destPath)) { // предупреждаем о том что сохранение в ту же самую папку не рекомендуется
						QuaviVik.display.setCurrent(this.overwriteAlert);
					} else {
						this.mode = 2;
						// Mode 2 makes the worker fill the file chooser with the chosen source
						// files before anything is written.
						this.startWorker();
					}
				} else {
					// The alert is shown over the current form and returns to it when its timeout
					// ends.
					QuaviVik.display.setCurrent(this.missingInputAlert, QuaviVik.display.getCurrent());
				}
				return;
			}
		} else if (displayable == this.fileChooser) {
			if (command == this.fileChooser.selectAllCommand) {
				for (int i = 0; i < this.fileChooser.size(); ++i) {
					this.fileChooser.setSelectedIndex(i, true);
				}
				return;
			}
			if (command == this.fileChooser.deselectAllCommand) {
				for (int i = 0; i < this.fileChooser.size(); ++i) {
					this.fileChooser.setSelectedIndex(i, false);
				}
				return;
			}
			if (command == this.fileChooser.backCommand) {
				this.console.deleteAll();
				// While the chooser is shown, mode is still 0 or 2, because it only moves to 3 or
				// 1 when Next starts the worker.
				switch (this.mode) { // назад в зависимоти от текущего режима
				case 0:
					this.currentScreen = this.extractForm;
					break;
				case 2:
					this.currentScreen = this.packForm;
					break;
				default:
					this.currentScreen = this.mainMenu;
				}
				QuaviVik.display.setCurrent(this.currentScreen);
				return;
			}
			if (command == this.fileChooser.nextCommand) {
				if (this.fileChooser.getSelectedFiles().isEmpty()) {
					QuaviVik.display.setCurrent(this.noSelectionAlert);
					return;
				}
				// In extract mode this copy is not used again, because mode 3 asks the chooser for
				// its selection directly.
				this.selectedFiles = this.fileChooser.getSelectedFiles();
				switch (this.mode) {
				case 0:
					this.mode = 3;
					break;
				case 2:
					// Theme checks run only for .thm, choice index 0. A true result means
					// checkSelection has already shown an alert, and that alert's handler decides
					// whether the worker starts.
					if (this.archiveTypeChoice.getSelectedIndex() == 0 && this.checkSelection(this.selectedFiles,
							this.optionsChoice.isSelected(0), this.optionsChoice.isSelected(1))) { // будет предупреждение об ошибке или лишних файлах
						return;
					}
					this.mode = 1;
					break;
				}
				this.startWorker();
				return;
			}
			if (command == this.fileChooser.viewCommand) {
				// Opens a preview of the chooser's picture files, read from the folder in
				// sourcePath.
				this.imageList = new ImageListScreen(this.sourcePath, this.fileChooser.picFiles, this);
				QuaviVik.display.setCurrent(this.currentScreen = this.imageList);
				return;
			}
		} else if (displayable instanceof ImageListScreen) {
			if (command == this.imageList.backCommand) {
				QuaviVik.display.setCurrent(this.currentScreen = this.fileChooser);
				return;
			}
			if (command == ImageListScreen.SELECT_COMMAND) {
				this.imageList.openSelected();
				return;
			}
		} else if (displayable == this.console) {
			if (command == this.retryCommand) {
				this.resetState();
				// A run that failed early leaves mode at 0 or 2, and one that got further leaves
				// it at 3 or 1. The fall-through maps 3 to 0 and 1 to 2, so both cases return to
				// the right form.
				switch (this.mode) {
				case 3:
					this.mode = 0;
				case 0:
					this.currentScreen = this.extractForm;
					break;
				case 1:
					this.mode = 2;
				case 2:
					this.currentScreen = this.packForm;
					break;
				}
				QuaviVik.display.setCurrent(this.currentScreen);
				return;
			}
		} else if (displayable == this.overwriteAlert) {
			// Mode is still 2 here, so the worker lists the files for selection just as the Начать
			// command would.
			if (command == Alert.DISMISS_COMMAND || command == this.okCommand) {
				this.startWorker();
				return;
			}
			if (command == this.cancelCommand) {
				QuaviVik.display.setCurrent(this.currentScreen);
				return;
			}
		} else if (displayable == this.extraFilesAlert) {
			if (command == Alert.DISMISS_COMMAND || command == this.okCommand) {
				// Removes the rejected names and then, if the same selection also holds more than
				// two audio files, asks about those before packing.
				removeAll(this.selectedFiles, this.extraFiles);
				this.extraFiles = null;
				// Example: three audio files and one stray .txt. This alert removes the .txt, the
				// audio alert follows, and its OK removes all three audio files.
				if (this.audioFiles.size() > 2) { // лишние аудио-файлы тоже нужно исключить
					QuaviVik.display.setCurrent(this.extraAudioAlert);
				} else {
					this.audioFiles = null;
					this.mode = 1;
					this.startWorker();
				}
				return;
			}
			if (command == this.cancelCommand) {
				this.extraFiles = null;
				this.audioFiles = null;
				this.selectedFiles = null;
				QuaviVik.display.setCurrent(this.currentScreen = this.packForm);
				return;
			}
		} else if (displayable == this.extraAudioAlert) {
			if (command == Alert.DISMISS_COMMAND || command == this.okCommand) {
				removeAll(this.selectedFiles, this.audioFiles);
				this.audioFiles = null;
				this.mode = 1;
				this.startWorker();
				return;
			}
			if (command == this.cancelCommand) {
				this.extraFiles = null;
				this.audioFiles = null;
				this.selectedFiles = null;
				QuaviVik.display.setCurrent(this.currentScreen = this.packForm);
				return;
			}
		} else if (displayable == this.xmlErrorAlert) {
			// Any command just returns to the pack form; mode stays 2, so the user can pick files
			// again.
			QuaviVik.display.setCurrent(this.packForm);
			return;
		}
	}

	/**
	 * Handles the Изменить buttons, which reopen the same browsers as the form commands, and the
	 * link on the about screen.
	 */
	public void commandAction(final Command command, final Item item) {
		if (command == this.changeCommand) { // команды для кнопок изменить
			if (item == this.sourceChangeItem) { // изменение архива для распаковки
				this.openArchiveBrowser();
				return;
			}
			if (item == this.destChangeItem) { // изменение каталога для распаковки
				this.openFolderBrowser();
				return;
			}
			if (item == this.packSourceChangeItem) { // изменение файлов и каталога для запаковки
				this.openSourceFileBrowser();
				return;
			}
			if (item == this.packDestChangeItem) { // изменение файла архива для запаковки
				this.openFolderBrowser();
				return;
			}
		} else if (command == this.siteCommand) {
			try {
				// platformRequest passes the URL to the device; a device that cannot handle it
				// throws ConnectionNotFoundException, which is only printed here.
				this.platformRequest("http://www.quavivik-soft.example/ru/mobiletar");
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
			return;
		}
	}

	/**
	 * Shows the theme options only while .thm, index 0, is the chosen type. Because the options
	 * item is always appended last, removing it means deleting the form's last item.
	 */
	public void itemStateChanged(final Item item) { // для обработки выбора параметров
		if (item == this.archiveTypeChoice) {
			switch (this.archiveTypeChoice.getSelectedIndex()) {
			case 0:
				if (!this.optionsShown) {
					this.packForm.append(this.optionsChoice);
					this.optionsShown = true;
				}
				break;
			default:
				if (this.optionsShown) {
					this.packForm.delete(this.packForm.size() - 1);
					this.optionsShown = false;
				}
			}
		}
	}

	/**
	 * The three open methods differ only in the browser they build: mode 0 with the archive
	 * extensions and icons for picking an archive, 1 for a folder, 2 for source files. Each
	 * records the screen on display so that resume() can return to it.
	 */
	private void openArchiveBrowser() {
		this.previousScreen = QuaviVik.display.getCurrent();
		this.currentScreen = null;
		this.currentScreen = new FileBrowser(this, 0, new FileUtil(), null, QuaviVik.display, this.archiveExtensions,
				this.icons);
		QuaviVik.display.setCurrent(this.currentScreen);
	}

	private void openFolderBrowser() {
		this.previousScreen = QuaviVik.display.getCurrent();
		this.currentScreen = null;
		this.currentScreen = new FileBrowser(this, 1, new FileUtil(), null, QuaviVik.display, null, null);
		QuaviVik.display.setCurrent(this.currentScreen);
	}

	private void openSourceFileBrowser() {
		this.previousScreen = QuaviVik.display.getCurrent();
		this.currentScreen = null;
		this.currentScreen = new FileBrowser(this, 2, new FileUtil(), null, QuaviVik.display, null, null);
		QuaviVik.display.setCurrent(this.currentScreen);
	}

	/**
	 * The first call adds the archive label and its Изменить button, and replaces Выбрать with
	 * Извлечь в so the next step is choosing a folder. Later calls only update the label.
	 */
	private void setSourceArchive(final String path) {
		this.sourcePath = path;
		System.out.println("Selected source archive: " + path);
		if (this.sourceItem == null) {
			this.sourceItem = new StringItem("Выбранный архив:\n", path.substring(8));
			this.extractForm.append(this.sourceItem);
			this.extractForm.append(this.sourceChangeItem);
			this.sourceChangeItem.setDefaultCommand(this.changeCommand);
			this.sourceChangeItem.setItemCommandListener(this);
			this.extractForm.removeCommand(this.chooseCommand);
			this.extractForm.addCommand(this.extractFromCommand);
		} else {
			this.sourceItem.setText(path);
		}
	}

	/**
	 * The first call adds the destination label and its button, and swaps Извлечь в for Начать, so
	 * extraction can start only once both the archive and the folder are set.
	 */
	private void setDestFolder(final String path) {
		this.destPath = path;
		System.out.println("Selected destination folder: " + path);
		if (this.destItem == null) {
			this.destItem = new StringItem("Извлечь в:\n", path.substring(1));
			this.extractForm.append(this.destItem);
			this.extractForm.append(this.destChangeItem);
			this.destChangeItem.setDefaultCommand(this.changeCommand);
			this.destChangeItem.setItemCommandListener(this);
			this.extractForm.removeCommand(this.extractFromCommand);
			this.extractForm.addCommand(this.startExtractCommand);
		} else {
			this.destItem.setText(path);
		}
	}

	/**
	 * Keeps only the bare names and takes the folder from the first path, so every file is assumed
	 * to sit in the same folder. An empty array would throw at files[0].
	 */
	private void setSourceFiles(final String[] files) {
		this.selectedFiles = null;
		this.selectedFiles = new Vector();
		for (int i = 0; i < files.length; ++i) {
			this.selectedFiles.addElement(getFilename(files[i]));
		}
		this.sourcePath = files[0].substring(7, files[0].lastIndexOf('/') + 1);
		System.out.println("Selected source folder: " + this.sourcePath);
		if (this.sourceItem == null) {
			this.sourceItem = new StringItem("Исходные файлы:\n", this.sourcePath.substring(1));
			this.packForm.append(this.sourceItem);
			this.packForm.append(this.packSourceChangeItem);
			this.packSourceChangeItem.setDefaultCommand(this.changeCommand);
			this.packSourceChangeItem.setItemCommandListener(this);
			this.packForm.removeCommand(this.chooseSourceCommand);
			this.packForm.addCommand(this.saveToCommand);
		} else {
			this.sourceItem.setText(this.sourcePath);
		}
	}

	/**
	 * Despite the name, this receives a folder; the archive name comes later from
	 * archiveNameField. The first call builds the rest of the pack form, ending with the options
	 * when .thm is chosen, so the options item is last as itemStateChanged expects.
	 */
	private void setDestArchive(final String path) {
		this.destPath = path;
		System.out.println("Selected destination archive: " + path);
		if (this.destItem == null) {
			this.destItem = new StringItem("Сохранить в:\n", path.substring(1));
			this.packForm.append(this.destItem);
			this.packForm.append(this.packDestChangeItem);
			this.packDestChangeItem.setDefaultCommand(this.changeCommand);
			this.packDestChangeItem.setItemCommandListener(this);
			this.packForm.append(this.archiveNameField);
			this.packForm.append(this.archiveTypeChoice);
			this.packForm.append(this.userField);
			if (this.archiveTypeChoice.getSelectedIndex() == 0) {
				this.packForm.append(this.optionsChoice);
				this.optionsShown = true;
			}
			this.packForm.removeCommand(this.saveToCommand);
			this.packForm.addCommand(this.startPackCommand);
		} else {
			this.destItem.setText(path);
		}
	}

	/**
	 * Every run gets a new thread. commandAction ignores console commands while it is alive, and
	 * that check relies on worker being set whenever the console is shown.
	 */
	private void startWorker() {
		this.worker = null;
		this.worker = new Thread(this);
		this.worker.start();
	}

	/**
	 * Worker body; it runs on its own thread and switches to the console first so progress is
	 * visible. On failure each branch logs a message, offers Заново and returns; SecurityException
	 * goes to the access alert, which ends the MIDlet.
	 */
	public void run() {
		QuaviVik.display.setCurrent(this.currentScreen = this.console);
		switch (this.mode) {
		case 0: { // распаковать

			this.console.log("Распаковка архива " + this.sourcePath + " в папку " + this.destPath);
			boolean isGzip;
			// getExt returns only the last extension, so "a.tar.gz" counts as gzip and "a.tar"
			// does not.
			if (getExt(this.sourcePath).equals("gz")) {
				isGzip = true;
				FileConnection sourceArchiveCn = null;
				FileConnection tempFileCn = null;
				InputStream archiveIn = null;
				OutputStream tempOut = null;
				try {
					this.console.log("Идет разжатие архива...");
					sourceArchiveCn = (FileConnection) Connector.open(this.sourcePath, Connector.READ);
					this.sourcePath = this.sourcePath.substring(0, this.sourcePath.lastIndexOf('.')); // имя временного файла
					tempFileCn = (FileConnection) Connector.open(this.sourcePath, Connector.READ_WRITE); // перезаписываем его
					if (tempFileCn.exists()) {
						tempFileCn.delete(); // удаляем старый временный файл
					}
					tempFileCn.create();
					archiveIn = sourceArchiveCn.openInputStream();
					tempOut = tempFileCn.openOutputStream();
					Gzip.readGzipEntry(archiveIn, tempOut); // разжимаем архив
					this.console.log("Временный архив успешно создан");
				} catch (GzipException e) {
					e.printStackTrace();
					this.console.log("Произошла ошибка при разжатии архива:\n" + e.getMessage());
					this.console.addCommand(this.retryCommand);
					return; // выходим сразу если не удалось разжать исходный архив
				} catch (IOException e) {
					e.printStackTrace();
					this.console.log("Произошла критическая ошибка ввода-вывода");
					this.console.addCommand(this.retryCommand);
					return;
				} finally {
					try {
						// Closes what was opened before any failure.
						if (archiveIn != null) {
							archiveIn.close();
						}
						if (tempOut != null) {
							tempOut.close();
						}
						if (sourceArchiveCn != null) {
							sourceArchiveCn.close();
						}
						if (tempFileCn != null) {
							tempFileCn.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				isGzip = false;
			}
			this.console.log("Идет распознавание архива...");
			boolean fallback = false;
			this.tarReader = null;
			FileConnection sourceCn = null;
			DataInputStream sourceIn = null;
			try {
				sourceCn = (FileConnection) Connector.open(this.sourcePath, Connector.READ);
				sourceIn = sourceCn.openDataInputStream();
			} catch (SecurityException e) {
				QuaviVik.display.setCurrent(this.accessErrorAlert);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				this.console.log("Произошла критическая ошибка ввода-вывода");
				this.console.addCommand(this.retryCommand);
				return;
			}
			try {
				// A DeflateException from the normal read is not final; the archive is opened
				// again and read with the second argument set to true.
				this.tarReader = new TarReader(sourceIn, false);
			} catch (DeflateException e) {
				fallback = true;
			} finally {
				try {
					sourceIn.close();
					sourceCn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fallback) {
				this.console.log("Неизвестный формат архива, применение шокового чтения...");
				try {
					// The first stream was closed in the finally above, so a new connection and
					// stream are needed for the second attempt.
					sourceCn = (FileConnection) Connector.open(this.sourcePath, Connector.READ);
					sourceIn = null;
					sourceIn = sourceCn.openDataInputStream();
					this.tarReader = null;
					this.tarReader = new TarReader(sourceIn, true);
				} catch (DeflateException e) {
					this.console.log("Не удалось распознать архив");
					this.console.addCommand(this.retryCommand);
					return;
				} catch (SecurityException e) {
					QuaviVik.display.setCurrent(this.accessErrorAlert);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					this.console.log("Произошла критическая ошибка ввода-вывода");
					this.console.addCommand(this.retryCommand);
					return;
				} finally {
					try {
						if (sourceIn != null) {
							sourceIn.close();
						}
						sourceCn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The chooser lists entry names; mode stays 0 until Next moves it to 3.
			this.fileChooser.populate(this.tarReader.getEntryNames(), false); // заполняем форму выбора файлов
			// Mode 3 later writes each entry from entry.data rather than from this file, which is
			// why the temporary tar can be deleted as soon as it has been read.
			if (isGzip) {
				try {
					sourceCn = (FileConnection) Connector.open(this.sourcePath, Connector.WRITE);
					sourceCn.delete(); // удаляем временный архив с файлами
					this.console.log("Временный архив удален");
				} catch (IOException e) {
					e.printStackTrace();
					this.console.log("Не удалось удалить временный архив");
				} finally {
					try {
						sourceCn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			this.console.log("Архив успешно распознан");
			QuaviVik.display.setCurrent(this.currentScreen = this.fileChooser);
			return;
		} // end of case 0
		case 1: { // запаковать
			// Every file is read fully into memory, turned into a TarEntry and collected in
			// filesList, and only then written as one archive.
			this.mode = 1;
			this.console.log("Подготовка файлов к запаковке...");
			Vector filesList = new Vector();
			String filename = null;
			FileConnection sourceCn = null;
			DataInputStream sourceIn = null;
			byte[] data = null;
			try {
				Enumeration files = this.selectedFiles.elements();
				while (files.hasMoreElements()) {
					filename = (String) files.nextElement();
					sourceCn = (FileConnection) Connector.open("file://" + this.sourcePath + filename, Connector.READ);
					if (!sourceCn.exists()) {
						this.console.log("Файл не найден");
						sourceCn.close();
						continue;
					}
					// The file size is cast to int, so the whole file must fit in one array.
					data = new byte[(int) sourceCn.fileSize()];
					sourceIn = sourceCn.openDataInputStream();
					// The options apply only while they are shown, that is for a .thm.
					if (this.optionsShown && this.optionsChoice.isSelected(1) && getExt(filename).equalsIgnoreCase(XML_EXT)) {
						data = readXmlSource(sourceIn, data.length);
					} else {
						sourceIn.readFully(data);
					}
					String name = sourceCn.getName();
					// When XML fixing is on, entry names are also lower-cased, so they match the
					// lower-cased source values that readXmlSource writes into the XML.
					if (this.optionsShown && this.optionsChoice.isSelected(1)) {
						name = name.toLowerCase();
					}
					// Entries follow the order of selectedFiles, which checkSelection has
					// reordered so that the XML file comes first.
					filesList.addElement(new TarEntry(name, (int) sourceCn.fileSize(), new Date(
							sourceCn.lastModified()), this.userField.getString(), data));
					sourceIn.close();
					sourceCn.close();
					sourceCn = null;
					this.console.log(filename + " готов");
				}
			} catch (SecurityException e) {
				QuaviVik.display.setCurrent(this.accessErrorAlert);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				this.console.log("Произошла критическая ошибка ввода-вывода");
				this.console.addCommand(this.retryCommand);
				return;
			} catch (ArchiveException e) { // не удалось проверить/исправить
				this.console.log("Ошибка при исправлении XML-файла");
				this.console.addCommand(this.retryCommand);
				return;
			} finally {
				try {
					// The selection is dropped whatever the outcome, so a retry has to start from
					// choosing the files again.
					this.selectedFiles = null;
					if (sourceIn != null) {
						sourceIn.close();
					}
					if (sourceCn != null) {
						sourceCn.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			this.console.log("Файлы подготовлены, создание архива...");
			FileConnection archiveCn = null;
			DataOutputStream archiveOut = null;
			// For .tar.gz, index 2, a plain .tar is written first under archiveSuffixes[1] and
			// compressed afterwards; for the other types the choice text is the final suffix.
			int index = this.archiveTypeChoice.getSelectedIndex();
			String ext;
			if (index == 2) {
				ext = this.archiveSuffixes[1];
			} else {
				ext = this.archiveTypeChoice.getString(index);
			}
			try {
				// Opened in the default read-write mode so an existing archive can be deleted and
				// then created again.
				archiveCn = (FileConnection) Connector.open("file://" + this.destPath + this.archiveNameField.getString() + ext);
				if (archiveCn.exists()) {
					archiveCn.delete(); // Удаляем архив если он уже существует
				}
				archiveCn.create();
				archiveOut = archiveCn.openDataOutputStream();
				TarWriter archiveWriter = new TarWriter(archiveOut, filesList);

				archiveWriter.writeArchive();
			} catch (SecurityException e) {
				QuaviVik.display.setCurrent(this.accessErrorAlert);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				this.console.log("Произошла критическая ошибка ввода-вывода");
				this.console.addCommand(this.retryCommand);
				return;
			} finally {
				try {
					if (archiveOut != null) {
						archiveOut.close();
					}
					if (archiveCn != null) {
						archiveCn.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			this.console.log("Архив успешно создан");
			// The .tar just written is the input, and name plus ".tar.gz" is the output. It is
			// deleted only after writeGzip returns, so if compression fails the plain tar stays.
			if (index == 2) { // нужно сжимать
				FileConnection sourceArchiveCn = null;
				FileConnection destArchiveCn = null;
				InputStream archiveIn = null;
				OutputStream gzipOut = null;
				try {
					this.console.log("Идет сжатие архива...");
					sourceArchiveCn = (FileConnection) Connector.open("file://" + this.destPath + this.archiveNameField.getString()
							+ ext, Connector.READ_WRITE); // используем READ_WRITE для записи
					destArchiveCn = (FileConnection) Connector.open("file://" + this.destPath + this.archiveNameField.getString()
							+ this.archiveTypeChoice.getString(index), Connector.READ_WRITE);
					if (destArchiveCn.exists()) {
						destArchiveCn.delete(); // если существует, удаляем
					}
					destArchiveCn.create();
					archiveIn = sourceArchiveCn.openInputStream();
					gzipOut = destArchiveCn.openOutputStream();
					// The gauge range is the tar size in bytes and is passed to writeGzip to show
					// progress.
					Gauge progress = new Gauge("Сжатие", false, (int) sourceArchiveCn.fileSize(), 0);
					progress.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
					this.console.append(progress);
					Gzip.writeGzip(this.compressionLevel, this.staticCodes, null, this.archiveNameField.getString(),
							"Packed by Morgan's QuaviVik MIDlet", archiveIn, gzipOut, progress);
					this.console.log("Архив успешно сжат");
					sourceArchiveCn.delete();
					this.console.log("Временный архив удален");
				} catch (IOException e) {
					e.printStackTrace();
					this.console.log("Произошла критическая ошибка ввода-вывода");
					this.console.addCommand(this.retryCommand);
					return;
				} finally {
					try {
						if (archiveIn != null) {
							archiveIn.close();
						}
						if (gzipOut != null) {
							gzipOut.close();
						}
						if (sourceArchiveCn != null) {
							sourceArchiveCn.close();
						}
						if (destArchiveCn != null) {
							destArchiveCn.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Заново is offered even on success, so the user can start a new pack from the form.
			this.console.addCommand(this.retryCommand);
			System.gc();
			return;
		} // end of case 1
		case 2: {
			this.console.log("Запаковка файлов из " + this.sourcePath + " в архив " + this.destPath
					+ this.archiveNameField.getString()
					+ this.archiveTypeChoice.getString(this.archiveTypeChoice.getSelectedIndex()));
			// The second argument is true here and false for archive entries.
			this.fileChooser.populate(this.selectedFiles, true);
			QuaviVik.display.setCurrent(this.currentScreen = this.fileChooser);
			return;
		} // end of case 2
		case 3: { // распаковать выбранное
			// The chooser's current selection is used directly, so a name chosen in the list must
			// match an entry name in the reader.
			Enumeration entries = this.tarReader.getEntriesByName(this.fileChooser.getSelectedFiles());
			TarEntry entry = null;
			String filename = null;
			this.console.log("Идет запись файлов...");
			while (entries.hasMoreElements()) {
				entry = (TarEntry) entries.nextElement();
				// Entry names such as "dir/" or names holding ':' are made into plain file names;
				// see checkFilename.
				filename = checkFilename(entry.name);
				this.console.log("Запись " + filename);
				try {
					FileUtil.saveFile("file://" + this.destPath + filename, entry.data);
				} catch (SecurityException e) {
					QuaviVik.display.setCurrent(this.accessErrorAlert);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					this.console.log("Произошла критическая ошибка ввода-вывода");
					this.console.addCommand(this.retryCommand);
					return;
				}
				// Runs between entries so memory can be reclaimed while a large archive is written
				// out.
				System.gc();
			}
			this.tarReader = null;
			this.console.log("Архив успешно распакован");
			this.console.addCommand(this.retryCommand);
		}
		}
	}

	/**
	 * Restores both forms to their first step: only the initial Выбрать command and no items.
	 * Nulling sourceItem and destItem makes the next set* call rebuild the form, and these items
	 * are shared between the extract and pack forms. The theme option "check files" is selected
	 * again as the default.
	 */
	private void resetState() {
		this.archiveNameField.setString("");
		this.extractForm.deleteAll();
		this.extractForm.removeCommand(this.extractFromCommand);
		this.extractForm.removeCommand(this.startExtractCommand);
		this.extractForm.addCommand(this.chooseCommand);
		this.packForm.deleteAll();
		this.packForm.removeCommand(this.saveToCommand);
		this.packForm.removeCommand(this.startPackCommand);
		this.packForm.addCommand(this.chooseSourceCommand);
		this.optionsChoice.setSelectedIndex(0, true);
		this.optionsShown = false;
		this.console.deleteAll();
		this.sourcePath = null;
		this.sourceItem = null;
		this.destPath = null;
		this.destItem = null;
	}

	/**
	 * Replaces each character in invalidFilenameChars with '-' and drops one trailing '-'.
	 * For example, "dir/" becomes "dir" and "a:b" becomes "a-b". An empty name throws, because
	 * filename.length - 1 is -1.
	 */
	public static String checkFilename(final String name) {
		char[] filename = name.toCharArray();
		char bad = '-';
		char ch = ' ';
		for (int i = 0; i < filename.length; ++i) {
			for (int j = 0; j < QuaviVik.invalidFilenameChars.length; ++j) {
				ch = QuaviVik.invalidFilenameChars[j];
				if (filename[i] == ch) {
					filename[i] = bad;
				}
			}
		}
		// Only one trailing '-' is removed: "a//" becomes "a--" and then "a-".
		if (filename[filename.length - 1] == bad) {
			return new String(filename, 0, filename.length - 1);
		}
		return new String(filename);
	}

	/**
	 * Checks a theme selection and reorders it so that the XML file comes first. It returns true
	 * when it has put an alert on screen; commandAction then stops and leaves the next step to
	 * that alert's handler. Example with checks on: {a.png, t.xml, b.mp3, c.mid, d.imy, e.txt}
	 * becomes t.xml first, e.txt is extra, three audio files are found and the extra-files alert
	 * is shown.
	 */
	private boolean checkSelection(final Vector files, final boolean checkFiles, final boolean fixXml) {
		String xmlFile = null;
		String file = null;
		StringBuffer otherNames = new StringBuffer(0);
		StringBuffer audioNames = new StringBuffer(0);
		this.extraFiles = new Vector();
		this.audioFiles = new Vector();
		Enumeration entries = files.elements();
		while (entries.hasMoreElements()) {
			file = (String) entries.nextElement();
			if (getExt(file).equalsIgnoreCase(XML_EXT)) { // если нашли файл с расширением xml
				// A second XML file is an error only when a check or a fix is on; otherwise the
				// loop has already stopped at the first one.
				if (xmlFile != null && (checkFiles || fixXml)) {
					this.xmlErrorAlert.setString("Выбрано больше одного XML-файла, тема не сможет быть установлена");
					QuaviVik.display.setCurrent(this.xmlErrorAlert);
					return true;
				}
				xmlFile = file;
				if (checkFiles || fixXml) {
					continue;
				}
				break; // без проверок достаточно найти XML-файл
			} else {
				// Without "check files", only the XML search matters, so other names are not
				// sorted into audio, pictures and extras.
				if (!checkFiles) {
					continue;
				}
				if (ExtensionMatcher.matches(getExt(file), AUDIO_EXTS)) {
					this.audioFiles.addElement(file);
					if (audioNames.length() == 0) {
						audioNames.append(file);
					} else {
						audioNames.append(", " + file);
					}
					continue;
				}
				if (ExtensionMatcher.matches(getExt(file), PIC_EXTS)) { // картинки допустимы
					continue;
				}
				this.extraFiles.addElement(file);
				if (otherNames.length() == 0) {
					otherNames.append(file);
					continue;
				}
				otherNames.append(", " + file);
			}
		}
		if (xmlFile != null) { // ставим XML файл первым в списке
			// Moved only after the loop, so the enumeration looks at every name once.
			files.removeElement(xmlFile);
			files.insertElementAt(xmlFile, 0);
		} else if (checkFiles || fixXml) {
			this.xmlErrorAlert.setString("Не найдено XML-файла, без него тема не сможет быть установлена");
			QuaviVik.display.setCurrent(this.xmlErrorAlert);
			return true;
		}
		// The audio alert text is built now, because that alert may only be shown later from the
		// extra-files alert handler, after this method has returned.
		if (this.audioFiles.size() > 2) { // текст предупреждения готовим заранее
			this.extraAudioAlert.setString("В теме не может быть больше двух аудио-файлов, найдены следующие файлы:\n" + audioNames
					+ "\nИсключить из запаковки эти файлы?");
		}
		if (!this.extraFiles.isEmpty()) {
			this.extraFilesAlert.setString("Найдены следующие файлы, которые не должны присутствовать в теме:\n" + otherNames
					+ "\nИсключить из запаковки эти файлы?");
			QuaviVik.display.setCurrent(this.extraFilesAlert);
			return true;
		} else {
			if (this.audioFiles.size() > 2) { // only check if everything else is good
				QuaviVik.display.setCurrent(this.extraAudioAlert);
				return true;
			}
			return false;
		}
	}

	/**
	 * Removes the first element equal to each element of remove; elements of remove that are
	 * absent are ignored.
	 */
	private static void removeAll(final Vector vector, final Vector remove) {
		Enumeration items = remove.elements();
		while (items.hasMoreElements()) {
			vector.removeElement(items.nextElement());
		}
	}

	public static String getFilename(final String path) {
		// With no slash, the whole string is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Example: "a.tar.gz" gives "gz", so only the last extension counts.
	 */
	public static String getExt(final String name) {
		// With no dot, the whole name is returned as the extension.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Copies exactly length bytes from the stream while tracking tags with a small state machine:
	 * 0 outside a tag, 1 inside a tag before a space, 2 reading an attribute name, 3 inside a
	 * source value, 4 skipping another attribute's value. Example: <img id="x" source="Bg.PNG">
	 * comes out as <img id="x" source="bg.png">. A stream shorter than length makes readByte throw
	 * EOFException.
	 */
	private static byte[] readXmlSource(final DataInputStream dataIn, final int length) throws IOException, ArchiveException {
		char ch = '\0';
		boolean quote = false;
		StringBuffer buf = new StringBuffer();
		int state = 0;
		byte[] data = new byte[length];
		for (int i = 0; i < data.length; ++i) {
			byte b = dataIn.readByte();
			ch = (char) b;
			switch (state) {
			case 0: { // ждем тега
				if (ch == '<') {
					state = 1;
				}
				break;
			}
			// A tag that starts with '!' or '?' (comment or declaration) is skipped by going back
			// to state 0, and so is the rest of a tag at its '>'. Any other character except a space
			// keeps waiting here, so attributes are only looked for after a space in the tag.
			case 1: { // определяем тег <!-- и <?xml
				if (ch == '!' || ch == '?' || ch == '>') {
					state = 0;
					break;
				}
				if (ch != ' ') {
					break;
				}
				state = 2; // читаем параметры
				break;
			}
			case 2: { // пытаемся считать параметр
				if (ch != '=') {
					buf.append(ch);
					break;
				}
				// Only an attribute named source, in any case, has its value rewritten; the name
				// buffer is cleared at every '=' either way.
				if (buf.toString().equalsIgnoreCase("source")) {
					state = 3;
				} else {
					state = 4; // значение другого параметра пропускаем
				}
				buf.delete(0, buf.length()); // очищаем аккумулятор
				break;
			}
			case 3: { // параметр source найден, дальше читаем значение
				if (!quote) {
					if (ch == '\"') {
						quote = true;
						break;
					}
					// After source= the next byte must be a double quote; anything else stops
					// packing with an ArchiveException.
					throw new ArchiveException("Couldn't parse XML file, data is invalid");
				} else {
					if (ch != '\"') {
						// continue skips the copy of the original byte at the end of the loop, so
						// the lower-cased byte stays in data.
						data[i] = (byte) Character.toLowerCase(ch);
						continue;
					}
					if (ch == '\"') { // конец кавычки
						state = 0; // ждем следующего тега
						quote = false; // кавычка закрыта
						break;
					}
					break;
				}
			}
			case 4: { // другой параметр: после его значения ищем следующий параметр этого тега
				// Only a double-quoted value is skipped. Anything else waits for the next tag.
				if (!quote && ch != '\"') {
					state = 0;
				} else if (ch == '\"') {
					// The opening quote keeps state 4 and the closing quote returns to state 1, so
					// the tag's next attribute is found after the next space.
					state = quote ? 1 : 4;
					quote = !quote;
				}
				break;
			}
			}
			// Every byte not rewritten above is copied unchanged, so the output length always
			// equals the input length.
			data[i] = b;
		}
		return data;
	}

	/**
	 * Receives the archive chosen in the archive browser and returns to the form that opened it.
	 */
	public void consumeFilePath(final String path) {
		this.setSourceArchive(path);
		this.resume();
	}

	/**
	 * The same folder browser serves both flows: in mode 0 the folder is the extraction target, in
	 * mode 2 it is where the archive will be written. In any other mode only the screen is
	 * restored.
	 */
	public void consumeFolderPath(final String path) {
		switch (this.mode) {
		case 0: {
			this.setDestFolder(path);
			break;
		}
		case 2: {
			this.setDestArchive(path);
			break;
		}
		}
		this.resume();
	}

	/**
	 * Receives the file URLs chosen for packing; setSourceFiles derives both the names and the
	 * folder from them.
	 */
	public void consumeFilePack(final String[] paths) {
		this.setSourceFiles(paths);
		this.resume();
	}

	/**
	 * Shows previousScreen again and records it as current, so startApp after a pause shows the
	 * same form.
	 */
	public void resume() {
		QuaviVik.display.setCurrent(this.currentScreen = this.previousScreen);
	}

	/**
	 * Ends the MIDlet at once.
	 */
	public void handleSecurityStop() {
		this.notifyDestroyed();
	}
}
