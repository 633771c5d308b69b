package com.calsalor.lrf.utility;

import android.util.Log;

import com.calsalor.lrf.entities.LRFTunnelData;

import java.nio.charset.Charset;

public class LRFScrambler {

    /**
     * Generate BLE key for tunnel data commands
     * @param deviceId - comma separated device id
     * @return 16 byte key, or null if the device id has fewer than four commas
     */
    public static byte[] generateKeyForDeviceId(byte[] deviceId) {
        String deviceIdString = new String(deviceId);

        // Reverse string to count 2nd, 3rd, 4th token from the end
        String reversedStr = new StringBuilder(deviceIdString).reverse().toString();

        // Get Indexes of all commas
        int firstCommaIndex = reversedStr.indexOf(",");
        if (firstCommaIndex < 0) {
            return null;
        }

        int secondCommaIndex = reversedStr.indexOf(",", firstCommaIndex + 1);
        if (secondCommaIndex < 0) {
            return null;
        }

        int thirdCommaIndex = reversedStr.indexOf(",", secondCommaIndex + 1);
        if (thirdCommaIndex < 0) {
            return null;
        }

        int fourthCommaIndex = reversedStr.indexOf(",", thirdCommaIndex + 1);
        if (fourthCommaIndex < 0) {
            return null;
        }

        String result = reversedStr.substring(thirdCommaIndex + 1, thirdCommaIndex + 9) +
                reversedStr.substring(secondCommaIndex + 1, secondCommaIndex + 9);

        return result.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Encode tunnel data for BLE communication
     * @param dataIn - struct with needed data
     * @param key - scramble key
     * @return encoded struct, or null if the key is empty
     */
    public static LRFTunnelData encodeTunnelData(final LRFTunnelData dataIn, byte[] key) {
        if (key == null || key.length == 0) {
            return null;
        }

        byte[] resultData = scramble(dataIn.TunnelData, key, 0);
        return new LRFTunnelData(resultData);
    }

    /**
     * Decode tunnel data for BLE communication
     * @param dataIn - struct with needed data
     * @param key - scramble key
     * @return decoded struct, or null if the key is empty
     */
    public static LRFTunnelData decodeTunnelData(final LRFTunnelData dataIn, byte[] key) {
        if (key == null || key.length == 0) {
            return null;
        }

        byte[] resultData = descramble(dataIn.TunnelData, key);
        return new LRFTunnelData(resultData);
    }

    /**
     * XORs the data with the key starting at the given key position; the result is
     * prefixed with its total length and suffixed with the start position.
     */
    public static byte[] scramble(byte[] in, byte[] key, int position) {
        byte[] result = new byte[in.length + 2];

        result[0] = (byte) (in.length + 2);
        int encodeByteIndex = position;

        for (int index = 0; index < in.length; index++) {
            result[index + 1] = (byte) (in[index] ^ key[encodeByteIndex++]);

            if (encodeByteIndex > 15) {
                encodeByteIndex = 0;
            }
        }

        result[in.length + 1] = (byte) position;
        Log.d("LRF", "Result as HEX: " + bytesToHex(result));

        return result;
    }

    public static byte[] descramble(byte[] in, byte[] key) {
        byte[] result;
        result = new byte[in.length - 2];
        int decodeByteIndex = in[in.length - 1];

        for (int index = 0; index < in.length - 2; index++) {
            result[index] = (byte) (in[index + 1] ^ key[decodeByteIndex++]);

            if (decodeByteIndex > 15) {
                decodeByteIndex = 0;
            }
        }

        return result;
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
