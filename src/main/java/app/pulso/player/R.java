package app.pulso.player;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int chetukify_icon_background = 0x7f040004;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_chetukify_foreground = 0x7f060059;
        public static int ic_chetukify_monochrome = 0x7f06005a;
        public static int ic_pulso = 0x7f06005b;
        public static int liquid_buoy = 0x7f06005c;
    }

    public static final class layout {
        private layout() {
        }

        public static int cinema_video = 0x7f0a0000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class string {
        private string() {
        }

        public static int auth_project_url = 0x7f0d0001;
        public static int auth_publishable_key = 0x7f0d0002;
        public static int connection_error = 0x7f0d000a;
        public static int downloads_channel = 0x7f0d000c;
        public static int importing_file = 0x7f0d0052;
        public static int mascot_widget_description = 0x7f0d0053;
        public static int open_browser = 0x7f0d005a;
        public static int playback_error = 0x7f0d005b;
        public static int web_title = 0x7f0d005d;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0e0000;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f100000;
        public static int share_paths = 0x7f100001;
    }
}
