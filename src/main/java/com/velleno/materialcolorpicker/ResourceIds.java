package com.velleno.materialcolorpicker;

/**
 * These values are compile-time constants, so javac copies them into every class that uses them.
 * Changing one takes effect only after those classes are recompiled.
 */
public final class ResourceIds {

    public final static class LayoutIds {
        /**
         * onCreateView inflates this layout and casts its root to LinearLayout, so the layout must
         * keep a LinearLayout at the root.
         */
        public static final int color_palette = 0x7f040023;
        public static final int color_preference = 0x7f040024;
        public static final int abc_action_bar_title_item = 0x7f040000;
        public static final int abc_action_bar_up_container = 0x7f040001;
        public static final int abc_action_bar_view_list_nav_layout = 0x7f040002;
        public static final int abc_action_menu_item_layout = 0x7f040003;
        public static final int abc_action_menu_layout = 0x7f040004;
        public static final int abc_action_mode_bar = 0x7f040005;
        public static final int abc_action_mode_close_item_material = 0x7f040006;
        public static final int abc_activity_chooser_view = 0x7f040007;
        public static final int abc_activity_chooser_view_list_item = 0x7f040008;
        public static final int abc_expanded_menu_layout = 0x7f04000c;
        public static final int abc_list_menu_item_checkbox = 0x7f04000d;
        public static final int abc_list_menu_item_icon = 0x7f04000e;
        public static final int abc_list_menu_item_layout = 0x7f04000f;
        public static final int abc_list_menu_item_radio = 0x7f040010;
        public static final int abc_popup_menu_item_layout = 0x7f040011;
        public static final int abc_screen_content_include = 0x7f040012;
        public static final int abc_screen_simple = 0x7f040013;
        public static final int abc_screen_simple_overlay_action_mode = 0x7f040014;
        public static final int abc_screen_toolbar = 0x7f040015;
        public static final int abc_search_dropdown_item_icons_2line = 0x7f040016;
        public static final int abc_search_view = 0x7f040017;
        public static final int support_simple_spinner_dropdown_item = 0x7f040075;
    }

    // field names are looked up by reflection from palette entries
    public final static class ColorIds {
        /**
         * This is the palette shown when the dialog opens, and it is passed straight to
         * showPalette rather than looked up by name.
         */
        public static final int primary_colors = 0x7f0c0017;
        /**
         * The names from here on must match the text after the bar in palette entries exactly,
         * including case.
         */
        public static final int red = 0x7f0c0019;
        public static final int pink = 0x7f0c0016;
        public static final int purple = 0x7f0c0018;
        public static final int deep_purple = 0x7f0c0007;
        public static final int indigo = 0x7f0c000c;
        public static final int blue = 0x7f0c0002;
        public static final int light_blue = 0x7f0c0010;
        public static final int cyan = 0x7f0c0005;
        public static final int teal = 0x7f0c001a;
        public static final int green = 0x7f0c000a;
        public static final int light_green = 0x7f0c0011;
        public static final int lime = 0x7f0c0012;
        public static final int yellow = 0x7f0c0029;
        public static final int amber = 0x7f0c0000;
        public static final int orange = 0x7f0c0015;
        public static final int deep_orange = 0x7f0c0006;
        public static final int brown = 0x7f0c0004;
        public static final int grey = 0x7f0c000b;
        public static final int blue_grey = 0x7f0c0003;
        public static final int black = 0x7f0c0001;
    }

    public final static class ViewIds {
        public static final int action_bar = 0x7f0e0086;
        public static final int action_bar_activity_content = 0x7f0e0000;
        public static final int action_bar_container = 0x7f0e0085;
        public static final int action_bar_root = 0x7f0e0081;
        public static final int action_bar_spinner = 0x7f0e0001;
        public static final int action_bar_subtitle = 0x7f0e0067;
        public static final int action_bar_title = 0x7f0e0066;
        public static final int action_context_bar = 0x7f0e0087;
        public static final int action_menu_divider = 0x7f0e0002;
        public static final int action_menu_presenter = 0x7f0e0003;
        public static final int action_mode_bar = 0x7f0e0083;
        public static final int action_mode_bar_stub = 0x7f0e0082;
        public static final int action_mode_close_button = 0x7f0e0068;
        public static final int activity_chooser_view_content = 0x7f0e0069;
        public static final int always = 0x7f0e005e;
        public static final int beginning = 0x7f0e005c;
        public static final int checkbox = 0x7f0e007e;
        public static final int collapseActionView = 0x7f0e005f;
        public static final int color_view = 0x7f0e00a2;
        public static final int decor_content_parent = 0x7f0e0084;
        public static final int default_activity_button = 0x7f0e006c;
        public static final int disableHome = 0x7f0e0039;
        public static final int edit_query = 0x7f0e0088;
        public static final int end = 0x7f0e004a;
        public static final int expand_activities_button = 0x7f0e006a;
        public static final int expanded_menu = 0x7f0e007d;
        public static final int home = 0x7f0e0004;
        public static final int homeAsUp = 0x7f0e003a;
        public static final int icon = 0x7f0e006e;
        public static final int ifRoom = 0x7f0e0060;
        public static final int image = 0x7f0e006b;
        public static final int listMode = 0x7f0e0036;
        public static final int list_item = 0x7f0e006d;
        public static final int middle = 0x7f0e005d;
        public static final int never = 0x7f0e0061;
        public static final int none = 0x7f0e0035;
        public static final int normal = 0x7f0e0037;
        public static final int progress_circular = 0x7f0e0028;
        public static final int progress_horizontal = 0x7f0e0029;
        public static final int radio = 0x7f0e0080;
        public static final int search_badge = 0x7f0e008a;
        public static final int search_bar = 0x7f0e0089;
        public static final int search_button = 0x7f0e008b;
        public static final int search_close_btn = 0x7f0e0090;
        public static final int search_edit_frame = 0x7f0e008c;
        public static final int search_go_btn = 0x7f0e0092;
        public static final int search_mag_icon = 0x7f0e008d;
        public static final int search_plate = 0x7f0e008e;
        public static final int search_src_text = 0x7f0e008f;
        public static final int search_voice_btn = 0x7f0e0093;
        public static final int shortcut = 0x7f0e007f;
        public static final int showCustom = 0x7f0e003b;
        public static final int showHome = 0x7f0e003c;
        public static final int showTitle = 0x7f0e003d;
        public static final int split_action_bar = 0x7f0e002a;
        public static final int submit_area = 0x7f0e0091;
        public static final int tabMode = 0x7f0e0038;
        public static final int title = 0x7f0e006f;
        public static final int up = 0x7f0e002b;
        public static final int useLogo = 0x7f0e003e;
        public static final int withText = 0x7f0e0062;
        public static final int wrap_content = 0x7f0e0065;
    }
}
