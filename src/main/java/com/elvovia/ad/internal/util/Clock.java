/*
 * Gives System.currentTimeMillis through an instance method that can be overridden.
 */
package com.elvovia.ad.internal.util;

// 現在時刻之來源
public class Clock {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
