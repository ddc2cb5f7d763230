/*
 * Maps each value kind the patcher edits to a byte width, and converts between user-entered text
 * and space-separated upper-case hex byte strings. All fixed-width numbers are stored
 * little-endian. toBytesString parses and range-checks text, writes it into a buffer and renders
 * it with asString. toHexArray turns such a rendering back into bytes, and toValueString decodes
 * bytes into text. normalize chains these three, so BYTE "255" comes back as "-1", its signed
 * reading. ASCII and UNICODE have no fixed width and skip the buffer entirely.
 */
package de.prineria.homm5.patcher.gui;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Really fancy functionality to convert byte arrays into values and vice-versa
 * the tricky part here is to handle signed and unsigned numbers including numbers
 * which exceed the available byte arrays.
 *
 */
public enum ValueType
{
    /**
     * ADDRESS is a 4-byte value entered and shown in hex; ASCII and UNICODE are variable-length
     * text encodings.
     */
    BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, ADDRESS, ASCII, UNICODE;

    /**
     * BigInteger bounds for LONG input, because the unsigned maximum 2^64-1 does not fit in a
     * long; toBytesString accepts anything from the signed minimum up to this unsigned maximum.
     */
    public static final BigInteger MIN_UNSIGNED_LONG = new BigInteger("0");
    public static final BigInteger MAX_UNSIGNED_LONG = new BigInteger("ffffffffffffffff", 16);

    /**
     * The signed long bounds, used for the lower LONG check and in its error message.
     */
    public static final BigInteger MIN_SIGNED_LONG = new BigInteger(String.valueOf(Long.MIN_VALUE));
    public static final BigInteger MAX_SIGNED_LONG = new BigInteger(String.valueOf(Long.MAX_VALUE));

    /**
     * Unsigned upper bounds for INTEGER/ADDRESS, SHORT and BYTE input, held in wider types so that
     * e.g. 4294967295 can be compared without overflow.
     */
    public static final long MAX_UNSIGNED_INTEGER = 0x00000000FFFFFFFFl;
    public static final int MAX_UNSIGNED_SHORT = 0x0000FFFF;
    public static final int MAX_UNSIGNED_BYTE = 0x000000FF;

    public static final long MAX_LONG = 0x8000000000000000l;

    /**
     * Returns the size of the value type in bytes.
     * @return size of the type
     */ 
    public int getSize()
    {
        // Widths in bytes; toBytesString uses these to size its little-endian buffer.
        switch (this)
        {
            case BYTE:
                return 1;
            case SHORT:
                return 2;
            case INTEGER:
                return 4;
            case LONG:
                return 8;
            case FLOAT:
                return 4;
            case DOUBLE:
                return 8;
            case ADDRESS:
                return 4;
            case ASCII:
                // skip
                break;
            case UNICODE:
                // skip
                break;
        }
        // -1 marks the string types; toBytesString relies on it to skip buffer allocation.
        return -1;
    }

    /**
     * Checks if this type is castable to the other type.
     * @param other the other value type
     * @return result true if castable, else false.
     */
    public boolean castableTo(ValueType other)
    {
        // Checked in order: UNICODE narrows to ASCII and DOUBLE to FLOAT; otherwise floating-point
        // and ADDRESS types neither cast nor accept casts.
        if (this == UNICODE && other == ASCII)
        {
            return true;
        }
        if (this == DOUBLE && other == FLOAT)
        {
            return true;
        }
        if (this == DOUBLE || this == FLOAT || this == ADDRESS)
        {
            return false;
        }
        if (other == DOUBLE || other == FLOAT || other == ADDRESS)
        {
            return false;
        }
        // For the integer types a cast needs a strictly smaller width, e.g. INTEGER (4) to SHORT
        // (2) is true but SHORT to SHORT is false.
        if (other.getSize() < this.getSize())
        {
            return true;
        }
        return false;
    }

    /**
     * Converts a value into a byte string.
     * @param value the value
     * @return the byte array as string
     * @throws Exception if the value does not conform to the size of the 
     * value type
     */
    public String toBytesString(String value) throws Exception
    {
        // Fixed-width types get a little-endian buffer of exactly their size; the string cases
        // return before any buffer would be used.
        ByteBuffer bb = null;
        if (getSize() != -1)
        {
            bb = littleEndian(getSize());
        }
        switch (this)
        {
            case ASCII:
                return asString(value.getBytes(StandardCharsets.US_ASCII));
            case ADDRESS:
                // Address text is parsed as hex, and values beyond 32 unsigned bits are rejected;
                // the int cast keeps the low 32 bits, so FFFFFFFF is written as FF FF FF FF.
                long l2 = Long.parseLong(value, 16);
                if (l2 > MAX_UNSIGNED_INTEGER || l2 < 0)
                {
                    throw new Exception("address value must lie between 0 and FFFFFFFF");
                }
                bb.putInt((int) l2);
                break;
            case BYTE:
                // Accepts the union of the signed and unsigned ranges, -128..255; the byte cast
                // maps 200 to -56, which asString renders as C8.
                int p = Integer.parseInt(value);
                if (p > MAX_UNSIGNED_BYTE || p < Byte.MIN_VALUE)
                {
                    throw new Exception("byte value must lie between -128 and 127 or 0 and 255");
                }
                return asString((byte) p);
            case UNICODE:
                return asString(value.getBytes(StandardCharsets.UTF_8));
            case SHORT:
                // Range -32768..65535; 65535 casts to short -1 and is written FF FF.
                int s = Integer.parseInt(value);
                if (s > MAX_UNSIGNED_SHORT || s < Short.MIN_VALUE)
                {
                    throw new Exception("integer value must lie between -32768 and 32767 or 0 and 65535");
                }
                bb.putShort((short) s);
                break;
            case FLOAT:
                bb.putFloat(Float.parseFloat(value));
                break;
            case DOUBLE:
                bb.putDouble(Double.parseDouble(value));
                break;
            case INTEGER:
                // Parsed as a long so unsigned input up to 4294967295 fits before the range check;
                // that value casts to int -1 and is written FF FF FF FF.
                long l = Long.parseLong(value);
                if (l > MAX_UNSIGNED_INTEGER || l < Integer.MIN_VALUE)
                {
                    throw new Exception("integer value must lie between -2147483648 and 2147483647 or 0 and 4294967295");
                }
                bb.putInt((int) l);
                break;
            case LONG:
                // BigInteger holds the whole signed-to-unsigned range; longValue keeps the low 64
                // bits, so 18446744073709551615 is written as eight FF bytes.
                BigInteger bi = new BigInteger(value);
                if (bi.compareTo(MAX_UNSIGNED_LONG) > 0 || bi.compareTo(MIN_SIGNED_LONG) < 0)
                {
                    throw new Exception("long value must lie between " + MIN_SIGNED_LONG + " and " + MAX_SIGNED_LONG
                            + " or " + MIN_UNSIGNED_LONG + " and " + MAX_UNSIGNED_LONG);
                }
                bb.putLong(bi.longValue());
                break;
        }
        // array() returns the whole backing array, which here is exactly getSize() bytes and fully
        // written.
        bb.flip();
        return asString(bb.array());
    }

    /**
     * Interprets the byte array as value according to the value type.
     * @param value the hex byte array
     * @return the value
     * @throws Exception thrown if the byte array does not conform to the
     * size of the value type
     */
    public String toValueString(byte[] value) throws Exception
    {
        // Each fixed-width case demands exactly its size, copies the bytes into a little-endian
        // buffer and reads them back signed, so SHORT bytes FF FF read as -1.
        ByteBuffer bb = null;
        switch (this)
        {
            case ASCII:
                return new String(value, StandardCharsets.US_ASCII);
            case ADDRESS:
                if (value.length != 4)
                {
                    throw new Exception("ADDRESS type supports only an array of length 4.");
                }
                bb = littleEndian(4);
                bb.put(value);
                bb.flip();
                // Integer.toHexString prints the 32 bits unsigned and without leading zeros, e.g.
                // bytes 10 00 00 00 give "10".
                return Integer.toHexString(bb.getInt()).toUpperCase();
            case BYTE:
                if (value.length != 1)
                {
                    throw new Exception("BYTE type supports only an array of length 1.");
                }
                return Byte.toString(value[0]);
            case UNICODE:
                return new String(value, StandardCharsets.UTF_8);
            case SHORT:
                if (value.length != 2)
                {
                    throw new Exception("SHORT type supports only an array of length 2.");
                }
                bb = littleEndian(2);
                bb.put(value);
                bb.flip();
                return Short.toString(bb.getShort());
            case FLOAT:
                if (value.length != 4)
                {
                    throw new Exception("FLOAT type supports only an array of length 4.");
                }
                bb = littleEndian(4);
                bb.put(value);
                bb.flip();
                return Float.toString(bb.getFloat());
            case DOUBLE:
                if (value.length != 8)
                {
                    throw new Exception("DOUBLE type supports only an array of length 8.");
                }
                bb = littleEndian(8);
                bb.put(value);
                bb.flip();
                return Double.toString(bb.getDouble());
            case INTEGER:
                if (value.length != 4)
                {
                    throw new Exception("INTEGER type supports only an array of length 4.");
                }
                bb = littleEndian(4);
                bb.put(value);
                bb.flip();
                return Integer.toString(bb.getInt());
            case LONG:
                if (value.length != 8)
                {
                    throw new Exception("LONG type supports only an array of length 8.");
                }
                bb = littleEndian(8);
                bb.put(value);
                bb.flip();
                return Long.toString(bb.getLong());
        }
        return null;
    }

    @Override
    public String toString()
    {
        // Display name with only the first letter upper-case, e.g. INTEGER shows as "Integer".
        return name().charAt(0) + name().substring(1).toLowerCase();
    }

    /* helper methods */
    public static String asString(byte ... hex)
    {
        // Integer.toHexString sign-extends, so only the last two digits are kept and a lone digit
        // is zero-padded: -1 gives "ffffffff" then "FF", 5 gives "05". Bytes are joined by single
        // spaces, and an empty array yields an empty string.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < hex.length; i++)
        {
            String s = Integer.toHexString(hex[i]);
            s = s.substring(Math.max(0, s.length() - 2), s.length());
            if (s.length() == 1)
            {
                s = "0" + s;
            }
            b.append(s.toUpperCase() + " ");
        }
        return b.toString().trim();
    }

    private static ByteBuffer littleEndian(int size)
    {
        // Every numeric encode and decode here goes through this buffer, so values are stored
        // least significant byte first.
        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb;
    }

    public String normalize(String value)
    {
        try
        {
            // Round-trips the text through bytes to show how it will be stored, e.g. SHORT "65535"
            // returns "-1"; any parse or range failure is printed and turns into null.
            return toValueString(toHexArray(toBytesString(value)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public static byte[] toHexArray(String hexString) throws Exception
    {
        // null passes through as null instead of failing.
        if(hexString == null) {
            return null;
        }
        /*
         * Remove whitespaces and convert to upper case.
         */
        hexString = hexString.replaceAll("\\s", "").toUpperCase();
        /*
         * Check if an uneven hexadecimal string is supplied.
         */
        if (hexString.length() % 2 != 0)
        {
            // Checked after whitespace removal, so "F FF" (three digits) fails while "FF FF"
            // passes.
            throw new Exception("Uneven amount of Hex Bytes.");
        }
        else
        {
            List<String> hexStringsList = new ArrayList<String>();
            for (int i = 0; i < hexString.length(); i += 2)
            {
                // Splits the string into two-character pairs; a non-hex pair later makes
                // Integer.parseInt throw NumberFormatException.
                hexStringsList.add("" + hexString.charAt(i) + hexString.charAt(i + 1));
            }

            byte[] hex = new byte[hexStringsList.size()];
            for (int i = 0; i < hex.length; i++)
            {
                // parse by radix 16, the cast to byte gives the negative value
                // (byte) Integer.parseInt("7F", 16) = 127
                // (byte) Integer.parseInt("FF", 16) = -1
                // (byte) Integer.parseInt("FE", 16) = -2
                int bytePair = Integer.parseInt(hexStringsList.get(i), 16);
                hex[i] = (byte) bytePair;
            }
            return hex;
        }
    }
}
