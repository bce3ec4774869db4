package phone;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Drives one of the suite's MIDlets in MicroEmulator's headless mode on the stand-in phone, as a
 * user's keys and soft keys would.
 */
public final class Phone {
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7, C = -8, BACK = -11;

    /** The phone's file system: each folder is a root. */
    public static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem");

    private Phone() {
    }

    /** Leaves a new phone: empty roots c: (with other/) and e:, and no record stores. */
    public static void reset() throws IOException {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (home.exists()) {
            try (Stream<Path> files = Files.walk(home.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        new File(ROOT, "c:/other").mkdirs();
        new File(ROOT, "e:").mkdirs();
    }

    /** Starts the MIDlet as the suite's launcher would. */
    public static void start(String midlet) {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file",
                "-d", "org/microemu/device/default/sonyericsson.xml",
                "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", midlet });
    }

    /** A file on the phone, such as "c:/other/bos.test". */
    public static File file(String path) {
        return new File(ROOT, path);
    }

    /** Whether the MIDlet has ended and the launcher shows again. */
    public static boolean exited() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to 20 s for the condition. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; showing " + describe(current()));
            sleep(20);
        }
    }

    /** Waits for a screen with the title and returns it. */
    public static Displayable screen(String title) {
        await("screen " + title, () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** Waits for a screen of the class and returns it. */
    public static <T> T screen(Class<T> type) {
        await("a " + type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Presses a key and lets the phone handle it. */
    public static void key(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
        }
        sleep(100);
    }

    /** Chooses the command with the label on the current screen. */
    public static void command(String label) {
        Displayable d = current();
        display().commandAction(find(d, label), d);
    }

    /** Selects the entry with the text in the current list and presses fire. */
    public static void select(String text) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    public static boolean has(Displayable d, String label) {
        return commands(d).stream().anyMatch(c -> c.getLabel().equals(label));
    }

    /** The texts of the string items on a form, one after another. */
    public static String text(Form form) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem)
                s.append(item.getLabel() == null ? "" : item.getLabel()).append(((StringItem) item).getText());
        }
        return s.toString();
    }

    /** Waits until the form shows the text. */
    public static void awaitText(Form form, String text) {
        await("\"" + text + "\" on " + form.getTitle(), () -> text(form).contains(text));
    }

    public static String alertText() {
        return ((Alert) screen(Alert.class)).getString();
    }

    private static Command find(Displayable d, String label) {
        return commands(d).stream().filter(c -> c.getLabel().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no command " + label + " on " + describe(d)));
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Command> commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return new java.util.ArrayList<>((Vector<Command>) m.invoke(d));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(Displayable d) {
        return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
