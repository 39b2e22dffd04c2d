package com.jalvovel.release;

public final class R {

    private R() {
    }

    /** 启动屏 / 主题相关 drawable。 */
    public static final class drawable {
        public static int launch_background = 2131230839;
        public static int launch_transparent = 2131230840;

        private drawable() {
        }
    }

    /** 启动图标 mipmap。 */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    /** 主题 style。 */
    public static final class style {
        public static int LaunchTheme = 2131820710;
        public static int NormalTheme = 2131820711;

        private style() {
        }
    }

    /** xml 资源。 */
    public static final class xml {
        public static int file_paths = 2131951616;
        public static int provider_paths = 2131951620;

        private xml() {
        }
    }
}
