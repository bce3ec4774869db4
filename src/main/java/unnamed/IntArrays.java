/*
 * Turns an array into running totals, each shifted by a constant.
 */
package unnamed;

/**
 * IntArrays
 * 
 * Utilities for integer arrays
 */
public abstract class IntArrays {

    /**
     * Accumulate values
     */
   public static final void accumulate(int[] values, int value) {
        int index = values.length - 1;
        // Walking from the end keeps lower slots unchanged while they are summed: [1,2,3] with
        // value 0 becomes [1,3,6].
        while (index >= 0) {
            int offset = 0;
            while (offset < index) {
                values[index] += values[offset];
                offset++;
            }
            values[index] += value;
            index--;
        }
    }
}
