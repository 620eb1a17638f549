/*
 * Receives the result of a billing check as one success flag.
 */
package com.weldania.drivecam.billing;

public interface BillingCallback {
    public void onBillingResult(boolean isSuccess);
}
