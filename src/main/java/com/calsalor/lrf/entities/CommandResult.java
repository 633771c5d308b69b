package com.calsalor.lrf.entities;

/**
 * Generic structure for returning command results.
 *
 */
public interface CommandResult<T> {
    void onSuccess(T result);
    /**
     * Failures carry only a text message, unlike LRFOperation.LRFCallback.
     */
    void onFailure(String errorMessage);
}
