package com.we.modoo.modoo;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int modoo_init_first = 0x7f0b0073;

        public static final int modoo_login_callback_not_set = 0x7f0b0074;

        public static final int modoo_login_wexin_cancel = 0x7f0b0075;

        public static final int modoo_login_wexin_failed = 0x7f0b0076;

        public static final int modoo_login_wexin_success = 0x7f0b0077;

        public static final int modoo_share_callback_not_set = 0x7f0b0078;

        public static final int modoo_share_wexin_cancel = 0x7f0b0079;

        public static final int modoo_share_wexin_failed = 0x7f0b007a;

        public static final int modoo_share_wexin_success = 0x7f0b007b;

        public static final int modoo_wechat_not_install = 0x7f0b007c;

        private string() {
        }
    }
}
