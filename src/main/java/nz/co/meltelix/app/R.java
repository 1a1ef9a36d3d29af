package nz.co.meltelix.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int brand = 0x7f050021;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 0x7f07004f;

        public static int notification_icon = 0x7f070066;
    }

    public static final class string {
        private string() {}

        public static int asset_statements = 0x7f0c001d;
    }
}
