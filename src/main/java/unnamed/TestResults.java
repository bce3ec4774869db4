package unnamed;

/**
 * The results of the test cases, global counters shared across one run. start resets every
 * counter except total, and recordError and recordFailure both end the passing state.
 */
public final class TestResults {
   /**
    * start never clears total, so only addToTotal changes it, and it keeps growing across runs.
    */
   private static int total;
   private static boolean passing;
   private static int runCount;
   private static int passes;
   private static int failures;
   private static int errors;
   private static long duration;
   private static long startTime;

   public static boolean isPassing() {
      return passing;
   }

   public static int getRunCount() {
      return runCount;
   }

   public static int getTotal() {
      return total;
   }

   public static int getPasses() {
      return passes;
   }

   public static int getFailures() {
      return failures;
   }

   public static int getErrors() {
      return errors;
   }

   public static long getDuration() {
      return duration;
   }

   public static void recordError() {
      // Errors and failures are counted apart, but both clear passing, and only start sets it
      // back.
      ++errors;
      passing = false;
   }

   public static void addToTotal(int n) {
      total += n;
   }

   public static void recordFailure() {
      ++failures;
      passing = false;
   }

   public static void recordRun() {
      ++runCount;
   }

   public static void recordPass() {
      ++passes;
   }

   public static void stopTimer() {
      // Before any start, startTime is 0, so the duration is the whole clock value.
      duration = System.currentTimeMillis() - startTime;
   }

   /**
    * The total is not cleared here, so it accumulates across runs.
    */
   public static void start() {
      passing = true;
      startTime = System.currentTimeMillis();
      runCount = passes = failures = errors = 0;
   }
}
