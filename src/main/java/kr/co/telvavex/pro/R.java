package kr.co.telvavex.pro;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int lse554_286=0x7f020002;
        public static final int lsepro2a=0x7f020003;
    }
    public static final class id {
        public static final int b1=0x7f060005;
        public static final int b2=0x7f060006;
        public static final int b4=0x7f060007;
        public static final int b5=0x7f060008;
        public static final int bg=0x7f06000b;
        public static final int bottom_line=0x7f060004;
        public static final int checksum=0x7f060003;
        public static final int dataString=0x7f06000a;
        public static final int data_ScrollView=0x7f060009;
        public static final int file=0x7f060001;
        public static final int file_line=0x7f060000;
        public static final int file_select=0x7f060002;
        public static final int home_center_list=0x7f06000f;
        public static final int home_top_title=0x7f06000e;
        public static final int title_left_text=0x7f06000c;
        public static final int title_right_text=0x7f06000d;
    }
    public static final class layout {
        public static final int activity_func=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int custom_title=0x7f030002;
        public static final int filefilter=0x7f030003;
        public static final int listview_layout_string=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int app_name2=0x7f040000;
        public static final int bt_adapter_error=0x7f040013;
        public static final int bt_error_cant_find_adapter=0x7f040011;
        public static final int bt_not_enabled_leaving=0x7f040012;
        public static final int button_scan=0x7f04001e;
        public static final int fail_unable_to_connect_device=0x7f040017;
        public static final int hello=0x7f040004;
        public static final int hello_pro=0x7f040002;
        public static final int hello_world=0x7f040003;
        public static final int menu_settings=0x7f040005;
        public static final int msg_check=0x7f04000c;
        public static final int msg_checksum_hint=0x7f04000a;
        public static final int msg_file=0x7f04000b;
        public static final int msg_file_select=0x7f040008;
        public static final int msg_file_select_hint=0x7f040009;
        public static final int msg_timer2s=0x7f04000d;
        public static final int none_found=0x7f04001b;
        public static final int none_paired=0x7f04001a;
        public static final int not_connected=0x7f040010;
        public static final int not_connected2=0x7f04000f;
        public static final int scanning=0x7f040018;
        public static final int select_device=0x7f040019;
        public static final int send=0x7f04000e;
        public static final int title_activity_func=0x7f040007;
        public static final int title_activity_main=0x7f040006;
        public static final int title_connected_to=0x7f040015;
        public static final int title_connecting=0x7f040014;
        public static final int title_not_connected=0x7f040016;
        public static final int title_other_devices=0x7f04001d;
        public static final int title_paired_devices=0x7f04001c;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
