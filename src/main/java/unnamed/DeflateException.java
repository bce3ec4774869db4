/*
 * Checked exception that carries an optional detail message and nothing else.
 */
package unnamed;

public final class DeflateException extends Exception {
    public DeflateException () {
    }

    public DeflateException(String m) {
        super(m);
    }
}
