package alberix.framework.cldc10;

import unnamed.AssertionFailedException;
import unnamed.TestResults;

/**
 * <code>TestCase</code> represents a unit test case.
 */
public abstract class TestCase extends Test {

    /** The number of test cases to run */
    private int iterations;

    /**
     * Constructs a test case with the specified number of test cases and allocates a screen for the test to display successful or unsuccessful test cases.
     *
     * @param count
     *            the number of test cases; must not be negative.
     * @param title
     *            the test case title.
     */
    public TestCase(int count, String title) {
        super(count, title);
        // Case ids run from 0 to iterations - 1, so test(int) in a subclass must handle exactly
        // that many ids.
        this.iterations = count;
    }

    //@formatter:off
    /**
     * Perform any preparations (e.g. resource acquisition) before each test case. Subclasses may override.
     * @throws Throwable if the preparation fails
     */
    public void setUp() throws Throwable {
    }
    //@formatter:on

    /**
     * Calls the code to be tested. Specific test cases should be defined by implementing the test handlers following a dispatch mechanism.
     */
    public abstract void test(int id) throws Throwable;

    //@formatter:off
    /**
     * Free resources allocated and not previously released during test execution.
     */
    public void tearDown() {
    }
    //@formatter:on

    /**
     * Run the specified number of test cases, repainting the screen after each one.
     */
    public final void test() {
        // Cases run in id order, each with its own setUp and tearDown; one failing case does not
        // stop the rest.
        for (int i = 0; i < this.iterations; i++) {
            try {
                // prepare the test case
                setUp();

                // run the test method
                test(i);

                // indicate the test completed successfully
                TestResults.recordPass();
            } catch (Throwable exception) {
                // An AssertionFailedException has recorded a failure itself; any other throwable
                // records an error.
                exception.printStackTrace();

                // exceptions other than AssertionFailedException are counted separately
                if (!(exception instanceof AssertionFailedException)) {
                    // indicate the test did not complete
                    TestResults.recordError();
                }
            } finally {
                // Runs after success or failure, including a failed setUp. If tearDown throws, the
                // remaining steps are skipped and the loop ends.
                tearDown();
                TestResults.recordRun();
                TestResults.stopTimer();
                this.screen.repaint();
            }
        }
    }
}
