package android.support.transition;

public final class R {

    public static final class attr {
        public static final int font = 2130968754;
        public static final int fontProviderAuthority = 2130968756;
        public static final int fontProviderCerts = 2130968757;
        public static final int fontProviderFetchStrategy = 2130968758;
        public static final int fontProviderFetchTimeout = 2130968759;
        public static final int fontProviderPackage = 2130968760;
        public static final int fontProviderQuery = 2130968761;
        public static final int fontStyle = 2130968762;
        public static final int fontWeight = 2130968763;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099812;
        public static final int notification_icon_bg_color = 2131099813;
        public static final int notification_material_background_media_default_color = 2131099814;
        public static final int primary_text_default_material_dark = 2131099819;
        public static final int ripple_material_light = 2131099824;
        public static final int secondary_text_default_material_dark = 2131099825;
        public static final int secondary_text_default_material_light = 2131099826;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165370;
        public static final int compat_button_inset_vertical_material = 2131165371;
        public static final int compat_button_padding_horizontal_material = 2131165372;
        public static final int compat_button_padding_vertical_material = 2131165373;
        public static final int compat_control_corner_material = 2131165374;
        public static final int notification_action_icon_size = 2131165514;
        public static final int notification_action_text_size = 2131165515;
        public static final int notification_big_circle_margin = 2131165516;
        public static final int notification_content_margin_start = 2131165517;
        public static final int notification_large_icon_height = 2131165518;
        public static final int notification_large_icon_width = 2131165519;
        public static final int notification_main_column_padding_top = 2131165520;
        public static final int notification_media_narrow_margin = 2131165521;
        public static final int notification_right_icon_size = 2131165522;
        public static final int notification_right_side_padding_top = 2131165523;
        public static final int notification_small_icon_background_padding = 2131165524;
        public static final int notification_small_icon_size_as_large = 2131165525;
        public static final int notification_subtext_size = 2131165526;
        public static final int notification_top_pad = 2131165527;
        public static final int notification_top_pad_large_text = 2131165528;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131230882;
        public static final int notification_bg = 2131230883;
        public static final int notification_bg_low = 2131230884;
        public static final int notification_bg_low_normal = 2131230885;
        public static final int notification_bg_low_pressed = 2131230886;
        public static final int notification_bg_normal = 2131230887;
        public static final int notification_bg_normal_pressed = 2131230888;
        public static final int notification_icon_background = 2131230889;
        public static final int notification_template_icon_bg = 2131230890;
        public static final int notification_template_icon_low_bg = 2131230891;
        public static final int notification_tile_bg = 2131230892;
        public static final int notify_panel_notification_icon_bg = 2131230893;
    }

    public static final class id {
        public static final int action0 = 2131296289;
        public static final int action_container = 2131296297;
        public static final int action_divider = 2131296299;
        public static final int action_image = 2131296300;
        public static final int action_text = 2131296306;
        public static final int actions = 2131296307;
        public static final int async = 2131296368;
        public static final int blocking = 2131296373;
        public static final int cancel_action = 2131296380;
        public static final int chronometer = 2131296385;
        public static final int end_padder = 2131296411;
        public static final int forever = 2131296438;
        public static final int ghost_view = 2131296439;
        public static final int icon = 2131296455;
        public static final int icon_group = 2131296457;
        public static final int info = 2131296461;
        public static final int italic = 2131296462;
        public static final int line1 = 2131296466;
        public static final int line3 = 2131296467;
        public static final int media_actions = 2131296481;
        public static final int normal = 2131296500;
        public static final int notification_background = 2131296501;
        public static final int notification_main_column = 2131296502;
        public static final int notification_main_column_container = 2131296503;
        public static final int parent_matrix = 2131296506;
        public static final int right_icon = 2131296512;
        public static final int right_side = 2131296513;
        public static final int save_image_matrix = 2131296514;
        public static final int save_non_transition_alpha = 2131296515;
        public static final int save_scale_type = 2131296516;
        public static final int status_bar_latest_event_content = 2131296572;
        public static final int text = 2131296579;
        public static final int text2 = 2131296580;
        public static final int time = 2131296586;
        public static final int title = 2131296587;
        public static final int transition_current_scene = 2131296593;
        public static final int transition_layout_save = 2131296594;
        public static final int transition_position = 2131296595;
        public static final int transition_scene_layoutid_cache = 2131296596;
        public static final int transition_transform = 2131296597;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131361801;
        public static final int status_bar_notification_info_maxnum = 2131361820;
    }

    public static final class layout {
        public static final int notification_action = 2131427410;
        public static final int notification_action_tombstone = 2131427411;
        public static final int notification_media_action = 2131427412;
        public static final int notification_media_cancel_action = 2131427413;
        public static final int notification_template_big_media = 2131427414;
        public static final int notification_template_big_media_custom = 2131427415;
        public static final int notification_template_big_media_narrow = 2131427416;
        public static final int notification_template_big_media_narrow_custom = 2131427417;
        public static final int notification_template_custom_big = 2131427418;
        public static final int notification_template_icon_group = 2131427419;
        public static final int notification_template_lines_media = 2131427420;
        public static final int notification_template_media = 2131427421;
        public static final int notification_template_media_custom = 2131427422;
        public static final int notification_template_part_chronometer = 2131427423;
        public static final int notification_template_part_time = 2131427424;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131689878;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755300;
        public static final int TextAppearance_Compat_Notification_Info = 2131755301;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131755302;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755303;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131755304;
        public static final int TextAppearance_Compat_Notification_Media = 2131755305;
        public static final int TextAppearance_Compat_Notification_Time = 2131755306;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131755307;
        public static final int TextAppearance_Compat_Notification_Title = 2131755308;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131755309;
        public static final int Widget_Compat_NotificationActionContainer = 2131755427;
        public static final int Widget_Compat_NotificationActionText = 2131755428;
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761};
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderCerts = 0x00000001;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static final int FontFamily_fontProviderPackage = 0x00000004;
        public static final int FontFamily_fontProviderQuery = 0x00000005;
        public static final int[] FontFamilyFont = {2130968754, 2130968762, 2130968763};
        public static final int FontFamilyFont_font = 0x00000000;
        public static final int FontFamilyFont_fontStyle = 0x00000001;
        public static final int FontFamilyFont_fontWeight = 0x00000002;
    }
}
