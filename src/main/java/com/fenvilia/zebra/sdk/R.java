package com.fenvilia.zebra.sdk;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165266;
        public static final int activity_vertical_margin = 2131165267;

        private dimen() {
        }
    }

    public static final class id {
        public static final int buttonStartScan = 2131362315;
        public static final int buttonStopScan = 2131362316;
        public static final int checkBoxCode128 = 2131362409;
        public static final int checkBoxCode39 = 2131362410;
        public static final int checkBoxContinuous = 2131362411;
        public static final int checkBoxEAN13 = 2131362412;
        public static final int checkBoxEAN8 = 2131362413;
        public static final int scrollView1 = 2131363398;
        public static final int spinnerScannerDevices = 2131363469;
        public static final int spinnerTriggers = 2131363470;
        public static final int textView1 = 2131363555;
        public static final int textView2 = 2131363561;
        public static final int textView3 = 2131363562;
        public static final int textView4 = 2131363563;
        public static final int textView5 = 2131363564;
        public static final int textViewData = 2131363569;
        public static final int textViewStatus = 2131363570;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_zebra = 2131558494;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820760;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131886088;
        public static final int AppTheme = 2131886089;

        private style() {
        }
    }
}
