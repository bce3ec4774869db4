package unnamed;

/**
 * StringUtil
 */
public final class StringUtil {

    /**
     * Count number of given character occurrences in given string
     * 
     * @return number of occurrences
     */
    public static int countChar(String str, char character) {
        // Starting at -1 offsets the do-while, which counts one extra pass; "abca" with 'a' gives
        // 2.
        int retval = -1;
        int index = -1;

        do {
            retval++;
        } while ((index = str.indexOf(character, index + 1)) != -1);

        return retval;
    }
}
