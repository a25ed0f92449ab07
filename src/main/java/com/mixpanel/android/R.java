package com.mixpanel.android;

public final class R {
   public static final class anim {
      public static final int com_mixpanel_android_fade_in = 2130771978;
      public static final int com_mixpanel_android_fade_out = 2130771979;
   }

   public static final class animator {
      public static final int com_mixpanel_android_slide_down = 2130837504;
   }

   public static final class color {
      public static final int com_mixpanel_android_selected = 2131034150;
   }

   public static final class drawable {
      public static final int com_mixpanel_android_arrowleft = 2131165267;
      public static final int com_mixpanel_android_arrowleft_faded = 2131165268;
      public static final int com_mixpanel_android_arrowleft_insets = 2131165269;
      public static final int com_mixpanel_android_arrowleft_states = 2131165270;
      public static final int com_mixpanel_android_arrowright = 2131165271;
      public static final int com_mixpanel_android_arrowright_faded = 2131165272;
      public static final int com_mixpanel_android_arrowright_insets = 2131165273;
      public static final int com_mixpanel_android_arrowright_states = 2131165274;
      public static final int com_mixpanel_android_checkmark = 2131165275;
      public static final int com_mixpanel_android_checkmark_states = 2131165276;
      public static final int com_mixpanel_android_choice_first_states = 2131165277;
      public static final int com_mixpanel_android_choice_last_states = 2131165278;
      public static final int com_mixpanel_android_choice_middle_states = 2131165279;
      public static final int com_mixpanel_android_close = 2131165280;
      public static final int com_mixpanel_android_close_new = 2131165281;
      public static final int com_mixpanel_android_ic_bell = 2131165282;
      public static final int com_mixpanel_android_ic_clipboard_checkmark = 2131165283;
      public static final int com_mixpanel_android_ic_coin = 2131165284;
      public static final int com_mixpanel_android_ic_flag = 2131165285;
      public static final int com_mixpanel_android_ic_gear = 2131165286;
      public static final int com_mixpanel_android_ic_inbox = 2131165287;
      public static final int com_mixpanel_android_ic_megaphone = 2131165288;
      public static final int com_mixpanel_android_ic_phone = 2131165289;
      public static final int com_mixpanel_android_ic_rocket = 2131165290;
      public static final int com_mixpanel_android_ic_sale_tag = 2131165291;
      public static final int com_mixpanel_android_ic_sync = 2131165292;
      public static final int com_mixpanel_android_ic_trophy = 2131165293;
      public static final int com_mixpanel_android_ic_vip = 2131165294;
      public static final int com_mixpanel_android_ic_warning = 2131165295;
      public static final int com_mixpanel_android_logo = 2131165296;
      public static final int com_mixpanel_android_mini_inapp_rounded = 2131165297;
      public static final int com_mixpanel_android_nocolor_list = 2131165298;
      public static final int com_mixpanel_android_rounded_bottom = 2131165299;
      public static final int com_mixpanel_android_rounded_bottom_selected = 2131165300;
      public static final int com_mixpanel_android_rounded_top = 2131165301;
      public static final int com_mixpanel_android_rounded_top_selected = 2131165302;
      public static final int com_mixpanel_android_square = 2131165303;
      public static final int com_mixpanel_android_square_dropshadow = 2131165304;
      public static final int com_mixpanel_android_square_nodropshadow = 2131165305;
      public static final int com_mixpanel_android_square_selected = 2131165306;
      public static final int com_mixpanel_android_text_answer_border = 2131165307;
   }

   public static final class id {
      public static final int com_mixpanel_android_activity_survey_id = 2131230758;
      public static final int com_mixpanel_android_button_exit = 2131230759;
      public static final int com_mixpanel_android_button_exit_wrapper = 2131230760;
      public static final int com_mixpanel_android_button_next = 2131230761;
      public static final int com_mixpanel_android_button_previous = 2131230762;
      public static final int com_mixpanel_android_image_close = 2131230763;
      public static final int com_mixpanel_android_multiple_choice_answer_text = 2131230764;
      public static final int com_mixpanel_android_notification_bottom_wrapper = 2131230765;
      public static final int com_mixpanel_android_notification_button = 2131230766;
      public static final int com_mixpanel_android_notification_gradient = 2131230767;
      public static final int com_mixpanel_android_notification_image = 2131230768;
      public static final int com_mixpanel_android_notification_second_button = 2131230769;
      public static final int com_mixpanel_android_notification_subtext = 2131230770;
      public static final int com_mixpanel_android_notification_title = 2131230771;
      public static final int com_mixpanel_android_progress_text = 2131230772;
      public static final int com_mixpanel_android_question_card_holder = 2131230773;
      public static final int none = 2131230812;
   }

   public static final class layout {
      public static final int com_mixpanel_android_activity_notification_full = 2131361821;
      public static final int com_mixpanel_android_activity_notification_mini = 2131361822;
      public static final int com_mixpanel_android_activity_survey = 2131361823;
      public static final int com_mixpanel_android_first_choice_answer = 2131361824;
      public static final int com_mixpanel_android_last_choice_answer = 2131361825;
      public static final int com_mixpanel_android_middle_choice_answer = 2131361826;
      public static final int com_mixpanel_android_question_card = 2131361827;
   }

   public static final class string {
      public static final int com_mixpanel_android_close = 2131558441;
      public static final int com_mixpanel_android_done = 2131558442;
      public static final int com_mixpanel_android_exit = 2131558443;
      public static final int com_mixpanel_android_logo = 2131558444;
      public static final int com_mixpanel_android_next = 2131558445;
      public static final int com_mixpanel_android_no_thanks = 2131558446;
      public static final int com_mixpanel_android_notification_image = 2131558447;
      public static final int com_mixpanel_android_previous = 2131558448;
      public static final int com_mixpanel_android_sure = 2131558449;
      public static final int com_mixpanel_android_survey_prompt_dialog_message = 2131558450;
      public static final int com_mixpanel_android_survey_prompt_dialog_title = 2131558451;
   }

   public static final class style {
      public static final int com_mixpanel_android_SurveyActivityAnimation = 2131624307;
      public static final int com_mixpanel_android_SurveyActivityTheme = 2131624308;
   }
}
