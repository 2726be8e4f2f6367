package com.elvovia.ad.internal.ad.third_party;

/**
 * The OMID impression kind of an ad.
 */
public enum ImpressionType {
    ONE_PIXEL,
    VIEWABLE,
    OTHER,
}
