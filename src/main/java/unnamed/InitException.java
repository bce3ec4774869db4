package unnamed;

/**
 * The constructor also calls CompressionStats.recordFlush.
 */
public final class InitException extends Exception {
    public InitException() {
        CompressionStats.recordFlush();
    }
}
