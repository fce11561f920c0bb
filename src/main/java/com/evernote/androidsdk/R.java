package com.evernote.androidsdk;

public final class R {

    private R() {
    }

    public static final class id {
        public static final int esdk__switch_service = 2131296792;
        public static final int esdk__webview = 2131296793;

        private id() {
        }
    }

    public static final class layout {
        public static final int esdk__webview = 2131493145;

        private layout() {
        }
    }

    public static final class menu {
        public static final int esdk__oauth = 2131623950;

        private menu() {
        }
    }

    public static final class string {
        public static final int esdk__err_api_setup = 2131886855;
        public static final int esdk__err_authentication = 2131886856;
        public static final int esdk__err_protocol_version = 2131886857;
        public static final int esdk__evernote = 2131886858;
        public static final int esdk__evernote_login_failed = 2131886859;
        public static final int esdk__evernote_login_successful = 2131886860;
        public static final int esdk__loading = 2131886861;

        private string() {
        }
    }
}
