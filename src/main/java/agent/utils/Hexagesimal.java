/*
 * Converts between hexadecimal text and byte arrays, with an option to reverse byte order. toBytes
 * parses two characters per byte into a caller-supplied array at an offset, and toString writes
 * two uppercase digits per byte.
 */
package agent.utils;

public class Hexagesimal {
    private static final String m_hexDigits = "0123456789ABCDEF";

    public static void toBytes (String str, int strLen, byte[] b, int offset, boolean reverse) {
        // strLen should be even, since each pass reads two characters. Characters other than 0-9,
        // A-F and a-f count as zero.
        for (int i = 0; i < strLen; i += 2) {
            char[] x = {str.charAt(i), str.charAt(i + 1)};
            byte[] num = new byte[2];
            for (int j = 0; j < 2; j++) {
                if (x[j] >= '0' && x[j] <= '9')
                    num[j] = (byte)(x[j] - '0');
                else if (x[j] >= 'A' && x[j] <= 'F')
                    num[j] = (byte)(x[j] - 'A' + 10);
                else if (x[j] >= 'a' && x[j] <= 'f')
                    num[j] = (byte)(x[j] - 'a' + 10); }
            // With reverse, the bytes fill from the end: "0A1B" with strLen 4 puts 0x0A at index 1
            // and 0x1B at index 0.
            b[(reverse ? strLen / 2 - i / 2 - 1 : i / 2) + offset] = (byte)((num[0] << 4) + num[1]); }}

    public static void toBytes (String str, byte[] b, int offset, boolean reverse) {
        toBytes(str, str.length(), b, offset, reverse);
    }

    public static String toString (byte[] b, int offset, int len, boolean reverse) {
        StringBuilder hex = new StringBuilder(len * 2);
        if (reverse) {
            for (int i = len + offset - 1; i >= offset; i--) {
                // The mask undoes sign extension: the byte 0xFF (-1) shifted right stays -1, and
                // masking it with 0x0f gives 15, written as 'F'.
                hex.append(m_hexDigits.charAt((b[i] >> 4) & 0x0f));
                hex.append(m_hexDigits.charAt(b[i] & 0x0f));
            } }
        else {
            for (int i = offset; i < offset + len; i++) {
                hex.append(m_hexDigits.charAt((b[i] >> 4) & 0x0f));
                hex.append(m_hexDigits.charAt(b[i] & 0x0f)); }}
        return hex.toString(); }
    public static String toString (byte[] b, boolean reverse) { return toString(b, 0, b.length, reverse); }
    public static String toString (byte[] b) { return toString(b, false); }
}
