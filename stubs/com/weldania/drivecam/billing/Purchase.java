/*
 * Stand-in for Google Play's in-app billing service: one purchase of an item.
 */
package com.weldania.drivecam.billing;

public class Purchase {
}
