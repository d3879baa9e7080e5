package net.cylabex;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int icon=0x7f0200ee;
    }
    public static final class id {
        public static final int btnChoose=0x7f0700a7;
    }
    public static final class layout {
        public static final int chooser_list=0x7f030010;
        public static final int list_item=0x7f030026;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
    }
}
