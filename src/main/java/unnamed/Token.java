/*
 * Holds one flag telling whether the stream has ended.
 */
package unnamed;

public class Token
{
    public boolean endOfStream;

    public Token(boolean endOfStream)
    {
        this.endOfStream = endOfStream;
    }
}
