package com.google.android.gms.plus;

public final class R {

    public static final class drawable {
        public static final int ic_plusone_medium_off_client = 0x7f070184;
        public static final int ic_plusone_small_off_client = 0x7f070185;
        public static final int ic_plusone_standard_off_client = 0x7f070186;
        public static final int ic_plusone_tall_off_client = 0x7f070187;

        private drawable() {
        }
    }

    private R() {
    }
}
