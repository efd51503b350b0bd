package codec.hex;

import org.bouncycastle.util.Strings;

import java.io.ByteArrayOutputStream;

/**
 * Hex encoding utilities.
 */
public abstract class Hex
{
    /**
     * Shared across calls; encoding writes only to local buffers, never to the encoder's tables.
     */
    private static final HexEncoder ENCODER = new HexEncoder();

    /**
     * encode the input data producing a Hex output stream.
     *
     * @param data the input data.
     * @return a byte array containing the Hex data.
     */
    public static byte[] encode(
            byte[] data)
    {
        // Null data throws NullPointerException here, before the wrapping below applies.
        return encode(data, 0, data.length);
    }

    /**
     * encode the input data producing a Hex output stream.
     *
     * @param data   the input data.
     * @param off    the offset at which the input data starts.
     * @param length the number of bytes of input data to encode.
     * @return a byte array containing the Hex data.
     */
    public static byte[] encode(
            byte[] data,
            int    off,
            int    length)
    {
        // Output is two lowercase digits per input byte, e.g. bytes 0x0A 0xFF give "0aff".
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        // Any failure, including an offset or length outside data, surfaces as HexException with
        // the original exception as cause.
        try
        {
            ENCODER.encode(data, off, length, bOut);
        }
        catch (Exception e)
        {
            throw new HexException("exception encoding Hex string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }

    /**
     * encode the input data producing a Hex string.
     *
     * @param data the input data.
     * @return a String containing the Hex data.
     */
    public static String encodeToString(
            byte[] data)
    {
        return encodeToString(data, 0, data.length);
    }

    /**
     * encode the input data producing a Hex string.
     *
     * @param data   the input data.
     * @param off    the offset at which the input data starts.
     * @param length the number of bytes of input data to encode.
     * @return a String containing the Hex data.
     */
    public static String encodeToString(
            byte[] data,
            int    off,
            int    length)
    {
        return Strings.fromByteArray(encode(data, off, length));
    }
}
