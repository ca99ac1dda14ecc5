/*
 * Holds fixed integer resource identifiers, grouped by kind into nested classes: styleable
 * attribute arrays with their index constants, strings, drawables and colors. Nothing here is
 * computed at run time beyond filling the three attribute arrays when Styleable is first loaded.
 */
package unnamed;

public final class GmsResources {

    /**
     * Each int[] lists attribute ids, and each constant named Array_attr is the position of that
     * attribute within its array, used to read typed attribute values by index.
     */
    public static final class Styleable {
        /**
         * AdsAttrs_adUnitId = 2 selects the third entry of AdsAttrs; for AdsAttrs and SignInButton
         * the index constants follow declaration order.
         */
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        /**
         * Declared without an initializer and assigned in the static block below, which Java
         * requires to run before the class finishes initializing.
         */
        public static final int[] AdsAttrs;
        /**
         * Here the indices run opposite to declaration order: imageAspectRatioAdjust is 0,
         * imageAspectRatio is 1 and circleCrop is 2, so
         * LoadingImageView[LoadingImageView_circleCrop] is the last entry.
         */
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] LoadingImageView;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton;
        
        static {
            // The array fields are final only as references; their contents are set here, and each
            // array holds exactly three entries, matching indices 0 to 2 above.
            AdsAttrs = new int[]{2130772115, 2130772116, 2130772117};
            LoadingImageView = new int[]{2130772345, 2130772346, 2130772347};
            SignInButton = new int[]{2130772428, 2130772429, 2130772430};
        }
    }

    /**
     * String resource ids; as static final int constants they are inlined at compile time into any
     * class that reads them, so a changed value reaches callers only after they are recompiled.
     */
    public static final class StringRes {
        public static final int accept = 2131296275;
        public static final int common_google_play_services_enable_button = 2131296354;
        public static final int common_google_play_services_enable_text = 2131296355;
        public static final int common_google_play_services_enable_title = 2131296356;
        public static final int common_google_play_services_install_button = 2131296357;
        public static final int common_google_play_services_install_text = 2131296358;
        public static final int common_google_play_services_install_title = 2131296359;
        public static final int common_google_play_services_notification_ticker = 2131296360;
        public static final int common_google_play_services_unknown_issue = 2131296361;
        public static final int common_google_play_services_unsupported_text = 2131296362;
        public static final int common_google_play_services_update_button = 2131296363;
        public static final int common_google_play_services_update_text = 2131296364;
        public static final int common_google_play_services_update_title = 2131296365;
        public static final int common_google_play_services_updating_text = 2131296366;
        public static final int common_google_play_services_wear_update_text = 2131296367;
        public static final int common_open_on_phone = 2131296368;
        public static final int common_signin_button_text = 2131296369;
        public static final int common_signin_button_text_long = 2131296370;
        public static final int create_calendar_message = 2131296396;
        public static final int create_calendar_title = 2131296397;
        public static final int debug_menu_ad_information = 2131296407;
        public static final int debug_menu_creative_preview = 2131296408;
        public static final int debug_menu_title = 2131296409;
        public static final int debug_menu_troubleshooting = 2131296410;
        public static final int decline = 2131296411;
        public static final int store_picture_message = 2131296777;
        public static final int store_picture_title = 2131296778;
    }

    /**
     * Drawable resource ids, inlined into callers in the same way; the sign-in button entries come
     * in dark and light sets, each with focused, normal and normal_background variants, plus
     * separate disabled entries for icon and text.
     */
    public static final class DrawableRes {
        public static final int common_full_open_on_phone = 2130837620;
        public static final int common_google_signin_btn_icon_dark = 2130837621;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837622;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837623;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837624;
        public static final int common_google_signin_btn_icon_disabled = 2130837625;
        public static final int common_google_signin_btn_icon_light = 2130837626;
        public static final int common_google_signin_btn_icon_light_focused = 2130837627;
        public static final int common_google_signin_btn_icon_light_normal = 2130837628;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837629;
        public static final int common_google_signin_btn_text_dark = 2130837630;
        public static final int common_google_signin_btn_text_dark_focused = 2130837631;
        public static final int common_google_signin_btn_text_dark_normal = 2130837632;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837633;
        public static final int common_google_signin_btn_text_disabled = 2130837634;
        public static final int common_google_signin_btn_text_light = 2130837635;
        public static final int common_google_signin_btn_text_light_focused = 2130837636;
        public static final int common_google_signin_btn_text_light_normal = 2130837637;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837638;
        /**
         * These two ids stand apart from the contiguous run used by the common_ entries above.
         */
        public static final int googleg_disabled_color_18 = 2130837666;
        public static final int googleg_standard_color_18 = 2130837667;
    }

    /**
     * Color resource ids; the plain dark, light and tint entries have values outside the run
     * shared by the _default, _disabled, _focused and _pressed variants, so neither set can be
     * derived from the other by an offset.
     */
    public static final class ColorRes {
        public static final int common_google_signin_btn_text_dark = 2131755227;
        public static final int common_google_signin_btn_text_dark_default = 2131755066;
        public static final int common_google_signin_btn_text_dark_disabled = 2131755067;
        public static final int common_google_signin_btn_text_dark_focused = 2131755068;
        public static final int common_google_signin_btn_text_dark_pressed = 2131755069;
        public static final int common_google_signin_btn_text_light = 2131755228;
        public static final int common_google_signin_btn_text_light_default = 2131755070;
        public static final int common_google_signin_btn_text_light_disabled = 2131755071;
        public static final int common_google_signin_btn_text_light_focused = 2131755072;
        public static final int common_google_signin_btn_text_light_pressed = 2131755073;
        public static final int common_google_signin_btn_tint = 2131755229;
    }
}
