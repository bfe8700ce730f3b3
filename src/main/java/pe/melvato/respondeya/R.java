package pe.melvato.respondeya;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launch_background = 0x7f060006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0c0000;
        public static int NormalTheme = 0x7f0c0001;

        private style() {}
    }

    public static final class string {
        public static int a11y_desc = 0x7f0b0000;

        private string() {}
    }

    public static final class xml {
        public static int accessibility_config = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int file_paths = 0x7f0e0002;

        private xml() {}
    }
}
