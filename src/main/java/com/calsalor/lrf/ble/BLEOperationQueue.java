/*
 * Runs BLE operations one at a time in FIFO order. queueOperation starts an operation straight
 * away when none is running. Otherwise the operation waits until operationComplete reports that
 * the current one has ended.
 */
package com.calsalor.lrf.ble;

import java.util.LinkedList;
import java.util.Queue;

public class BLEOperationQueue {
	
	private final Object mOperationSync = new Object();
	private boolean mIsOperationRunning;
	
	private Queue<Runnable> mOperationQueue;
	
	public BLEOperationQueue() {
		mOperationQueue = new LinkedList<Runnable>();
	}
	
	public void reset() {
		synchronized (mOperationSync) {
			mOperationQueue.clear();
			mIsOperationRunning = false;
		}
	}
	
	public void queueOperation(Runnable operation) {
		synchronized(mOperationSync) {
			mOperationQueue.add(operation);
			
			if (!mIsOperationRunning) {
				// Marked first, so an operation that completes from within run leaves the queue free.
				mIsOperationRunning = true;
				// The operation runs on the caller's thread while the lock is held.
				mOperationQueue.remove().run();
			}
		}
	}
	
	/**
	 * Must be called once after each operation finishes, or every later queued operation waits
	 * forever.
	 */
	public void operationComplete() {
		synchronized(mOperationSync) {
			mIsOperationRunning = false;
			
			if (mOperationQueue.size() > 0) {
				mIsOperationRunning = true;
				mOperationQueue.remove().run();
			}
		}
	}

}
