/*
 * Holds fixed integer ids for text and a few other items, sorted into two nested holder classes
 * that code refers to by name rather than by number. Every field is a public static final int set
 * from a literal, so each one is a compile-time constant that the Java compiler copies into any
 * class that reads it. The outer class and both holders are final and declare no constructors or
 * methods, so they act only as namespaces.
 */
package unnamed;

/**
 * Because the values are inlined at compile time, changing a number here has no effect on already
 * compiled callers until they are rebuilt as well.
 */
public final class ResourceIds2 {

    /**
     * Kept apart from the text ids; both of its values are lower than every value in StringIds.
     */
    public static final class MiscIds {

        public static final int default_bookmarks = 2131230727;
        public static final int temptrack = 2131230728;
    }

    /**
     * Ids for user-visible text, listed alphabetically by name, so a new entry's place follows
     * from its name and not its value. All values are distinct, but they do not rise in step with
     * the names, so no id can be worked out from another by an offset.
     */
    public static final class StringIds {

        /**
         * Apart from the font-family group, the abc_ entries take one unbroken run of values, each
         * one higher than the last in listing order, from 2131296256 to 2131296274.
         */
        public static final int abc_action_bar_home_description = 2131296256;
        public static final int abc_action_bar_home_description_format = 2131296257;
        public static final int abc_action_bar_home_subtitle_description_format = 2131296258;
        public static final int abc_action_bar_up_description = 2131296259;
        public static final int abc_action_menu_overflow_description = 2131296260;
        public static final int abc_action_mode_done = 2131296261;
        public static final int abc_activity_chooser_view_see_all = 2131296262;
        public static final int abc_activitychooserview_choose_application = 2131296263;
        public static final int abc_capital_off = 2131296264;
        public static final int abc_capital_on = 2131296265;
        /**
         * The twelve font-family ids run consecutively from 2131296968 to 2131296979, far above
         * the rest of the abc_ block, even though they are listed in the middle of it.
         */
        public static final int abc_font_family_body_1_material = 2131296968;
        public static final int abc_font_family_body_2_material = 2131296969;
        public static final int abc_font_family_button_material = 2131296970;
        public static final int abc_font_family_caption_material = 2131296971;
        public static final int abc_font_family_display_1_material = 2131296972;
        public static final int abc_font_family_display_2_material = 2131296973;
        public static final int abc_font_family_display_3_material = 2131296974;
        public static final int abc_font_family_display_4_material = 2131296975;
        public static final int abc_font_family_headline_material = 2131296976;
        public static final int abc_font_family_menu_material = 2131296977;
        public static final int abc_font_family_subhead_material = 2131296978;
        public static final int abc_font_family_title_material = 2131296979;
        public static final int abc_search_hint = 2131296266;
        public static final int abc_searchview_description_clear = 2131296267;
        public static final int abc_searchview_description_query = 2131296268;
        public static final int abc_searchview_description_search = 2131296269;
        public static final int abc_searchview_description_submit = 2131296270;
        public static final int abc_searchview_description_voice = 2131296271;
        public static final int abc_shareactionprovider_share_with = 2131296272;
        public static final int abc_shareactionprovider_share_with_application = 2131296273;
        public static final int abc_toolbar_collapse_description = 2131296274;
        /**
         * Several of the following ids come in pairs whose second name adds _server or _proxy, for
         * example access_forbidden, invalid_login_credentials, protocol_error,
         * resume_not_supported, unable_connect_host and unable_resolve_host, and in each pair the
         * second value is exactly one more than the first.
         */
        public static final int access_forbidden = 2131296276;
        public static final int access_forbidden_server = 2131296277;
        /**
         * Together with err_use_phone_storage and the twelve font-family ids, this is one of only
         * fourteen values above 2131296900.
         */
        public static final int app_name = 2131296985;
        public static final int auth_failed = 2131296327;
        public static final int completed = 2131296371;
        public static final int connect_error = 2131296375;
        public static final int connected = 2131296376;
        public static final int connecting = 2131296377;
        public static final int connection_canceled = 2131296378;
        public static final int connection_paused = 2131296379;
        public static final int creating_file = 2131296401;
        public static final int deleted = 2131296420;
        public static final int deleting = 2131296422;
        public static final int dir_not_found = 2131296442;
        public static final int download_canceled = 2131296455;
        public static final int download_error_1 = 2131296459;
        public static final int download_link_expired = 2131296466;
        public static final int download_paused = 2131296472;
        public static final int err_connect_proxy = 2131296486;
        public static final int err_location_not_found = 2131296489;
        public static final int err_use_phone_storage = 2131296996;
        public static final int error_creating_file = 2131296498;
        public static final int error_message = 2131296499;
        public static final int file_does_not_exist = 2131296517;
        public static final int file_not_found_server = 2131296520;
        public static final int file_size_mismatch = 2131296521;
        public static final int http_in_stream_error = 2131296538;
        public static final int invalid_login_credentials = 2131296561;
        public static final int invalid_login_credentials_proxy = 2131296562;
        public static final int io_error = 2131296564;
        public static final int link_expired = 2131296570;
        public static final int location_mounted_ro = 2131296574;
        public static final int max = 2131296577;
        /**
         * no and yes sit at 2131296882 and 2131296887, far from their alphabetical neighbour
         * no_network_connection at 2131296618, so names that sort next to each other need not have
         * nearby values.
         */
        public static final int no = 2131296882;
        public static final int no_network_connection = 2131296618;
        public static final int no_space = 2131296621;
        public static final int not_enough_space = 2131296622;
        public static final int of = 2131296627;
        public static final int paused = 2131296639;
        public static final int pausing = 2131296640;
        public static final int permission_denied = 2131296641;
        public static final int phone_storage = 2131296642;
        public static final int protocol_error = 2131296666;
        public static final int protocol_error_proxy = 2131296667;
        public static final int proxy_requires_auth = 2131296671;
        public static final int queued = 2131296677;
        public static final int read_only_file_system = 2131296680;
        public static final int refresh_download_link = 2131296686;
        public static final int resume_not_supported = 2131296702;
        public static final int resume_not_supported_server = 2131296703;
        public static final int retrying = 2131296709;
        public static final int search_menu_title = 2131296726;
        public static final int started = 2131296768;
        public static final int status_bar_notification_info_overflow = 2131296769;
        public static final int stopped = 2131296776;
        public static final int tap_open_browser = 2131296796;
        public static final int unable_connect_host = 2131296826;
        public static final int unable_connect_host_proxy = 2131296827;
        public static final int unable_resolve_host = 2131296828;
        public static final int unable_resolve_host_proxy = 2131296829;
        public static final int unknown = 2131296830;
        public static final int unsupported_response_code = 2131296833;
        public static final int url_returned_webpage = 2131296845;
        public static final int web_page_received = 2131296856;
        public static final int wifi_not_connected = 2131296860;
        public static final int write_permission_denied = 2131296865;
        public static final int wrong_filesize_from_server = 2131296866;
        public static final int yes = 2131296887;
    }
}
