/*
 * Holds hard-coded integer ids as public constants, for views in Id and layouts in Layout. The
 * values are literals, so nothing here ties them to any generated resource class: if resources are
 * rebuilt with different ids, these constants keep their old values. Most fields are compile-time
 * constants, and the few assigned in static blocks are not.
 */
package com.dorbevex.android;

/**
 * Resource ids used by the sdk.
 */
public final class ResourceIds {

    /**
     * View ids.
     */
    public static final class Id {

        /**
         * These fields are initialized with literals, so they are compile-time constants. The
         * compiler copies each value into any class that uses it, so changing a value here needs
         * those classes recompiled too.
         */
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int async = 2131230752;
        public static final int blocking = 2131230756;
        public static final int chronometer = 2131230769;
        public static final int forever = 2131230806;
        public static final int icon = 2131230814;
        public static final int icon_group = 2131230815;
        public static final int info = 2131230820;
        public static final int italic = 2131230822;
        public static final int line1 = 2131230829;
        public static final int line3 = 2131230830;
        public static final int end_padder = 2131230794;
        public static final int notification_background = 2131230845;
        public static final int notification_main_column = 2131230846;
        public static final int notification_main_column_container = 2131230847;
        public static final int right_icon = 2131230861;
        public static final int right_side = 2131230862;
        public static final int none = 2131230843;
        public static final int time = 2131230919;
        public static final int title = 2131230920;
        public static final int action0 = 2131230726;

        public static final int adjust_height = 2131230747;
        public static final int adjust_width = 2131230748;
        public static final int auto = 2131230753;
        public static final int bottom = 2131230757;
        public static final int cancel_action = 2131230763;
        public static final int dark = 2131230780;
        public static final int end = 2131230793;
        public static final int icon_only = 2131230816;
        public static final int left = 2131230827;
        public static final int light = 2131230828;
        public static final int normal = 2131230844;
        public static final int start = 2131230901;
        public static final int status_bar_latest_event_content = 2131230902;
        public static final int tag_transition_group = 2131230907;
        public static final int tag_unhandled_key_event_manager = 2131230908;
        public static final int tag_unhandled_key_listeners = 2131230909;
        public static final int text = 2131230910;
        public static final int text2 = 2131230911;
        public static final int top = 2131230923;
        public static final int wide = 2131230938;
        public static final int standard = 2131230900;
        public static final int action_divider = 2131230736;
        public static final int action_container = 2131230734;
        public static final int media_actions = 2131230834;

        /**
         * Declared blank and assigned in the static block below, so unlike the literal fields
         * above these are not constant variables. Users read them at run time once ResourceIds.Id
         * is initialized, and they cannot serve as switch case labels.
         */
        public static final int layout_button_containter;
        public static final int button;
        public static final int button1;
        public static final int button2;
        public static final int button3;
        public static final int content_view;

        static {
            // Each blank final must be assigned exactly once in this block, or compilation fails.
            button = 2131230758;
            button1 = 2131230759;
            button2 = 2131230760;
            button3 = 2131230761;
            content_view = 2131230776;
            layout_button_containter = 2131230826;
        }

    }

    /**
     * Layout ids.
     */
    public static final class Layout {

        /**
         * Literal layout ids, copied into users at compile time like the literal fields in Id.
         */
        public static final int notification_action = 2131427374;
        public static final int notification_action_tombstone = 2131427375;
        public static final int notification_media_action = 2131427376;
        public static final int notification_media_cancel_action = 2131427377;
        public static final int notification_template_big_media = 2131427378;
        public static final int notification_template_big_media_custom = 2131427379;
        public static final int notification_template_big_media_narrow = 2131427380;
        public static final int notification_template_big_media_narrow_custom = 2131427381;
        public static final int notification_template_custom_big = 2131427382;
        public static final int notification_template_icon_group = 2131427383;
        public static final int notification_template_lines_media = 2131427384;
        public static final int notification_template_media = 2131427385;
        public static final int notification_template_media_custom = 2131427386;
        public static final int notification_template_part_chronometer = 2131427387;
        public static final int notification_template_part_time = 2131427388;
        /**
         * Same pattern as the blank fields in Id: assigned in the static block below, read at run
         * time, not copied into callers and not usable as a case label.
         */
        public static final int in_app_dialog;

        static {
            in_app_dialog = 2131427373;
        }
    }
}
