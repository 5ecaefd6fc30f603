package io.selvetec.ui;

public final class R {
    private R() {}

    public static final class font {
        private font() {}
        public static int inter = 2131034112;
    }
}
