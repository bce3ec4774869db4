package unnamed;

/**
 * These are global counters shared across one run. start resets every counter except bytes, and
 * recordAbort and recordFlush both end the running state.
 */
public final class CompressionStats {
   private static int bytes;
   private static boolean running;
   private static int literals;
   private static int matches;
   private static int flushes;
   private static int aborts;
   private static long duration;
   private static long startTime;

   public static boolean isRunning() {
      return running;
   }

   public static int getLiterals() {
      return literals;
   }

   public static int getBytes() {
      return bytes;
   }

   public static int getMatches() {
      return matches;
   }

   public static int getFlushes() {
      return flushes;
   }

   public static int getAborts() {
      return aborts;
   }

   public static long getDuration() {
      return duration;
   }

   public static void recordAbort() {
      ++aborts;
      running = false;
   }

   public static void addBytes(int n) {
      bytes += n;
   }

   public static void recordFlush() {
      ++flushes;
      running = false;
   }

   public static void recordLiteral() {
      ++literals;
   }

   public static void recordMatch() {
      ++matches;
   }

   public static void stopTimer() {
      duration = System.currentTimeMillis() - startTime;
   }

   /**
    * The bytes counter is not cleared here, so it accumulates across runs.
    */
   public static void start() {
      running = true;
      startTime = System.currentTimeMillis();
      literals = matches = flushes = aborts = 0;
   }
}
