package ru.welvovex.vrata;

/**
 * Андройдын генерлэдэг resource-индексүүд.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher     = 0x7f040007;
        public static int gates_hero      = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
        public static int server_url = 0x7f080057;
    }

    public static final class style {
        private style() {}
        public static int Theme_Vrata = 0x7f09000a;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0b0001;
        public static int file_paths              = 0x7f0b0000;
    }
}
