/*
 * Decodes lowercase hexadecimal text from another stream into bytes, with two characters making
 * one byte. The bulk reads call read() once per byte and fill the whole requested range, throwing
 * EOFException if the source ends first. available and skip convert between byte counts and
 * character counts. mark, markSupported, reset and close pass straight through to the source.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class HexInputStream extends InputStream
{
    /**
     * A character's index in this string is its digit value; for example 'c' sits at 12.
     */
    private static String hexDigits = "0123456789abcdef";
    private InputStream source;

    public HexInputStream(InputStream in)
    {
        source = in;
    }

    public int read() throws IOException
    {
        int word = 0;
        int digit = source.read();

        if(digit == -1)
            return -1;

        // The first character supplies the high four bits. Example: "4f" gives 4 << 4 = 64, then
        // OR 15 gives 79.
        word |= hexDigits.indexOf(digit) << 4;

        digit = source.read();

        // If the stream ends after a single character, -1 is returned, so a lone trailing digit
        // yields no byte.
        if(digit == -1)
            return -1;

        word |= hexDigits.indexOf(digit);
        return word;
    }

    public int read(byte[] b) throws IOException
    {
        // Fills all of b or throws EOFException, so the count returned is always b.length.
        int count = b.length;

        for(int i = 0; i < count; ++i)
        {
            int b2 = read();

            if(b2 == -1)
                throw new EOFException();

            b[i] = (byte)(b2 & 0xFF);
        }

        return count;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // Fills exactly len bytes from off onward, or throws EOFException partway; the return is
        // always len.
        int count = len;

        for(int i = 0; i < count; ++i)
        {
            int b2 = read();

            if(b2 == -1)
                throw new EOFException();

            b[off + i] = (byte)(b2 & 0xFF);
        }

        return count;
    }

    public int available() throws IOException
    {
        // Two source characters make one byte, so 9 available characters report 4.
        return source.available() >> 1;
    }

    public void close() throws IOException
    {
        source.close();
        source = null;
    }

    public synchronized void mark(int readlimit)
    {
        source.mark(readlimit);
    }

    public boolean markSupported()
    {
        return source.markSupported();
    }

    public synchronized void reset() throws IOException
    {
        source.reset();
    }

    public long skip(long n) throws IOException
    {
        // Each byte spans two source characters, so a request to skip 3 bytes asks the source to
        // skip 6 characters.
        return source.skip(n << 1);
    }
}
