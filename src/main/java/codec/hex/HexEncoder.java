/*
 * Writes bytes as lowercase hexadecimal, two ASCII digits per input byte, high nibble first.
 * encode splits the input into chunks that fit a fixed 72-byte buffer, fills the buffer through
 * encodeToBuffer and writes each chunk to the stream. The constructor also builds a 128-entry
 * reverse table from digit character to value.
 */
package codec.hex;

import java.io.IOException;
import java.io.OutputStream;

public class HexEncoder
{
    protected final byte[]    digits =
        { 
            (byte)'0', (byte)'1', (byte)'2', (byte)'3',
            (byte)'4', (byte)'5', (byte)'6', (byte)'7',
            (byte)'8', (byte)'9', (byte)'a', (byte)'b',
            (byte)'c', (byte)'d', (byte)'e', (byte)'f' 
        };
    
    /**
     * Indexed by ASCII code; entries left at 0xff match no digit, and upper- and lowercase a to f
     * share the same values.
     */
    protected final byte[]    decodeTable = new byte[128];
    
    public HexEncoder()
    {
        initTables();
    }

    public int encode(byte[] data, int off, int length, OutputStream out)
        throws IOException
    {
        byte[]  block = new byte[72];
        // Computed before the loop because length counts down to zero as chunks are written; for
        // example, 100 input bytes give 200, written as 72, 72 and 56 bytes.
        int     encodedLength = length * 2;

        while (length > 0)
        {
            int    amount = Math.min(36, length);

            out.write(block, 0, encodeToBuffer(data, off, amount, block, 0));
            
            off += amount;
            length -= amount;
        }
        
        return encodedLength;
    }
    
    public int encodeToBuffer(byte[] in, int inputOffset, int length, byte[] out, int outputOffset)
    {
        int halt = length + inputOffset;
        int outOff = outputOffset;

        for (int i = inputOffset; i < halt; i++)
        {
            // Masking makes negative bytes unsigned, so -1 becomes 255 and writes 'f','f', while
            // 0x3c writes '3','c'.
            int v = in[i] & 0xff;
            
            out[outOff++] = digits[v >>> 4];
            out[outOff++] = digits[v & 0xf];
        }
        
        return outOff - outputOffset;
    }
    
    /**
     * Runs from the constructor after the field initializers, so digits is already filled when its
     * entries are used as indices here.
     */
    protected void initTables()
    {
        for (int i = 0; i < decodeTable.length; i++)
        {
            decodeTable[i] = (byte)0xff;
        }
        
        for (int i = 0; i < digits.length; i++)
        {
            decodeTable[digits[i]] = (byte)i;
        }
        
        decodeTable['A'] = decodeTable['a'];
        decodeTable['B'] = decodeTable['b'];
        decodeTable['C'] = decodeTable['c'];
        decodeTable['D'] = decodeTable['d'];
        decodeTable['E'] = decodeTable['e'];
        decodeTable['F'] = decodeTable['f'];
    }
}
