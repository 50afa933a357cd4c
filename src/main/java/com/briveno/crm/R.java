package com.briveno.crm;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int field_mark = 2130968595;
        public static int message_sync = 2130968604;
        public static int briveno_offline = 2130968605;
        public static int briveno_online = 2130968606;
        public static int phone_end = 2130968620;
        public static int phone_hold = 2130968621;
        public static int phone_mic = 2130968622;
        public static int phone_missed = 2130968623;
        public static int phone_pad = 2130968624;
        public static int phone_pickup = 2130968625;
        public static int phone_sound = 2130968626;
        public static int phone_transfer = 2130968627;

        private drawable() {
        }
    }

    public static final class xml {
        public static int job_media_paths = 2131492864;
        public static int network_security = 2131492865;
        public static int verified_update_paths = 2131492866;

        private xml() {
        }
    }
}
