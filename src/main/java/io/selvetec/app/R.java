package io.selvetec.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 2130968582;
        public static int ic_launcher_fg = 2130968583;
        public static int ic_link = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {}
        public static int account_label = 2131427328;
    }

    public static final class xml {
        private xml() {}
        public static int authenticator = 2131623936;
        public static int sync_contacts = 2131623937;
    }
}
