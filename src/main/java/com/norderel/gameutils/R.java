package com.norderel.gameutils;

public final class R {
    private R() {
    }

    public final static class xml {
        private xml() {
        }
        public static final int applovin_max = 2131951616;
    }
}
