/*
 * A read-only holder of the user's gold balance as an int.
 */
package com.androidx.lv.base.bean;

/** The user's wallet. */
public class UserAccount {
    private int gold;

    public int getGold() {
        return gold;
    }
}
