package unnamed;

/**
 * Thrown when a test case finds a wrong result: the constructor records the failure in
 * TestResults.
 */
public final class AssertionFailedException extends Exception {
    /**
     * Every construction counts a failure, even if the exception is never thrown.
     */
    public AssertionFailedException() {
        TestResults.recordFailure();
    }
}
