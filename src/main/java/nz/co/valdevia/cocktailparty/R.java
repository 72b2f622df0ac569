package nz.co.valdevia.cocktailparty;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int cp_landing = 0x7f040014;
        public static int cp_logo    = 0x7f040015;
        public static int cp_valdevia  = 0x7f040016;
        public static int ic_launcher_bg = 0x7f04001f;
        public static int ic_launcher_fg = 0x7f040020;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
    public static final class style {
        private style() {}
        public static int Theme_CocktailParty = 0x7f0a000a;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
