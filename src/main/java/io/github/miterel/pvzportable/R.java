package io.github.miterel.pvzportable;

public final class R {
    private R() {}

    public static final class id {
        public static int btn_export_diagnostics = 2131230785;
        public static int btn_export_save = 2131230786;
        public static int btn_import_save_dir = 2131230787;
        public static int btn_import_save_zip = 2131230788;
        public static int btn_launch_game = 2131230789;
        public static int btn_pick_dir = 2131230790;
        public static int btn_pick_zip = 2131230791;
        public static int progress_bar = 2131230839;
        public static int status_text = 2131230871;

        private id() {}
    }

    public static final class layout {
        public static int activity_resource_import = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int btn_export_diagnostics = 2131558429;
        public static int btn_export_save = 2131558430;
        public static int btn_import_save_dir = 2131558431;
        public static int btn_import_save_zip = 2131558432;
        public static int btn_launch_game = 2131558433;
        public static int btn_pick_dir = 2131558434;
        public static int btn_pick_zip = 2131558435;
        public static int diagnostics_export_success = 2131558443;
        public static int diagnostics_help = 2131558444;
        public static int export_failed = 2131558445;
        public static int export_success = 2131558446;
        public static int import_failed = 2131558447;
        public static int import_help = 2131558448;
        public static int import_success = 2131558449;
        public static int no_diagnostics = 2131558450;
        public static int no_save_data = 2131558451;
        public static int section_diagnostics = 2131558453;
        public static int section_import_resources = 2131558454;
        public static int section_save_data = 2131558455;
        public static int shortcut_manage_data = 2131558456;
        public static int shortcut_manage_data_long = 2131558457;
        public static int status_missing = 2131558459;
        public static int status_ready = 2131558460;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        public static int shortcuts = 2131755009;

        private xml() {}
    }
}
