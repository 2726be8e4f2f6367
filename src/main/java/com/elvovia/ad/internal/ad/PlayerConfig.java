package com.elvovia.ad.internal.ad;

/**
 * The settings of the partial-cache player; an ad that has one can play from a partial cache.
 */
public class PlayerConfig {
}
