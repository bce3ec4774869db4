/*
 * Splits an input stream into LZ77 tokens: literal bytes, back references as Match objects with a
 * length and distance, and an end token. Input is read into a 64 KiB window, and strings of three
 * bytes are linked into hash chains (head and prev) that longestMatch walks to find earlier
 * copies. Levels 1 to 3 pick matches greedily in deflateFast, while levels 4 to 9 hold each match
 * back one byte in deflateSlow to see whether the next position matches longer. fillWindow refills
 * the window and slides it down by 32 KiB when the cursor nears its end. Every byte read also
 * updates both checksums.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class Deflater
{
    private InputStream input;
    private Crc32 crc;
    private Adler32Checksum adler;
    private byte[] window;
    private int[] head;
    private int[] prev;
    /**
     * Most recent earlier position with the same hash as the string at strStart, as returned by
     * insertString; 0 means none.
     */
    private int hashHead;
    /**
     * Count of bytes read from input so far.
     */
    public int totalIn;
    /**
     * Set once 32 KiB have been read; fillWindow slides the window only after that.
     */
    private boolean fullWindow;
    /**
     * Kept primed on the two bytes at strStart, so that insertString needs to add only the third.
     */
    private int rollingHash;
    /**
     * Length a candidate must beat in longestMatch; in deflateSlow it holds the match found one
     * position earlier.
     */
    private int prevLength;
    public int matchLength;
    /**
     * In deflateSlow, true when the byte before strStart has been passed over but not yet emitted.
     */
    public boolean matchAvailable;
    /**
     * Window index of the current position.
     */
    private int strStart;
    private int matchStart;
    private boolean eof;
    /**
     * Bytes buffered from strStart on that are not yet tokenized.
     */
    private int lookahead;
    private int chainLimit;
    private int maxLazy;
    /**
     * In deflateFast, every position of a match up to this length is added to the hash chains,
     * while longer matches are skipped over.
     */
    private int maxInsertLength;
    private int goodLength;
    private int niceLength;
    // Per level: max lazy, good length, nice length, chain limit
    private static final int[][] CONFIG_TABLE = {{0,0,0,0},{4,4,8,4},{4,5,16,8},{4,6,32,32},{4,4,16,16},{8,16,32,32},{8,16,128,128},{8,32,128,256},{32,128,258,1024},{32,258,258,4096}};
    private int level;
    
    /**
     * Each call shifts by 5 and keeps 15 bits, so a byte has left the hash after three more calls
     * and the value depends only on the last three bytes fed.
     */
    private static int updateHash(int hash, byte value)
    {
        return (hash << 5 ^ value & 0xFF) & 0x7FFF;
    }
    
    /**
     * head holds the chain heads indexed by hash, and prev links each window position to the
     * one before it with the same hash. The method returns the earlier position, where 0 means
     * there is none.
     */
    private int insertString(int pos)
    {
        // window[pos] and window[pos + 1] are already in the hash, so adding window[pos + 2] gives
        // the hash of the three bytes at pos.
        rollingHash = updateHash(rollingHash, window[pos + 2]);
        // Positions 32768 apart share a prev slot, so chains only reach back within 32 KiB.
        prev[pos & 0x7FFF] = head[rollingHash];
        head[rollingHash] = pos;
        return prev[pos & 0x7FFF];
    }
    
    public Deflater(InputStream input, int level) throws IOException
    {
    	crc = new Crc32();
    	adler = new Adler32Checksum();
    	head = new int[0x8000];
        prev = new int[0x8000];
        hashHead = 0;
        matchLength = 2;
        matchAvailable = false;
        // Levels outside 1 to 9 throw IllegalArgumentException.
        if(level >= 1 && level <= 9)
        {
            this.input = input;
            this.level = level;
            maxLazy = CONFIG_TABLE[level][0];
            goodLength = CONFIG_TABLE[level][1];
            niceLength = CONFIG_TABLE[level][2];
            chainLimit = CONFIG_TABLE[level][3];
            strStart = 0;
            maxInsertLength = maxLazy;
            window = new byte[65536];
            // Reads up to 32 KiB at once; a result of 0 or -1 sets eof, so the first token
            // requested is the end token.
            lookahead = input.read(window, 0, 0x8000);
            crc.update(window, 0, lookahead);
            adler.update(window, 0, lookahead);
            totalIn = lookahead;
            if(lookahead != 0 && lookahead != -1)
            {
                if(lookahead >= 0x8000)
                    fullWindow = true;
                // fillWindow keeps reading until at least 262 bytes are buffered or input ends.
                if(lookahead < 262)
                    fillWindow();
                // Primes the hash with the first two bytes, so insertString(0) completes a
                // three-byte hash.
                for(int i = 0; i < 2; i++)
                    rollingHash = updateHash(rollingHash, window[i]);
                
            } 
            else
            {
                eof = true;
                lookahead = 0;
            }
        } else
        {
            throw new IllegalArgumentException("bad pack level");
        }
    }
    
    /**
     * Walks the hash chain from curMatch, keeping the longest match for the string at strStart
     * that beats prevLength and storing its start in matchStart; if nothing is longer, it returns
     * prevLength unchanged.
     */
    private int longestMatch(int curMatch)
    {
        int chain = chainLimit;
        int scan = strStart;
        int bestLen = prevLength;
        // The walk stops at the first chain entry at or below limit, 32506 bytes behind strStart.
        int limit = strStart > 32506 ? strStart - 32506 : 0;
        int strEnd = strStart + 258;
        int scanEnd1 = scan + bestLen - 1;
        int scanEnd = scan + bestLen;
        // When the length to beat already reaches goodLength, only a quarter of the chain is
        // searched; for example, 1024 becomes 256.
        if(prevLength >= goodLength)
            chain >>= 2;
        if(strStart > window.length - 262)
            throw new IllegalStateException("insufficient lookahead");
        do
        {
            if(curMatch >= strStart)
                throw new IllegalStateException("no future");
            int match = curMatch;
            // Quick rejection: a candidate can beat bestLen only if its bytes at bestLen and
            // bestLen - 1 and its first two bytes already agree.
            if(window[match + bestLen] == window[scanEnd] && window[(match + bestLen) - 1] == window[scanEnd1] && window[match] == window[scan] && window[match + 1] == window[scan + 1])
            {
                scan += 2;
                match += 2;
                do
                {
                    int len = 0;
                    while(len < 8)
                    {
                        scan++;
                        match++;
                        if(window[scan] != window[match])
                            break;
                        len++;
                    }
                    // Eight equal bytes and still short of the limit: keep comparing
                    if(len == 8 && scan < strEnd)
                        continue;
                    if(scan > window.length - 1)
                        throw new IllegalStateException("Scan has gone wild");
                    // matchLen is measured from strStart to where scan stopped.
                    int matchLen = scan - strStart;
                    scan = strStart;
                    if(matchLen > bestLen)
                    {
                        matchStart = curMatch;
                        bestLen = matchLen;
                        // A match of niceLength or more ends the search at once.
                        if(matchLen >= niceLength)
                            return bestLen;
                        // The quick test now checks the ends of the new, longer best match.
                        scanEnd1 = scan + bestLen - 1;
                        scanEnd = scan + bestLen;
                    }
                    break;
                } while(true);
            }
        } while((curMatch = prev[curMatch & 0x7fff]) > limit && --chain != 0);
        return bestLen;
    }

    /**
     * Reads more input after the buffered bytes until at least 262 are ahead of strStart or input
     * ends.
     */
    private void fillWindow() throws IOException
    {
        do
        {
            int more = window.length - lookahead - strStart;
            // Slide: once strStart reaches 65274 after 32 KiB have been read, the upper 32 KiB
            // move to the bottom and every stored position drops by 32768; positions that fall off
            // become 0, meaning no earlier position.
            if(strStart >= 65274 && fullWindow)
            {
                System.arraycopy(window, 32768, window, 0, 32768);
                matchStart -= 32768;
                strStart -= 32768;
                for(int i = 0; i < 32768; i++)
                {
                    int v = head[i];
                    head[i] = v < 32768 ? 0 : v - 32768;
                }
                
                for(int j = 0; j < 32768; j++)
                {
                    int v = prev[j];
                    prev[j] = v < 32768 ? 0 : v - 32768;
                }
                
                more += 32768;
            }
            if(eof)
                return;
            if(more < 2)
                throw new IllegalStateException("more < 2");
            int read = input.read(window, strStart + lookahead, more);
            crc.update(window, strStart + lookahead, read);
            adler.update(window, strStart + lookahead, read);
            // A read of 0 or -1 ends the input.
            if(read == 0 || read == -1)
                eof = true;
            else
            {
                lookahead += read;
                totalIn += read;
                if(totalIn >= 0x8000)
                    fullWindow = true;
            }
        } while(lookahead < 262 && !eof);
    }


    /**
     * Greedy step: it emits the longest match at strStart if it has at least 3 bytes, otherwise a
     * literal, then advances past what it emitted; with nothing buffered, it returns the end
     * token.
     */
    private Token deflateFast() throws IOException
    {
        Token token = null;
        // prevLength 2 makes longestMatch accept only matches of 3 bytes or more.
        prevLength = 2;
        matchLength = 0;
        if(lookahead != 0)
        {
            if(lookahead >= 3)
                hashHead = insertString(strStart);
            // 0 stands for no earlier position, so a string at window position 0 is never used as
            // a match source.
            if(hashHead != 0 && strStart - hashHead <= 32506)
            {
                // Matches are capped at the bytes actually buffered.
                if(niceLength > lookahead)
                    niceLength = lookahead;
                matchLength = longestMatch(hashHead);
                if(matchLength > lookahead)
                    matchLength = lookahead;
            }
            if(matchLength >= 3)
            {
                token = new Match(matchLength, strStart - matchStart);
                lookahead -= matchLength;
                // Short matches insert each remaining position into the hash chains; for length 4,
                // positions strStart+1 to strStart+3 are inserted and strStart ends 4 further on.
                if(matchLength <= maxInsertLength && lookahead >= 3)
                {
                    matchLength--;
                    do
                    {
                        strStart++;
                        matchLength--;
                        hashHead = insertString(strStart);
                    } while(matchLength != 0);
                    strStart++;
                } else
                {
                    // Long matches are skipped without inserting, and the hash restarts from the
                    // two bytes at the new position.
                    strStart += matchLength;
                    matchLength = 0;
                    rollingHash = window[strStart];
                    rollingHash = updateHash(rollingHash, window[strStart + 1]);
                }
            } else
            {
                token = new Literal(window[strStart] & 0xff);
                lookahead--;
                strStart++;
            }
            // Refills whenever fewer than 262 bytes remain buffered.
            if(lookahead < 262)
                fillWindow();
        } else
        {
            token = new Token(true);
        }
        return token;
    }

    /**
     * Lazy step: a match found at one position is emitted only if the next position does not find
     * a longer one; otherwise the earlier byte goes out as a literal. Calls that only hold a byte
     * return null.
     */
    private Token deflateSlow() throws IOException
    {
        Token token = null;
        if(lookahead != 0)
        {
            if(lookahead >= 3)
                hashHead = insertString(strStart);
            // The previous call's match becomes the one to beat, and its start is saved because
            // longestMatch overwrites matchStart.
            prevLength = matchLength;
            int prevMatchStart = matchStart;
            matchLength = 2;
            // Once the held match reaches maxLazy, no new search is made.
            if(hashHead != 0 && prevLength < maxLazy && strStart - hashHead <= 32506)
            {
                if(niceLength > lookahead)
                    niceLength = lookahead;
                matchLength = longestMatch(hashHead);
                if(matchLength > lookahead)
                    matchLength = lookahead;
                // Matches of 5 bytes or fewer found here count as none.
                if(matchLength <= 5)
                    matchLength = 2;
            }
            // The held match, begun one byte back, wins. For example, prevLength 4 at strStart 10
            // covers 9 to 12; lookahead drops by 3 because one byte was already counted, positions
            // 11 and 12 are inserted, and strStart ends at 13.
            if(prevLength >= 3 && matchLength <= prevLength)
            {
                // Positions past end lack three buffered bytes, so they are not hashed.
                int end = (strStart + lookahead) - 3;
                token = new Match(prevLength, (strStart - 1) - prevMatchStart);
                lookahead -= prevLength - 1;
                prevLength -= 2;
                do
                {
                    strStart++;
                    if(strStart <= end)
                        hashHead = insertString(strStart);
                } while(--prevLength != 0);
                strStart++;
                matchAvailable = false;
                matchLength = 2;
            } else
            if(matchAvailable)
            {
                // The byte one back had no winning match, so it goes out as a literal while the
                // current position stays held.
                token = new Literal(window[strStart - 1] & 0xff);
                strStart++;
                lookahead--;
            } else
            {
                // First position of a run: hold it and return null, so the caller gets no token
                // this time.
                matchAvailable = true;
                strStart++;
                lookahead--;
            }
            if(lookahead < 262)
                fillWindow();
        } else
        if(matchAvailable)
        {
            // At end of input, a held byte is flushed as a literal before the end token.
            token = new Literal(window[strStart - 1] & 0xff);
            matchAvailable = false;
        } else
        {
            token = new Token(true);
        }
        return token;
    }

    /**
     * Returns the next token, or the end token once input is used up; in lazy mode it returns null
     * when a step emitted nothing.
     */
    public final Token nextToken() throws IOException
    {
        if(level <= 3)
            return deflateFast();
        else
            return deflateSlow();
    }

    /**
     * Covers every byte read from input so far, including buffered bytes not yet tokenized.
     */
    public final long getCrc()
    {
        return crc.getValue();
    }

}
