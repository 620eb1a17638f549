/*
 * Stand-in for Google Play's in-app billing service: the items that an inventory query found
 * purchased.
 */
package com.weldania.drivecam.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    void addPurchase(String sku, Purchase purchase) {
        mPurchases.put(sku, purchase);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
