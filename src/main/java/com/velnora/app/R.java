package com.velnora.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 2131099708;
        public static int colorPrimaryDark = 2131099709;
        public static int iconBackground = 2131099781;
        public static int splashscreen_background = 2131100273;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_award_star /* com.velnora.app:drawable/assets_award_star */ = 2131230819;
        public static int assets_default_avatar /* com.velnora.app:drawable/assets_default_avatar */ = 2131230820;
        public static int assets_delay_circle /* com.velnora.app:drawable/assets_delay_circle */ = 2131230821;
        public static int assets_dl_easy /* com.velnora.app:drawable/assets_dl_easy */ = 2131230822;
        public static int assets_dl_hard /* com.velnora.app:drawable/assets_dl_hard */ = 2131230823;
        public static int assets_dl_medium /* com.velnora.app:drawable/assets_dl_medium */ = 2131230824;
        public static int assets_icon /* com.velnora.app:drawable/assets_icon */ = 2131230825;
        public static int assets_images_background_background_training_success /* com.velnora.app:drawable/assets_images_background_background_training_success */ = 2131230826;
        public static int assets_images_background_background_wave_main_bottom /* com.velnora.app:drawable/assets_images_background_background_wave_main_bottom */ = 2131230827;
        public static int assets_images_background_background_wave_main_top /* com.velnora.app:drawable/assets_images_background_background_wave_main_top */ = 2131230828;
        public static int assets_images_background_background_wave_main_top_right /* com.velnora.app:drawable/assets_images_background_background_wave_main_top_right */ = 2131230829;
        public static int assets_images_background_gradient_subscription /* com.velnora.app:drawable/assets_images_background_gradient_subscription */ = 2131230830;
        public static int assets_images_background_moodoverlay /* com.velnora.app:drawable/assets_images_background_moodoverlay */ = 2131230831;
        public static int assets_images_background_overlay /* com.velnora.app:drawable/assets_images_background_overlay */ = 2131230832;
        public static int assets_marked_assistant_comment /* com.velnora.app:drawable/assets_marked_assistant_comment */ = 2131230833;
        public static int assets_personal_journey_star /* com.velnora.app:drawable/assets_personal_journey_star */ = 2131230834;
        public static int assets_quiz_offer /* com.velnora.app:drawable/assets_quiz_offer */ = 2131230835;
        public static int assets_quiz_start /* com.velnora.app:drawable/assets_quiz_start */ = 2131230836;
        public static int assets_quiz_step_3 /* com.velnora.app:drawable/assets_quiz_step_3 */ = 2131230837;
        public static int assets_quiz_step_5 /* com.velnora.app:drawable/assets_quiz_step_5 */ = 2131230838;
        public static int assets_support /* com.velnora.app:drawable/assets_support */ = 2131230839;
        public static int assets_support24 /* com.velnora.app:drawable/assets_support24 */ = 2131230840;
        public static int assets_support24_blue /* com.velnora.app:drawable/assets_support24_blue */ = 2131230841;
        public static int assets_training_circle /* com.velnora.app:drawable/assets_training_circle */ = 2131230842;
        public static int node_modules_reactnativeratings_dist_images_airbnbstar /* com.velnora.app:drawable/node_modules_reactnativeratings_dist_images_airbnbstar */ = 2131231103;
        public static int node_modules_reactnativeratings_dist_images_airbnbstarselected /* com.velnora.app:drawable/node_modules_reactnativeratings_dist_images_airbnbstarselected */ = 2131231104;
        public static int node_modules_reactnativeratings_dist_images_bell /* com.velnora.app:drawable/node_modules_reactnativeratings_dist_images_bell */ = 2131231105;
        public static int node_modules_reactnativeratings_dist_images_heart /* com.velnora.app:drawable/node_modules_reactnativeratings_dist_images_heart */ = 2131231106;
        public static int node_modules_reactnativeratings_dist_images_rocket /* com.velnora.app:drawable/node_modules_reactnativeratings_dist_images_rocket */ = 2131231107;
        public static int node_modules_reactnativeratings_dist_images_star /* com.velnora.app:drawable/node_modules_reactnativeratings_dist_images_star */ = 2131231108;
        public static int node_modules_reactnavigation_elements_src_assets_backicon /* com.velnora.app:drawable/node_modules_reactnavigation_elements_src_assets_backicon */ = 2131231109;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask /* com.velnora.app:drawable/node_modules_reactnavigation_elements_src_assets_backiconmask */ = 2131231110;
        public static int rn_edit_text_material /* com.velnora.app:drawable/rn_edit_text_material */ = 2131231125;
        public static int splashscreen /* com.velnora.app:drawable/splashscreen */ = 2131231132;
        public static int splashscreen_image /* com.velnora.app:drawable/splashscreen_image */ = 2131231133;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131427382;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
    }

    public static final class raw {
        private raw() {}

        public static int assets_fonts_poppins_poppinsbold /* com.velnora.app:raw/assets_fonts_poppins_poppinsbold */ = 2131820544;
        public static int assets_fonts_poppins_poppinsitalic /* com.velnora.app:raw/assets_fonts_poppins_poppinsitalic */ = 2131820545;
        public static int assets_fonts_poppins_poppinslight /* com.velnora.app:raw/assets_fonts_poppins_poppinslight */ = 2131820546;
        public static int assets_fonts_poppins_poppinsmedium /* com.velnora.app:raw/assets_fonts_poppins_poppinsmedium */ = 2131820547;
        public static int assets_fonts_poppins_poppinsregular /* com.velnora.app:raw/assets_fonts_poppins_poppinsregular */ = 2131820548;
        public static int assets_fonts_poppins_poppinssemibold /* com.velnora.app:raw/assets_fonts_poppins_poppinssemibold */ = 2131820549;
        public static int assets_images_background_backgroundvideo /* com.velnora.app:raw/assets_images_background_backgroundvideo */ = 2131820550;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign */ = 2131820555;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo */ = 2131820556;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons */ = 2131820557;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather */ = 2131820558;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome */ = 2131820559;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands */ = 2131820560;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular */ = 2131820561;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid */ = 2131820562;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands */ = 2131820563;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular */ = 2131820564;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid */ = 2131820565;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto */ = 2131820566;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation */ = 2131820567;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons */ = 2131820568;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons */ = 2131820569;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons */ = 2131820570;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons */ = 2131820571;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons */ = 2131820572;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial /* com.velnora.app:raw/node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial */ = 2131820573;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886111;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886155;
        public static int expo_runtime_version = 2131886257;
        public static int expo_splash_screen_resize_mode = 2131886258;
        public static int expo_splash_screen_status_bar_translucent = 2131886259;
        public static int expo_system_ui_user_interface_style = 2131886260;
        public static int gcm_defaultSenderId = 2131886279;
        public static int google_api_key = 2131886283;
        public static int google_app_id = 2131886284;
        public static int google_crash_reporting_api_key = 2131886285;
        public static int google_storage_bucket = 2131886286;
        public static int project_id = 2131886389;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131951626;
        public static int ResetEditText = 2131951961;
        public static int Theme_App_SplashScreen = 2131952175;
    }
}
