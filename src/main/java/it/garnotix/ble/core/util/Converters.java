package it.garnotix.ble.core.util;

public class Converters {


    public static byte[] hexToBytes(String data) {
        int len = data.length();
        // Expects an even length; with an odd length the loop reads charAt(len) and throws. A
        // non-hex character yields digit -1, which corrupts the byte instead of failing.
        byte[] bytes = new byte[len/2];
        for (int i = 0; i < len; i += 2) {
            bytes[i/2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                    + Character.digit(data.charAt(i+1), 16));
        }
        return bytes;
    }


    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        // Two output characters per byte, upper case, e.g. {0x0A, (byte)0xFF} becomes "0AFF".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking stops the sign extension that negative bytes would otherwise get before the
            // shift.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /***
     * Converts 4 bytes in big endian of a byte array to an integer
     * @param b: 4 bytes byte array
     * @return the integer representing the array of big endian bytes
     */
    public static int byteArrayToInt(byte[] b)
    {
        // Only b[0..3] are read; a shorter array throws. Example: {0x00,0x00,0x01,0x02} gives 258.
        return   b[3] & 0xFF |
                (b[2] & 0xFF) << 8 |
                (b[1] & 0xFF) << 16 |
                (b[0] & 0xFF) << 24;
    }

}
