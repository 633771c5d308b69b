/*
 * Provides the AES link encryption for the BLE tunnel. A challenge seed is encrypted with the
 * selected pre-shared key in CBC mode with a fixed IV; the first 12 bytes of that result are kept
 * as the session nonce, and the last four bytes are overwritten with the app id to form the
 * response. Tunnel payloads are then XORed with a keystream made by AES-ECB encrypting the 12-byte
 * nonce followed by a 4-byte counter. Outgoing data starts at a random byte offset, and incoming
 * data starts at the offset carried in the packet. All state is static and shared, so
 * buildChallengeResponse must run before either tunnel method, and setPSKIndex resets ciphers,
 * counters and offsets together.
 */
package com.calsalor.lrf.utility;

import android.util.Log;

import com.calsalor.lrf.application.LRFApplication;
import com.calsalor.lrf.entities.LRFTunnelData;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class encapsulating logic for the BLE encryption algorithm
 */
public class BLEEncryption {
    private final static String TAG = BLEEncryption.class.getSimpleName();
    /**
     * Number of leading UTF-8 bytes of the Android id that form the app id, both in the challenge
     * response and in getAppIdAsString.
     */
    private final static int APP_ID_LENGTH = 4;
    /**
     * CBC with no padding, so challenge input must be a multiple of 16 bytes or doFinal throws and
     * the challenge helpers return null.
     */
    private final static String CHALLENGE_CIPHER_ALGORITHM = "AES/CBC/NoPadding";
    /**
     * One fixed IV shared by every challenge encrypt and decrypt, so the same seed under the same
     * key always gives the same response.
     */
    private final static IvParameterSpec IV_SPEC = new IvParameterSpec(new byte [] {
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    });

    // Default PSK index
    private static int pskIndex = 2;

    /**
     * Session nonce taken from the last encrypted challenge and prefixed to every keystream block;
     * while it is null, OutputStream.write throws NullPointerException inside the tunnel methods'
     * try blocks.
     */
    private static byte[] ivData;
    /**
     * Lazily built key table indexed by PSK index; slot 0 holds null.
     */
    private static byte[][] pskTable;
    /**
     * Recreated on each encryptTunnelData call and cleared by setPSKIndex.
     */
    private static Cipher mEncryptCipher;
    private static Cipher mDecryptCipher;
    /**
     * Only the low four bytes reach the keystream block, because the value is masked with
     * 0xFFFFFFFF before being written.
     */
    private static long mEncryptCounter;
    private static long mDecryptCounter;
    /**
     * Position inside the current 16-byte keystream block; reaching 16 makes the loop generate a
     * new block and restart at 0.
     */
    private static int mEncryptByteIndex;
    private static int mDecryptByteIndex;

    public static int getPSKIndex() {
        return pskIndex;
    }

    /**
     * A new key invalidates all stream state, so cipher handles, counters and byte offsets are
     * reset together with the index.
     */
    public static void setPSKIndex(int pskIndex) {
        BLEEncryption.pskIndex = pskIndex;
        mDecryptCipher = null;
        mEncryptCipher = null;
        mEncryptCounter = 0;
        mDecryptCounter = 0;
        mEncryptByteIndex = 0;
        mDecryptByteIndex = 0;
    }


    /**
     * Returns null for an index outside the table and for index 0, whose slot is null; a null key
     * makes the SecretKeySpec constructor throw IllegalArgumentException in callers.
     */
    public static byte[] getPSKKey(int pskIndex) {
        // Lazy initialisation; initPSKTable rechecks under its lock, so concurrent first calls
        // build the table once.
        if (pskTable == null) {
            initPSKTable();
        }
        byte [] result = null;

        if ((pskIndex >= 0) && (pskIndex < pskTable.length)) {
            result = pskTable[pskIndex];
        }
        return result;
    }

    /**
     * The seed must be at least 16 bytes and a multiple of 16. Example with a 16-byte seed:
     * ciphertext bytes 0 to 11 become ivData, and bytes 12 to 15 are overwritten with the first
     * four UTF-8 bytes of the Android id.
     */
    public static byte[] buildChallengeResponse(byte[] seedValue) {
        byte[] appId = LRFApplication.getAndroidId().getBytes(Charset.forName("UTF-8"));
        byte [] resultData = encryptChallengeData(seedValue);

        Log.d(TAG, "MY APP ID: " + LRFApplication.getAndroidId());

        // Replaces the nonce for the whole session, so every later tunnel keystream depends on
        // this challenge.
        ivData = new byte[12];
        System.arraycopy(resultData, 0, ivData, 0, ivData.length);
        // The Android id must give at least four UTF-8 bytes, or arraycopy throws.
        System.arraycopy(appId, 0, resultData, resultData.length - APP_ID_LENGTH, APP_ID_LENGTH);

        return resultData;
    }

    public static String getAppIdAsString() {
        return getAppIdAsString(false);
    }

    /**
     * With swab set, the four app id bytes are reversed before hex encoding, e.g. bytes 31 32 33
     * 34 become 34 33 32 31.
     */
    public static String getAppIdAsString(boolean swab) {
        byte[] appId = LRFApplication.getAndroidId().getBytes(Charset.forName("UTF-8"));
        // copyOfRange pads with zero bytes if the id has fewer than four bytes.
        byte[] appIdReadHex = Arrays.copyOfRange(appId, 0, APP_ID_LENGTH);
        if (swab) reverse(appIdReadHex);
        return Utils.toHexString(appIdReadHex);
    }

    public static void reverse(byte[] data) {
        if (data == null) return;

        // Two-pointer swap in place; the middle element of an odd-length array stays put, and
        // lengths 0 and 1 leave the array unchanged.
        for (int left = 0, right = data.length - 1; right > left; left++, right--) {
            // Swap the values at the current left and right cell positions.
            byte temp = data[left];
            data[left]  = data[right];
            data[right] = temp;
        }
    }

    /**
     * Returns null if the cipher fails, for example on input whose length is not a multiple of 16;
     * a bad key throws from SecretKeySpec before the try and propagates.
     */
    public static byte[] encryptChallengeData(byte [] dataIn) {
        byte [] pskKey = getPSKKey(getPSKIndex());
        byte[] resultData = null;
        SecretKeySpec key = new SecretKeySpec(pskKey, "AES");

        try {
            Cipher encryptCipher = Cipher.getInstance(CHALLENGE_CIPHER_ALGORITHM);
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, IV_SPEC);
            resultData = encryptCipher.doFinal(dataIn);
        } catch (Exception e) {
            Log.e(TAG, "Error encrypting challenge data.");
        }

        return resultData;
    }

    /**
     * Inverse of encryptChallengeData with the same key and fixed IV; returns null on failure.
     */
    public static byte[] decryptChallengeData(byte [] dataIn) {
        byte [] pskKey = getPSKKey(getPSKIndex());
        byte[] resultData = null;
        SecretKeySpec key = new SecretKeySpec(pskKey, "AES");

        try {
            Cipher decryptCipher = Cipher.getInstance(CHALLENGE_CIPHER_ALGORITHM);
            decryptCipher.init(Cipher.DECRYPT_MODE, key, IV_SPEC);
            resultData = decryptCipher.doFinal(dataIn);
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting challenge data.");
        }

        return resultData;
    }

    /**
     * Returns a new object whose CtrIndex holds the random start offset in its low four bits, and
     * whose TunnelData is the input XORed with the keystream; the input is not modified. Returns
     * null on any exception, including a missing nonce.
     */
    public static LRFTunnelData encryptTunnelData(LRFTunnelData dataIn)
    {
        LRFTunnelData tunnelDataOut = new LRFTunnelData(new byte[] {});
        // Copy sized like the input so the loop can overwrite every position.
        byte[] tunnelData = Arrays.copyOf(dataIn.TunnelData, dataIn.TunnelData.length);

        try {
            mEncryptCipher = Cipher.getInstance("AES/ECB/NoPadding");

            byte [] pskKey = getPSKKey(getPSKIndex());
            SecretKeySpec key = new SecretKeySpec(pskKey, "AES");

            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            byteOutputStream.write(ivData);
            // Writes the counter little-endian, since reverseBytes is followed by a big-endian
            // putInt; e.g. counter 1 gives bytes 01 00 00 00.
            byteOutputStream.write(ByteBuffer.allocate(4).putInt(
                    Integer.reverseBytes((int)(mEncryptCounter & 0xFFFFFFFFL))).array());

            // 12 nonce bytes plus 4 counter bytes make exactly one 16-byte AES block, as ECB
            // without padding requires.
            byte[] ivResource = byteOutputStream.toByteArray();
            mEncryptCipher.init(Cipher.ENCRYPT_MODE, key);

            SecureRandom rand = new SecureRandom();
            // nextInt(0x0F) yields a start offset from 0 to 14 inside the first keystream block.
            mEncryptByteIndex = rand.nextInt(0x0F);
            // Random high nibble combined with the offset in the low nibble (& binds tighter than
            // |); e.g. random 0x3A7 and offset 5 give 0xA0 | 0x05 = 0xA5.
            tunnelDataOut.CtrIndex = rand.nextInt() & 0xF0 | mEncryptByteIndex;
            // Encrypts the nonce-and-counter block to get the first 16 keystream bytes.
            byte[] updateOut = mEncryptCipher.update(ivResource);

            for(int index = 0; index < dataIn.TunnelData.length; index++)
            {
                tunnelData[index] = (byte) (dataIn.TunnelData[index] ^ updateOut[mEncryptByteIndex]);
                mEncryptByteIndex += 1;

                // Once byte 15 of a block has been used, a fresh block is built from the nonce and
                // the current counter value.
                if(mEncryptByteIndex == 16)
                {
                    byteOutputStream = new ByteArrayOutputStream();
                    byteOutputStream.write(ivData);
                    byteOutputStream.write(ByteBuffer.allocate(4).putInt(
                            Integer.reverseBytes((int)(mEncryptCounter & 0xFFFFFFFFL))).array());

                    ivResource = byteOutputStream.toByteArray();
                    mEncryptByteIndex = 0;
                    // doFinal returns the full block and leaves the cipher initialised for the
                    // next call, and ECB carries no state between blocks.
                    updateOut = mEncryptCipher.doFinal(ivResource);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.e(TAG, "Encryption error:" + exception.getMessage());
            // Nothing is returned rather than the plain bytes.
            return null;
        }

        tunnelDataOut.TunnelData = tunnelData;
        return tunnelDataOut;
    }

    /**
     * Mirrors encryptTunnelData, starting at the offset given in the incoming CtrIndex. On an
     * exception, the error is logged and the output is still returned, with any bytes not yet
     * written left as zero.
     */
    public static LRFTunnelData decryptTunnelData(LRFTunnelData dataIn)
    {
        byte[] tunnelData = new byte[dataIn.TunnelData.length];

        try {
            mDecryptCipher = Cipher.getInstance("AES/ECB/NoPadding");

            byte [] pskKey = getPSKKey(getPSKIndex());
            SecretKeySpec key = new SecretKeySpec(pskKey, "AES");

            // Encrypt mode is needed because XOR with the same keystream undoes itself, so
            // decryption regenerates the keystream rather than running AES backwards.
            mDecryptCipher.init(Cipher.ENCRYPT_MODE, key);

            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            byteOutputStream.write(ivData);
            // Counter bytes here are written big-endian, e.g. counter 1 gives 00 00 00 01.
            byteOutputStream.write(ByteBuffer.allocate(4).putInt((int) (mDecryptCounter & 0xFFFFFFFFL)).array());

            byte[] ivResource = byteOutputStream.toByteArray();
            // Used as given, so the value must be 0 to 15; otherwise the keystream lookup throws
            // ArrayIndexOutOfBoundsException, which is caught and logged.
            mDecryptByteIndex = dataIn.CtrIndex;
            byte[] updateOut = mDecryptCipher.update(ivResource);

            for(int index = 0; index < dataIn.TunnelData.length; index++)
            {
                tunnelData[index] = (byte) (dataIn.TunnelData[index] ^ updateOut[mDecryptByteIndex]);
                mDecryptByteIndex += 1;

                if(mDecryptByteIndex == 16)
                {
                    byteOutputStream = new ByteArrayOutputStream();
                    byteOutputStream.write(ivData);
                    byteOutputStream.write(ByteBuffer.allocate(4).putInt(
                            Integer.reverseBytes((int)(mDecryptCounter & 0xFFFFFFFFL))).array());

                    ivResource = byteOutputStream.toByteArray();
                    mDecryptByteIndex = 0;
                    // With ECB and no padding, update on a single 16-byte block returns all 16
                    // keystream bytes.
                    updateOut = mDecryptCipher.update(ivResource);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.e(TAG, "Encryption error:" + exception.getMessage());
        }

        return new LRFTunnelData(tunnelData);
    }


    // this fn is used to do addition on the large iv
    public static byte[] update_iv(byte[] iv, long x)
    {
        // Adds x in place to the big-endian long held in bytes 8 to 15 and returns the same
        // backing array, so iv needs at least 16 bytes; overflow wraps. Example: low bytes 00 ..
        // 00 FF plus 1 become 00 .. 01 00, and bytes 0 to 7 are untouched.
        ByteBuffer wrapped = ByteBuffer.wrap(iv);
        wrapped.order(ByteOrder.BIG_ENDIAN);
        long val = wrapped.getLong(8);
        val = val + x;
        wrapped.putLong(8, val);
        return wrapped.array();
    }

    /**
     * Synchronized with a null recheck, so only one thread builds the table. Index 0 is null and
     * indices 1 to 24 are parsed from 32-hex-digit strings, so valid key indices run from 1 to 24.
     */
    private static synchronized void initPSKTable()
    {
        if (pskTable != null) {
            return;
        }

        pskTable = new byte[][] {       null,
                ByteArrayHelper.hexStringToByteArray("4B44B592FDF65D26CFD1840F14FB7F6D"),
                ByteArrayHelper.hexStringToByteArray("EE3A5AF96C05C84F621FC5E1D64B39A8"),
                ByteArrayHelper.hexStringToByteArray("0A30692FEBA76B00F7210123285B8784"),
                ByteArrayHelper.hexStringToByteArray("FCD7EFD2CB1E11F2C2519D36B0BA7BA6"),
                ByteArrayHelper.hexStringToByteArray("9BD3936AC310F38939215C24D92FB896"),
                ByteArrayHelper.hexStringToByteArray("901A4A8E345D0B8B212F023B66165D35"),
                ByteArrayHelper.hexStringToByteArray("59E39A231606CCBDB10C70B0F48B63EB"),
                ByteArrayHelper.hexStringToByteArray("E40419F3B34019CDAACDC4F47B2C7998"),
                ByteArrayHelper.hexStringToByteArray("B55FCC348870E5BCB708F2894B1FF919"),
                ByteArrayHelper.hexStringToByteArray("C19B8E9CAB3EA81318BA666277F6FC66"),
                ByteArrayHelper.hexStringToByteArray("627DADA58DDCB3A9E2D22EB7F8A9EA2E"),
                ByteArrayHelper.hexStringToByteArray("D426BEC82FD63074C193A58975587B2B"),
                ByteArrayHelper.hexStringToByteArray("E50611C13AC009397A33A552B58396F7"),
                ByteArrayHelper.hexStringToByteArray("7BFE03D8A4A5A23771DB8B38EDE44B56"),
                ByteArrayHelper.hexStringToByteArray("ACC2D7290F09B3766D08C6B0CA818F37"),
                ByteArrayHelper.hexStringToByteArray("7D5B73496C7D1478B4B3E8C26FC3CB59"),
                ByteArrayHelper.hexStringToByteArray("2E944C36720BDC2DFFC5FFD4D879991B"),
                ByteArrayHelper.hexStringToByteArray("AC2F07E12DCDFD8EB47B10A5270A78AE"),
                ByteArrayHelper.hexStringToByteArray("DACF07B1C5C9F5D4C77ADE1EFAA7A093"),
                ByteArrayHelper.hexStringToByteArray("9A58FE8C0B74C2731D99213E0EF61509"),
                ByteArrayHelper.hexStringToByteArray("C1705E0476FDD9E5A40E227CB0110ECD"),
                ByteArrayHelper.hexStringToByteArray("F1A8DE760B64D3E178C54FC13F3DE90C"),
                ByteArrayHelper.hexStringToByteArray("2562D81D26AA1CE337D79083FC5E0318"),
                ByteArrayHelper.hexStringToByteArray("BD660A1D5474CE67AAB7B384E68DD65D")
        };
    }
}
