package alberix.framework.cldc10;

import javax.microedition.lcdui.Display;

import unnamed.TestResults;
import unnamed.ResultCanvas;

/**
 * <code>Test</code> represents a unit test.
 */
public abstract class Test extends AdvancedAssertion {

    /** The screen for this test */
    public ResultCanvas screen;

    /**
     * Constructs a test with the specified number of test cases and allocates a screen for the test to display
     * successful or unsuccessful test cases.
     *
     * @param count
     *            the number of test cases; must not be negative.
     * @param title
     *            the test title.
     */
    public Test(int count, String title) {

        // construct the screen for this test
        this.screen = new ResultCanvas(title, this);

        // A negative count is rejected before it reaches TestResults.
        if (count < 0)
            throw new IllegalArgumentException();

        // Each constructed test adds its count once.
        TestResults.addToTotal(count);
    }

    /*
     * Designate the test screen as the current display when the test is started.
     */
    public final void startApp() {
        // Shows whichever screen the field holds now, from the constructor or setScreen.
        Display display = Display.getDisplay(this);
        display.setCurrent(this.screen);
    }

    /**
     * Do nothing when paused.
     */
    public final void pauseApp() {
    }

    /**
     * Do nothing when destroyed.
     */
    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Replaces the screen of this test.
     */
    public final void setScreen(ResultCanvas canvas) {
        // The new screen is shown at the next startApp, and TestCase.test repaints whichever
        // screen the field holds.
        this.screen = canvas;
    }

    /**
     * Run the test. Concrete subclasses of <code>Test</code> should override.
     */
    abstract public void test();
}
