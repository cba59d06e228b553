package com.renbedor.hub;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 2130771968;
    }

    public static final class string {
        public static final int hub_blackout_content_description = 2130837504;
        public static final int hub_blackout_restored = 2130837505;
        public static final int hub_local_media_image_en_saved = 2130837506;
        public static final int hub_local_media_image_es_saved = 2130837507;
        public static final int hub_local_media_image_failed = 2130837508;
        public static final int hub_local_media_import_failed = 2130837509;
        public static final int hub_local_media_imported_count = 2130837510;
        public static final int hub_local_media_picker_unavailable = 2130837511;
    }

    public static final class xml {
        public static final int device_admin = 2130903040;
    }
}
