/*
 * Single-method callback that asks a listener to retry.
 */
package com.renranor.datalock_resources;

public interface ErrorCallback {
    void onRetry();
}
