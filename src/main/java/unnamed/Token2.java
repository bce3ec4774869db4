package unnamed;

/**
 * Base token, where endOfStream marks the end of the data.
 */
public class Token2
{
    public boolean endOfStream;

    public Token2(boolean endOfStream)
    {
        this.endOfStream = endOfStream;
    }
}
