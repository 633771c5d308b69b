package com.calsalor.lrf.ble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One structure of a BLE advertisement: [length][type][data...], where length counts the type
 * byte and the data.
 */
public class AdRecord {

    private byte mType;
    private byte[] mData;

    public AdRecord(byte type, byte[] data) {
        mType = type;
        mData = data;
    }

    /**
     * Splits a scan record into its structures. A zero length ends the record, as does a
     * structure that runs past the end of the bytes.
     */
    public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<AdRecord>();
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            records.add(new AdRecord(scanRecord[index + 1],
                    Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length)));
            index += length + 1;
        }
        return records;
    }

    /**
     * The type as a signed byte, so the manufacturer-specific type 0xFF reads as -1.
     */
    public byte getType() {
        return mType;
    }

    public byte[] getData() {
        return mData;
    }
}
