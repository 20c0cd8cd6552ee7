/*
 * Plain holder for one drawer entry's id, title and icon.
 */
package com.jalriza.applocker.locker.ui;

public class NavItem {
    public int navId;
    public int titleRes;
    public int iconRes;
}
