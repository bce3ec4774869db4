package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import alberix.framework.cldc10.Test;

/**
 * <p>This class is used to paint the screen</p>
 * 
 *
 */
public final class ResultCanvas extends Canvas implements CommandListener, Runnable {
	
	final private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	private Test testCase;
	
	private String testName;
	
	/**
	 * Read once at construction; the layout does not follow a later size change.
	 */
	private final int screenWidth = this.getWidth();
	private final int screenHeight = this.getHeight();
	
	/**
	 * Positions are integer fractions of the screen; e.g. a width of 240 pixels gives labelX 30
	 * and valueX 144.
	 */
	private final int labelX = screenWidth / 8;
	private final int valueX = 6 * screenWidth / 10;
	private final int barY = screenHeight / 3;
	private final int barWidth = 3 * screenWidth / 4;
	private final int barHeight = screenHeight / 20;
	private final int passY = 45 * screenHeight / 100;
	private final int failY = 55 * screenHeight / 100;
	private final int errorY = 65 * screenHeight / 100;
	private final int totalY = 75 * screenHeight / 100;
	private final int timeY = 85 * screenHeight / 100;
	/**
	 * Centres the title; the value goes negative when the text is wider than the screen.
	 */
	private final int titleX = (screenWidth - font.stringWidth(AppInfo.getVersion())) / 2;
	private final int titleY = screenHeight / 8;
	
	private int testNameX;
	private int testNameY;
	
	/**
	 * <p>the constructor for this class</p>
	 * @param testName : name of the test being performed
	 * @param testCase : the test to be run
	 */
	public ResultCanvas(String testName, Test testCase) { 
		this.testName = testName;
		this.testCase = testCase;
		// Field initialisers have already run here, so screenWidth and font are set.
		testNameX = (screenWidth - font.stringWidth(testName)) / 2;
		testNameY = screenHeight / 5;
		// adding command listeners to the canvas 
		this.setCommandListener(this);
		this.addCommand(new Command("Exit", Command.EXIT, 0));
		this.addCommand(new Command("Test", Command.OK, 1));
	}

	/**
	 * <p>The implementation here paints the Canvas screen with the progress bar and the results</p>
	 * @param g : the object of the Graphics class to help paint to the screen
	 */
	public final void paint(Graphics g) {
		// white color is used as the background
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		if (TestResults.isPassing()) {
			// using green color for the bars 
			g.setColor(0, 255, 0);
		} else {
			// using red color otherwise
			g.setColor(255, 0, 0);
		}
		
		// Skips the bar while nothing is counted, avoiding division by zero; e.g. 3 of 12 run with
		// barWidth 180 fills 45 pixels.
		if (TestResults.getTotal() != 0) {
			// the filled part of the progress bar
			g.fillRect(labelX, barY, barWidth * TestResults.getRunCount() / TestResults.getTotal(), barHeight);
		}
		
		// the bar frame and the texts are painted with black color
		g.setColor(0, 0, 0);
		g.drawRect(labelX, barY, barWidth, barHeight);		
		
		// set of strings that are to be shown on the screen
		g.setFont(font);
		g.drawString(AppInfo.getVersion(), titleX, titleY, Graphics.TOP | Graphics.LEFT);
		g.drawString(testName, testNameX, testNameY, Graphics.TOP | Graphics.LEFT);
		g.drawString("Pass:", labelX, passY, Graphics.TOP | Graphics.LEFT);
		g.drawString("Fail:", labelX, failY, Graphics.TOP | Graphics.LEFT);
		g.drawString("Error:", labelX, errorY, Graphics.TOP | Graphics.LEFT);
		g.drawString("Total:", labelX, totalY, Graphics.TOP | Graphics.LEFT);
		g.drawString("Time:", labelX, timeY, Graphics.TOP | Graphics.LEFT);
		
		// printing the values of the variables which shall show the progress of the test
		g.drawString(String.valueOf(TestResults.getPasses()), valueX, passY, Graphics.TOP | Graphics.LEFT);
		g.drawString(String.valueOf(TestResults.getFailures()), valueX, failY, Graphics.TOP | Graphics.LEFT);
		g.drawString(String.valueOf(TestResults.getErrors()), valueX, errorY, Graphics.TOP | Graphics.LEFT);
		g.drawString(String.valueOf(TestResults.getTotal()), valueX, totalY, Graphics.TOP | Graphics.LEFT);
		g.drawString(String.valueOf(TestResults.getDuration()) + "ms", valueX, timeY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * <p>This method handles the commands when the buttons are pressed</p>
	 * @param command : the command being called
	 * @param d : the displayable the command came from
	 */
	public final void commandAction(Command command, Displayable d) {
		// "Exit" ends the application, any other command starts the test
		if (command.getLabel().equals("Exit")) {
			// Matched by label, so renaming the Exit command would send it to the test branch.
			this.testCase.destroyApp(true);
			this.testCase.notifyDestroyed();
		} else {
			// The test runs off the thread that delivered the command; every press starts another
			// thread.
			Thread testThread = new Thread(this);
			testThread.start();
		}
	}
	
	
	/**
	 * <p>Resets the statistics and runs the test</p>
	 */
	public final void run() {
		// Called before the test so its statistics start from this run.
		TestResults.start();
		this.testCase.test();
	}
}
