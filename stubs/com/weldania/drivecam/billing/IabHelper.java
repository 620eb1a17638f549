/*
 * Stand-in for Google Play's in-app billing service, which can't be had here. It answers unpaid:
 * setup succeeds, an inventory query succeeds and holds no purchase, and a purchase flow ends
 * unsuccessful. Only a test's own call to setPurchased records a purchase.
 */
package com.weldania.drivecam.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    private static final Set<String> sPurchasedSkus = new HashSet<String>();

    // Results come back later on the main thread, as the billing service's do.
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Succeeds without binding, which the real helper does here.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(true));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : moreSkus) {
                    if (sPurchasedSkus.contains(sku)) {
                        inventory.addPurchase(sku, new Purchase());
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(true), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(false), null);
            }
        });
    }

    public void flagEndAsync() {
    }

    /**
     * For tests only: records (or withdraws) a purchase of the item. No main code calls it.
     */
    public static void setPurchased(String sku, boolean purchased) {
        if (purchased) {
            sPurchasedSkus.add(sku);
        } else {
            sPurchasedSkus.remove(sku);
        }
    }
}
