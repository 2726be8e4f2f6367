package com.elvovia.ad.internal.omid;

// OM SDK の状態
public enum OmidState {
    // OM SDK がない
    NO_SDK,
    // OM SDK はあるが、まだ有効化していない
    INACTIVE,
    // 有効化してパートナー情報を生成済み
    ACTIVE,
    // 有効化に失敗した
    ERROR,
}
