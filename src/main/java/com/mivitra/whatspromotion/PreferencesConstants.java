/*
 * Constants naming one SharedPreferences file, the keys used inside it, and a few folder paths.
 * APP_MAIN_PREF names the file, SessionManager holds the keys for session, profile, plan,
 * permission, app-update and settings values, and FileManager builds its paths from one root
 * folder. The key strings are what is actually stored, so changing one orphans any value already
 * saved under the old string.
 */
package com.mivitra.whatspromotion;

import android.provider.BaseColumns;

/**
 * Extending BaseColumns also gives every implementer the _ID and _COUNT column constants.
 */
public interface PreferencesConstants extends BaseColumns {

    /**
     * Passed to getSharedPreferences; a different value opens a separate, empty preferences file.
     */
    public static final String APP_MAIN_PREF = "TuitionClassManagementSystem";

    class SessionManager {
        /**
         * Under the key "user_id", PlansActivity stores the server record's "id" field.
         */
        public static final String AUTH_SALT = "user_id";
        public static final String ACCOUNT_SESSION = "account_session";
        public static final String USER_NAME = "user_name";
        public static final String USER_CODE = "user_code";
        public static final String USER_LOGIN_COUNTER = "user_login_counter";
        public static final String USER_BUSINESS_NAME = "user_business_name";
        public static final String USER_BUSINESS_CATEGORY = "business_category";
        public static final String COUNTRY_CALLING_CODE = "country_calling_code";
        public static final String USER_MOBILE = "user_mobile";
        /**
         * Distinct from COUNTRY_CALLING_CODE; PlansActivity stores the server's "country_code"
         * field under COUNTRY_CALLING_CODE, not here.
         */
        public static final String COUNTRY_CODE = "country_code";
        /**
         * The stored key string is "use_mail"; emails already saved stay readable only while this
         * value is unchanged.
         */
        public static final String USER_EMAIL = "use_mail";
        public static final String USER_BUSINESS_ADDRESS = "user_business_address";
        public static final String USER_PLAN_NAME = "user_plan_name";
        public static final String USER_PLAN_END_DATE = "user_plan_end_date";
        public static final String USER_PLAN_ID = "user_plan_id";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String STATUS = "user_status";
        public static final String TEAM_ID = "team_id";
        /**
         * These permission keys double as field names inside the server's permissions object,
         * because PlansActivity reads each field with the same constant it stores it under.
         */
        public static final String WHATSAPP_ENABLED = "whatsapp_enable";
        public static final String WHATSAPP_PROFILE= "whatsapp_profile";
        public static final String WHATSAPP_AUTORESPONDER= "whatsapp_autoresponder";
        public static final String WHATSAPP_CHATBOT= "whatsapp_chatbot";
        public static final String WHATSAPP_EXPORT_PARTICIPANTS= "whatsapp_export_participants";
        public static final String WHATSAPP_AUTORESPONDER_MEDIA= "whatsapp_autoresponder_media";
        public static final String WHATSAPP_AUTORESPONDER_DELAY= "whatsapp_autoresponder_delay";
        public static final String WHATSAPP_BULK_MEDIA= "whatsapp_bulk_media";
        public static final String WHATSAPP_BULK_MAX_CONTACTS_GROUP= "whatsapp_bulk_max_contact_group";
        public static final String WHATSAPP_BULK_MAX_PHONE_NUMBERS= "whatsapp_bulk_max_phone_numbers";
        public static final String WHATSAPP_BUTTON_STATUS= "whatsapp_button_status";
        public static final String WHATSAPP_LIST_MESSAGE_STATUS= "whatsapp_list_message_status";
        public static final String WHATSAPP_MESSAGE_PER_DAY= "whatsapp_message_per_day";
        public static final String CAPTION_ENABLE= "caption_enable";

        public static final String ACCOUNT_MANAGER_ENABLE= "account_manager_enable";
        public static final String AM_WHATSAPP_PROFILES= "am_whatsapp_profiles";
        /**
         * Its key string "number_accounts" has no "whatsapp_" prefix, and the server permission
         * field must use that same string.
         */
        public static final String WHATSAPP_NUMBER_ACCOUNTS= "number_accounts";
        
        public static final String VERSION_CODE = "version_code";
        public static final String VERSION_NAME = "version_name";
        public static final String UPDATES_TEXT = "updates_text";
        public static final String APP_LINK = "app_link";
        public static final String VIDEO_LINK = "video_link";
        public static final String WHATSAPP_BULK = "whatsapp_bulk";
        /**
         * PlansActivity reads this for the help chat and falls back to a placeholder number when
         * it is absent.
         */
        public static final String SUPPORT_NUMBER = "support_number";
        public static final String FORCE_UPDATE = "force_update";

        public static final String FCM_REG_ID = "my_fcm_reg_id";

        public static final String DATE_FORMAT = "date_format";
        /**
         * A SimpleDateFormat-style pattern giving a four-digit year, then two-digit month and day,
         * separated by hyphens.
         */
        public static final String DATE_FORMAT_DEFAULT = "yyyy-MM-dd";
    }



    /**
     * Paths are built by concatenation from MAIN_DIR, so PROFILE_PIC is "/PuchtachBook/Profile
     * Pics" and REPORTS is "/PuchtachBook/Reports". Changing MAIN_DIR moves both subfolders.
     */
    class FileManager {
        public static final String MAIN_DIR = "/PuchtachBook";
        public static final String PROFILE_PIC = MAIN_DIR + "/Profile Pics";
        public static final String REPORTS = MAIN_DIR + "/Reports";
    }
}
