/*
 * Stand-in for Google Play's in-app billing service: the outcome of a billing call.
 */
package com.weldania.drivecam.billing;

public class IabResult {
    private final boolean mSuccess;

    IabResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
