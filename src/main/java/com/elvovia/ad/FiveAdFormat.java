package com.elvovia.ad;

// slot 之廣告 format, name() 為 format key
public enum FiveAdFormat {
    CUSTOM_LAYOUT,
    FULLSCREEN,
}
