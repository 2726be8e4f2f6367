package com.elvovia.ad.internal.ad;

/**
 * The custom layout settings of an ad.
 */
public class CustomLayoutConfig {
}
