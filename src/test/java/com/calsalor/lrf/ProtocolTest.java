/*
 * Pins down the message rules under the connection: checksums, tag-based message types, the
 * scramble key and frame layout, the challenge response and tunnel encryption, hex-float
 * conversion, and which advertisements reach the device list. Most tests make static utility
 * calls. Only the last two start the activity and feed scan results into the registered LE scan
 * callbacks.
 */
package com.calsalor.lrf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.standin.Phone;
import com.calsalor.lrf.utility.BLEEncryption;
import com.calsalor.lrf.utility.ByteArrayHelper;
import com.calsalor.lrf.utility.Constants.TunnelDataType;
import com.calsalor.lrf.utility.LRFScrambler;
import com.calsalor.lrf.utility.Utils;

import java.util.Arrays;

import org.junit.Test;

/** The rules of the link that the connection jobs rest on. */
public class ProtocolTest extends AppHarness {

    @Test
    public void checksumIsTheByteSumBeforeTheStar() {
        // '$' + 'I' + 'S' = 0x24 + 0x49 + 0x53 = 0xC0
        assertEquals("$IS*00C0\r", Utils.addChecksum("$IS\r"));
        assertTrue(Utils.isChecksumValid("$IS*00C0\r"));
        assertFalse(Utils.isChecksumValid("$IS*00C1\r"));
        // A truncated checksum or an empty string fails, yet a message with no star at all passes.
        assertFalse(Utils.isChecksumValid("$IS*00C"));
        assertFalse(Utils.isChecksumValid(""));
        assertTrue(Utils.isChecksumValid("$IS\r"));

        LRFTunnelData name = new LRFTunnelData("$IN,ABC*1234\r");
        // stripChecksum removes the star and its four hex digits but keeps the trailing carriage
        // return.
        name.stripChecksum();
        assertEquals("$IN,ABC\r", name.dataAsString());
    }

    @Test
    public void tunnelDataTypeComesFromTheTag() {
        assertEquals(TunnelDataType.MeasurementType, Utils.getTunnelDataType("$bm,1"));
        assertEquals(TunnelDataType.ErrorType, Utils.getTunnelDataType("$ER,03"));
        assertEquals(TunnelDataType.CustomModeNameType, Utils.getTunnelDataType("$CN,0,x"));
        // "$I" is too short to hold a two-letter tag and "$ZZ" matches no tag, so both map to
        // UnknownType.
        assertEquals(TunnelDataType.UnknownType, Utils.getTunnelDataType("$I"));
        assertEquals(TunnelDataType.UnknownType, Utils.getTunnelDataType("$ZZ"));
    }

    @Test
    public void scrambleKeyComesFromTheIdReply() {
        byte[] key = LRFScrambler.generateKeyForDeviceId("$ID,ABCDEFGH,IJKLMNOP,X,Y\r".getBytes());
        // The key is the first two fields after the tag, each reversed: ABCDEFGH becomes HGFEDCBA
        // and IJKLMNOP becomes PONMLKJI. One-letter fields yield no key, and the result is null.
        assertEquals("HGFEDCBAPONMLKJI", new String(key));
        assertNull(LRFScrambler.generateKeyForDeviceId("$ID,A,B,C".getBytes()));
    }

    @Test
    public void scrambledFramesCarryLengthAndKeyPosition() {
        byte[] key = "0123456789ABCDEF".getBytes();
        byte[] frame = LRFScrambler.scramble("$HB*0000\r".getBytes(), key, 12);
        // Byte 0 holds the frame length, which is 9 message bytes plus 2 = 11. The last byte,
        // index 10, holds the key position 12.
        assertEquals(11, frame[0]);
        assertEquals(12, frame[10]);
        // Message bytes are XORed with the key from position 12 onward. '$' meets key[12] = 'C'.
        // frame[5], the message's fifth byte '0', meets key[16 mod 16] = '0', so the key wraps
        // around.
        assertEquals('$' ^ 'C', frame[1]);
        assertEquals('0' ^ '0', frame[5]);
        assertEquals("$HB*0000\r", new String(LRFScrambler.descramble(frame, key)));
        // A null key or an empty key gives null rather than a frame.
        assertNull(LRFScrambler.encodeTunnelData(new LRFTunnelData("$HB\r"), null));
        assertNull(LRFScrambler.decodeTunnelData(new LRFTunnelData(frame), new byte[0]));
    }

    @Test
    public void challengeResponseCarriesTheAppIdAndSetsTheTunnelIv() {
        byte[] challenge = "0123456789abcdef".getBytes();
        byte[] response = BLEEncryption.buildChallengeResponse(challenge);
        byte[] encrypted = BLEEncryption.encryptChallengeData(challenge);
        // The response is the first 12 bytes of the encrypted challenge followed by 4 bytes of app
        // id.
        assertArrayEquals(Arrays.copyOf(encrypted, 12), Arrays.copyOf(response, 12));
        assertArrayEquals("5f3c".getBytes(), Arrays.copyOfRange(response, 12, 16));
        assertEquals("63336635", BLEEncryption.getAppIdAsString(true));
        assertArrayEquals(challenge, BLEEncryption.decryptChallengeData(encrypted));

        LRFTunnelData plain = new LRFTunnelData("$CP,1,100,43480000,3FE66666,43960000*0000\r");
        LRFTunnelData sent = BLEEncryption.encryptTunnelData(plain);
        assertFalse(Arrays.equals(plain.TunnelData, sent.TunnelData));
        LRFTunnelData received = new LRFTunnelData(sent.TunnelData);
        // Received data keeps only the low four bits of the counter index, so the test masks it
        // before decrypting.
        received.CtrIndex = sent.CtrIndex & 0x0F;
        assertEquals(plain.dataAsString(), BLEEncryption.decryptTunnelData(received).dataAsString());
    }

    @Test
    public void hexFloatsParseOrComeBackNull() {
        // "3F800000" is the IEEE 754 single-precision pattern for 1.0; a non-hex digit gives null
        // rather than an exception.
        assertEquals(1.0f, Utils.hexStringToFloat("3F800000"), 0f);
        assertEquals("C2480000", Utils.floatToHexString(-50f));
        assertNull(Utils.hexStringToFloat("3F8G0000"));
    }

    @Test
    public void advertisementWithoutTheMarkerIsNotListed() throws Exception {
        start();
        click(R.id.btnDevices);
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:99:99");
        shadowOf(other).setName("OTHER");
        // Five rounds of this advertisement, 100 ms apart, must leave the list empty until the
        // rangefinder comes into range.
        byte[] record = {5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0};
        for (int i = 0; i < 5; i++) {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
                callback.onLeScan(other, -60, record);
            }
            Thread.sleep(100);
        }
        rangefinderInRange();
        assertTrue(waitFor(() -> deviceList().getCount() == 1));
        // A single row, named LRF DEV, shows the other device was never listed.
        assertEquals("LRF DEV", text(R.id.tvDeviceName));
    }

    @Test
    public void firstAdvertisementAfterAQuietSpellIsListed() throws Exception {
        start();
        click(R.id.btnDevices);
        // After 2700 ms with no advertisements, one callback round must be enough to list the
        // device.
        Thread.sleep(2700);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.LRF_ADDRESS);
        shadowOf(device).setName("LRF DEV");
        byte[] record = ByteArrayHelper.hexStringToByteArray("11071F44D480FD3711E3A3AC0800200C9A6605FFFFFFFFFF");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, record);
        }
        assertTrue(waitFor(() -> deviceList().getCount() == 1));
    }
}
