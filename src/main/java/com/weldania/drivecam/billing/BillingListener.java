/*
 * Turns IabHelper's asynchronous inventory query and purchase flow into a single boolean for a
 * BillingCallback. checkBilling queries the inventory for MainActivity.SKU_LIST and passes this
 * object as the listener. Owning the first SKU reports true, and a failed query reports false.
 */
package com.weldania.drivecam.billing;

import android.app.Activity;

import com.weldania.drivecam.MainActivity;

public class BillingListener implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    private BillingCallback mBillingCallback;
    private IabHelper mHelper;
    private Activity mActivity;

    public BillingListener(final BillingCallback billingCallback, IabHelper helper, Activity activity) {
        mBillingCallback = billingCallback;
        mHelper = helper;
        mActivity = activity;
    }

    @Override
    public void onIabPurchaseFinished(IabResult iabResult, final Purchase purchase) {
        if (iabResult.isSuccess()) {
            mBillingCallback.onBillingResult(true);
        } else {
            mBillingCallback.onBillingResult(false);
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
        if (iabResult.isSuccess()) {
            if (inventory.hasPurchase(MainActivity.SKU_LIST.get(0)) && inventory.getPurchase(MainActivity.SKU_LIST.get(0)) != null) {
                mBillingCallback.onBillingResult(true);
            } else {
                // The purchase flow for the first SKU is launched with request code 0, and false
                // is reported at once. If that purchase finishes, onIabPurchaseFinished calls the
                // same callback again, so it can run twice.
                mHelper.launchPurchaseFlow(mActivity, MainActivity.SKU_LIST.get(0), 0, this);
                mBillingCallback.onBillingResult(false);
            }
        } else {
            mBillingCallback.onBillingResult(false);
        }
    }

    public void checkBilling() {
        mHelper.queryInventoryAsync(false, MainActivity.SKU_LIST, this);
    }
}
