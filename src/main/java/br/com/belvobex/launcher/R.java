package br.com.belvobex.launcher;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_nc = 0x7f010000;
        public static int logo_nc = 0x7f010003;
        public static int ic_nc_bg = 0x7f010001;
        public static int ic_nc_fg = 0x7f010002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }

    public static final class raw {
        private raw() {}
        public static int musica = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int Theme_NC = 0x7f050000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f060000;
    }
}
