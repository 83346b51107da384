package es.pelterix;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int trusted_hosts       = 2130903049;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launch = 2131231037;
    }

    public static final class id {
        private id() {}

        public static final int password_edit = 2131362243;
        public static final int checkBoxShow = 2131361892;
    }

    public static final class layout {
        private layout() {}

        public static final int psswdentry = 2131558522;
    }

    public static final class string {
        private string() {}

        public static final int app_name                = 2131755062;
        public static final int psswd_dialog_title      = 2131755787;
        public static final int psswd_dialog_ok         = 2131755784;
        public static final int psswd_dialog_cancel     = 2131755783;
        public static final int psswd_dialog_short      = 2131755785;
        public static final int psswd_dialog_show       = 2131755786;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme            = 2131820550;
        public static final int AppTheme                = 2131820553;
    }
}
