package com.calsalor.lrf.utility;

/**
 * Conversions between hex text and byte arrays.
 */
public class ByteArrayHelper {

    /**
     * Reads two hex digits per byte, e.g. "0AFF" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
