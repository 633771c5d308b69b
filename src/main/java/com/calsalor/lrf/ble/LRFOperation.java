package com.calsalor.lrf.ble;

import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.utility.Constants;
import com.calsalor.lrf.utility.Utils;

/**
 * Represents any operation to be performed by BLE and the callback to be used upon successful/unsuccessful completion
 *
 */
public class LRFOperation {
    /**
     * Raw LRFCallback type, so the data passed to operationDidComplete is unchecked here.
     */
    public LRFCallback Callback;
    public byte[] Command;
    public int Retries;
    public int TimeoutMillis;
    public boolean ExpectOk;

    /**
     * The timeout is in milliseconds. expectOk is passed back unchanged to operationDidComplete.
     */
    public LRFOperation(LRFCallback callback, byte[] command, int retries, int timeout, boolean expectOk) {
        Callback = callback;
        Command = command;
        Retries = retries;
        TimeoutMillis = timeout;
        ExpectOk = expectOk;
    }

    /**
     * This is a shallow copy. The copy shares the same Command array and Callback instance.
     */
    public LRFOperation(LRFOperation op) {
        Callback = op.Callback;
        Command = op.Command;
        Retries = op.Retries;
        TimeoutMillis = op.TimeoutMillis;
        ExpectOk = op.ExpectOk;
    }

    public Constants.TunnelDataType getType() {
        if (Command != null) {
            // The command bytes are decoded as UTF-8 text and classified by that text.
            return Utils.getTunnelDataType(new LRFTunnelData(Command).dataAsString());
        }

        // With no command the type is UnknownType, rather than an exception.
        return Constants.TunnelDataType.UnknownType;
    }

    /**
     * Handle success/failure notifications after an operation completes.
     */
    public interface LRFCallback<T> {
        /**
         * Notify caller that the operation timed out.
         */
        void operationDidTimeout();

        /**
         * Notify caller that the operation failed.
         *
         * May include an error detail if available.
         *
         * @param error Error associated with the failed operation, if available. May be null.
         */
        void operationDidFail(LRFTunnelData error);

        /**
         * Notify caller that the operation completed successfully.
         *  @param data Data associated with the operation, if any. May be null.
         * @param type Data type of the returned data.
         * @param expectOk value of expectOk flag.
         */
        void operationDidComplete(T data, Constants.TunnelDataType type, boolean expectOk);
    }
}
