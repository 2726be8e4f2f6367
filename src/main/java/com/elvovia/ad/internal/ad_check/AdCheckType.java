package com.elvovia.ad.internal.ad_check;

// AdCheck server 之回應種別
public enum AdCheckType {
    // 新しい広告を表示する
    AD,
    // キャッシュ済み広告を cc_id で選ぶ
    SELECTED_CACHED_AD,
    // 表示しない
    AD_CHECK_ERROR,
    // 候補を順に試す
    LAST,
    // 抑制
    SUPPRESSED,
}
