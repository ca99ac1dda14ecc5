/*
 * Holds Android resource identifiers as int constants, grouped by kind into nested classes for
 * view ids, drawables, colors, dimensions and styleable attributes. Constants assigned inline are
 * compile-time constants, which callers copy into their own compiled code. Those assigned in
 * static blocks are read from the field at run time, cannot serve as switch case labels, and make
 * their nested class initialize on first access. In Styleables the int[] arrays list attribute
 * ids, and the plain int fields are positions within those arrays.
 */
package unnamed;

public final class ResourceIds
{
    /**
     * Ids mixes both forms: fab_expand_menu_button and fab_label are set in the static block
     * below, the rest inline.
     */
    public static final class Ids
    {
        public static final int down = 2131820629;
        public static final int fab_expand_menu_button;
        public static final int fab_label;
        public static final int fade = 2131820630;
        public static final int item_touch_helper_previous_elevation = 2131820565;
        public static final int left = 2131820585;
        public static final int mini = 2131820628;
        public static final int none = 2131820602;
        public static final int normal = 2131820598;
        public static final int right = 2131820586;
        public static final int scale = 2131820631;
        public static final int translationX = 2131820632;
        public static final int translationY = 2131820633;
        public static final int up = 2131820574;

        /**
         * Both fields are blank finals, so each must be assigned exactly once here or the class
         * does not compile.
         */
        static
        {
            fab_expand_menu_button = 2131820562;
            fab_label = 2131820563;
        }
    }

    public static final class Drawables
    {
        public static final int fab_bg_mini;
        public static final int fab_bg_normal;

        static
        {
            fab_bg_mini = 2130837661;
            fab_bg_normal = 2130837662;
        }
    }

    public static final class Colors
    {
        public static final int default_disabled;
        public static final int default_normal;
        public static final int default_pressed;

        static
        {
            default_disabled = 2131755008;
            default_normal = 2131755009;
            default_pressed = 2131755010;
        }
    }

    /**
     * Only the three item_touch_helper dimensions are inline constants; every fab_ dimension is
     * assigned in the static block.
     */
    public static final class Dimens
    {
        public static final int fab_actions_spacing;
        public static final int fab_icon_size;
        public static final int fab_icon_size_mini;
        public static final int fab_labels_margin;
        public static final int fab_plus_icon_size;
        public static final int fab_plus_icon_size_mini;
        public static final int fab_plus_icon_stroke;
        public static final int fab_scroll_threshold;
        public static final int fab_shadow_offset;
        public static final int fab_shadow_radius;
        public static final int fab_size_mini;
        public static final int fab_size_normal;
        public static final int fab_stroke_width;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131493080;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131493081;
        public static final int item_touch_helper_swipe_escape_velocity = 2131493082;

        static
        {
            fab_actions_spacing = 2131493055;
            fab_icon_size = 2131493056;
            fab_icon_size_mini = 2131493057;
            fab_labels_margin = 2131493058;
            fab_plus_icon_size = 2131493060;
            fab_plus_icon_size_mini = 2131493061;
            fab_plus_icon_stroke = 2131493062;
            fab_scroll_threshold = 2131493063;
            fab_shadow_offset = 2131493064;
            fab_shadow_radius = 2131493065;
            fab_size_mini = 2131493066;
            fab_size_normal = 2131493067;
            fab_stroke_width = 2131493068;
        }
    }

    /**
     * Each plain int here is an index into the array named by its prefix, so it must stay in step
     * with that array's order. For example, FloatingActionsMenu_fab_addButtonColorPressed = 0
     * selects the first entry of FloatingActionsMenu, and reordering that array would silently
     * redirect it.
     */
    public static final class Styleables
    {
        /**
         * AddFloatingActionButton has one entry, so index 0 is the only valid position for it.
         */
        public static final int AddFloatingActionButton_fab_plusIconColor = 0;
        public static final int FloatingActionButton_fab_buttonLabelStyle;
        public static final int FloatingActionButton_fab_colorDisabled;
        public static final int FloatingActionButton_fab_colorNormal;
        public static final int FloatingActionButton_fab_colorPressed;
        public static final int FloatingActionButton_fab_icon;
        public static final int FloatingActionButton_fab_size;
        public static final int FloatingActionButton_fab_stroke_visible;
        public static final int FloatingActionButton_fab_title;
        public static final int FloatingActionsMenu_fab_addButtonColorNormal;
        public static final int FloatingActionsMenu_fab_addButtonColorPressed;
        /**
         * This index is inline while the other FloatingActionsMenu indices are set in the static
         * block; together the eleven cover 0 through 10, one per array entry.
         */
        public static final int FloatingActionsMenu_fab_addButtonPlusIconColor = 3;
        public static final int FloatingActionsMenu_fab_addButtonSize;
        public static final int FloatingActionsMenu_fab_addButtonStrokeVisible;
        public static final int FloatingActionsMenu_fab_animationScroll;
        public static final int FloatingActionsMenu_fab_expandDirection;
        public static final int FloatingActionsMenu_fab_labelStyle;
        public static final int FloatingActionsMenu_fab_labelsPosition;
        public static final int FloatingActionsMenu_fab_menuIcon;
        public static final int FloatingActionsMenu_fab_menuIcon_mini;
        /**
         * The RecyclerView indices are all inline and run 0 to 5, matching its six-entry array.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int[] AddFloatingActionButton;
        public static final int[] FloatingActionButton;
        public static final int[] FloatingActionsMenu;
        public static final int[] RecyclerView;

        static
        {
            // The FloatingActionButton indices use only positions 6 to 13 of its sixteen-entry
            // array. For example, fab_buttonLabelStyle = 13 reads the fourteenth entry, and
            // positions 0 to 5, 14 and 15 have no named index here.
            FloatingActionButton_fab_buttonLabelStyle = 13;
            FloatingActionButton_fab_colorDisabled = 7;
            FloatingActionButton_fab_colorNormal = 8;
            FloatingActionButton_fab_colorPressed = 6;
            FloatingActionButton_fab_icon = 9;
            FloatingActionButton_fab_size = 10;
            FloatingActionButton_fab_stroke_visible = 12;
            FloatingActionButton_fab_title = 11;

            FloatingActionsMenu_fab_addButtonColorNormal = 1;
            FloatingActionsMenu_fab_addButtonColorPressed = 0;
            FloatingActionsMenu_fab_addButtonSize = 2;
            FloatingActionsMenu_fab_addButtonStrokeVisible = 4;
            FloatingActionsMenu_fab_animationScroll = 10;
            FloatingActionsMenu_fab_expandDirection = 9;
            FloatingActionsMenu_fab_labelStyle = 5;
            FloatingActionsMenu_fab_labelsPosition = 6;
            FloatingActionsMenu_fab_menuIcon = 7;
            FloatingActionsMenu_fab_menuIcon_mini = 8;

            // Each array is created once, when Styleables initializes, and every read of the field
            // returns that same array object.
            AddFloatingActionButton = new int[]{2130772114};
            FloatingActionButton = new int[]{2130772109, 2130772315, 2130772316, 2130772317, 2130772318, 2130772319,
                    2130772320, 2130772321, 2130772322, 2130772323, 2130772324, 2130772325, 2130772326, 2130772327,
                    2130772503, 2130772504};
            FloatingActionsMenu = new int[]{2130772329, 2130772330, 2130772331, 2130772332, 2130772333, 2130772334,
                    2130772335, 2130772336, 2130772337, 2130772338, 2130772339};
            // Positions 0 and 1 of this array correspond to the two android_ prefixed RecyclerView
            // indices above, and positions 2 to 5 to the rest.
            RecyclerView = new int[]{16842948, 16842993, 2130772405, 2130772406, 2130772407, 2130772408};
        }
    }
}
