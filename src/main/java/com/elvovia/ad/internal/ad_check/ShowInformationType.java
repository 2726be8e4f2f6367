/*
 * A FRESH_AD candidate carries a whole ad; a CACHED_AD candidate carries only a cc_id.
 */
package com.elvovia.ad.internal.ad_check;

// 表示候補之種別
public enum ShowInformationType {
    FRESH_AD,
    CACHED_AD,
}
