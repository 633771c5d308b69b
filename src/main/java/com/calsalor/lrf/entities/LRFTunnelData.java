package com.calsalor.lrf.entities;

import android.util.Log;

import com.calsalor.lrf.utility.Constants;
import com.calsalor.lrf.utility.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Encapsulation of information passed through the LRF BLE tunnel.
 *
 */
public class LRFTunnelData {
    public byte[] TunnelData;
    public int ExpectedLength = 0;
    public int CtrIndex = 0;

    /**
     * Create an unformatted tunnel data with string data.
     */
    public LRFTunnelData(String data) {
        // getBytes() uses the platform default charset, which on Android is UTF-8, matching
        // dataAsString.
        TunnelData = data.getBytes();
    }

    public Constants.TunnelDataType getType() {
        return Utils.getTunnelDataType(this.dataAsString());
    }

    public LRFTunnelData(byte[] data) {
        TunnelData = data;
    }

    /**
     * Returns the data decoded as a UTF-8 string, or null if decoding fails.
     */
    public String dataAsString() {
        String response = null;
        try {
            response = new String(TunnelData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return response;
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the data in ASCII-encoded hex.
     */
    public String dataAsHex() {
        char[] hexChars = new char[TunnelData.length * 2];
        for (int j = 0; j < TunnelData.length; j++) {
            // Masking is needed because Java bytes are signed. Example: byte -91 becomes 165,
            // which prints as "A5". Without the mask, the shift would index outside hexArray.
            int v = TunnelData[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Append data to the existing data.
     */
    public void appendBytes(byte[] newBytes) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // ByteArrayOutputStream writes to memory. The catch only satisfies the checked
            // exception of OutputStream.write.
            outputStream.write(TunnelData);
            outputStream.write(newBytes);
        } catch (IOException e) {
            Log.e("LRFTunnelData", "IOException writing to ByteArrayOutputStream");
        }
        // This replaces TunnelData with a new array. Earlier references to the old array keep the
        // shorter data.
        TunnelData = outputStream.toByteArray();
    }

    /**
     * Remove the five characters starting at the last "*" (the checksum suffix) from the data.
     */
    public void stripChecksum() {
        String str = dataAsString();
        int index = str.lastIndexOf("*");
        if (index > 0) {
            // Takes the "*" plus the next four characters. Fewer than four characters after it
            // throws StringIndexOutOfBoundsException. A "*" at index 0 is left in place.
            String substr = str.substring(index, index + 5);
            // replace removes every occurrence of that five-character text, not only the last one.
            // Example: "RNG*12AB" becomes "RNG".
            str = str.replace(substr, "");
        }

        TunnelData = str.getBytes();
    }
}
