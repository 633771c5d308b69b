/*
 * Static helpers for the text exchanged with the rangefinder over the tunnel: classifying a
 * message by its three-character prefix, converting floats to and from uppercase hex, computing,
 * appending and checking a four-hex-digit checksum, and building a styled dialog with an Ok
 * button. addChecksum and isChecksumValid share the private checksum routine, so a command ending
 * in a single "\r" that is stamped by one passes the other.
 */
package com.calsalor.lrf.utility;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.calsalor.lrf.R;
import com.calsalor.lrf.utility.Constants.TunnelDataType;

import java.nio.ByteBuffer;

public class Utils {

    /**
     * Uppercase digits, so every hex string built here is uppercase; checksum comparisons
     * therefore ignore case.
     */
    final private static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Returns true for both null and "".
     */
    public static boolean isNullOrEmpty(String s) {
        if (null == s || s.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param hexString - Errors: return as null.
     * */
    public static Float hexStringToFloat(String hexString) {

        Float parsedFloat;

        try {
            // Parsing as a long accepts up to 16 hex digits, and the int cast keeps only the low
            // 32 bits, which are read as IEEE float bits; "3F800000" gives 1.0f. Null or non-hex
            // input throws NumberFormatException and yields null.
            long hexLong = Long.parseLong(hexString, 16);
            parsedFloat = Float.intBitsToFloat((int) hexLong);
        } catch (NumberFormatException exception) {
            parsedFloat = null;
            Log.e(Utils.class.getSimpleName(), "Error parsing Tunnel Data as float: " + hexString);
        }

        return parsedFloat;
    }

    /**
     * Builds an alert dialog with a styled title and a message.
     * */
    public static AlertDialog getDialog(Context context, String title,
            String message) {
        // The title and message are plain TextViews so they can use the app font and the green
        // header colour.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(
                context);

        TextView textTitle = new TextView(context);
        textTitle.setTypeface(Fonts.ANTONIO_REGULAR);
        textTitle.setBackgroundColor(context.getResources().getColor(
                R.color.top_header_bg_green));
        textTitle.setTextColor(Color.parseColor("#ffffff"));
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textTitle.setPadding(10, 10, 10, 10);
        textTitle.setGravity(Gravity.CENTER);
        textTitle.setText(title);

        TextView textMessage = new TextView(context);

        textMessage.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        textMessage.setPadding(10, 10, 10, 10);
        textMessage.setTypeface(Fonts.ANTONIO_REGULAR);
        textMessage.setText(message);
        alertDialog.setView(textMessage);

        alertDialog.setCustomTitle(textTitle);

        // The button only dismisses the dialog; callers get no result back.
        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return alertDialog.create();
    }

    /**
     * @param tunnelData
     *            - Check the type of data that was received from the LRF via
     *            the tunnel.
     * @return TunnelDataType
     * */
    public static TunnelDataType getTunnelDataType(String tunnelData) {
        TunnelDataType tunnelDataType = TunnelDataType.UnknownType;

        // Input shorter than three characters stays UnknownType; a null argument would throw here.
        if (tunnelData.length() >= 3) {
            String tunnelDataTypeString = tunnelData.substring(0, 3);

            if (tunnelDataTypeString.compareToIgnoreCase("$BM") == 0) {
                tunnelDataType = TunnelDataType.MeasurementType;
            } else if (tunnelDataTypeString.compareToIgnoreCase("$ID") == 0) {
                tunnelDataType = TunnelDataType.IDType;
            } else if (tunnelDataTypeString.compareToIgnoreCase("$IN") == 0) {
                tunnelDataType = TunnelDataType.NameType;
            } else if (tunnelDataTypeString.compareToIgnoreCase("$IS") == 0) {
                tunnelDataType = TunnelDataType.SettingsType;
            } else if (tunnelDataTypeString.compareToIgnoreCase("$CC") == 0) {
                tunnelDataType = TunnelDataType.CBCoefficientsType;
            } else if (tunnelDataTypeString.compareToIgnoreCase("$CP") == 0) {
                tunnelDataType = TunnelDataType.CBParametersType;
            } else if (tunnelDataTypeString.compareToIgnoreCase("$BV") == 0) {
                tunnelDataType = TunnelDataType.VoltageType;
            } else if (tunnelDataTypeString.compareToIgnoreCase("$OK") == 0) {
                tunnelDataType = TunnelDataType.OkType;
            } else if (tunnelDataTypeString.compareToIgnoreCase("$CN") == 0) {
                tunnelDataType = TunnelDataType.CustomModeNameType;
            } else if (tunnelDataTypeString.compareToIgnoreCase("$PD") == 0) {
                tunnelDataType = TunnelDataType.PowerDownType;
            }

            // "$ER" cannot match any earlier prefix, so this separate check behaves like another
            // else-if.
            if (tunnelDataTypeString.compareToIgnoreCase("$ER") == 0) {
                tunnelDataType = TunnelDataType.ErrorType;
            }
        }

        return tunnelDataType;
    }

    public static String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a signed byte into 0..255 so the shifts index the table correctly; -1
            // becomes 0xFF and prints "FF".
            int v = bytes[j] & 0xFF;

            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }

        return new String(hexChars);
    }

    public static String floatToHexString(float number) {
        // ByteBuffer writes big-endian, so 1.0f gives "3F800000", the form hexStringToFloat reads
        // back.
        return toHexString(ByteBuffer.allocate(4).putFloat(number).array());
    }

    public static boolean isChecksumValid(String message) {
        if (message != null && message.length() > 0) {
            int starIndex = message.lastIndexOf("*");
            // A message without any "*" is accepted as valid rather than rejected.
            if (starIndex == -1) {
                Log.d(Utils.class.getSimpleName(), "Checksum not found");
                return true;
            }

            // At least four characters must follow the last "*" to hold the checksum.
            if (message.length() < starIndex + 5) {
                return false;
            }

            String receivedChecksum = message.substring(
                    starIndex + 1, starIndex + 5);
            // Only the text before the last "*" is summed; for "ABC*0086\r" that is "ABC",
            // matching what addChecksum summed for "ABC\r".
            String calculateChecksum = checksum(message.substring(0, starIndex));
            if (receivedChecksum.equalsIgnoreCase(calculateChecksum)) {
                Log.d(Utils.class.getSimpleName(), "Checksum validated");
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    public static String addChecksum(String command) {
        // Inserts "*" plus the checksum before every "\r"; a command with no "\r" comes back
        // unchanged.
        return command.replace("\r", "*" + checksum(command) + "\r");
    }

    private static String checksum(String command) {
        // Line endings are left out of the number of bytes that get summed
        String strippedCommand = command.replace("\r", "");
        strippedCommand = strippedCommand.replace("\n", "");
        // Returned when nothing is left after removing line endings.
        String checkSumString = "0000";
        if (strippedCommand != null && strippedCommand.length() > 0) {
            Short checksum = 0;
            // Sums the first n bytes of the unstripped command, where n is the stripped length;
            // with line endings only at the end these are exactly the text bytes.
            byte[] commandBytes = command.getBytes();
            for (int i = 0; i < strippedCommand.length(); i++) {
                // Bytes are signed and the short wraps on overflow; "ABC" sums 65+66+67 = 198.
                checksum = (short) (checksum + commandBytes[i]);
            }
            // Two big-endian bytes give four hex digits, so 198 becomes "00C6".
            checkSumString = toHexString(ByteBuffer.allocate(2)
                    .putShort(checksum).array());
            Log.d(Utils.class.getSimpleName(), "Calculated Checksum "
                    + checkSumString);
        }
        return checkSumString;
    }
}
