/*
 * Holds the app's server endpoint URLs as interface constants. Most of them are built by appending
 * a script or file name to one base address.
 */
package com.mivitra.Server_Configuration;

import android.provider.BaseColumns;

/**
 * Extending BaseColumns also gives any implementer the _ID and _COUNT constants.
 */
public interface ServerConstants extends BaseColumns {
    /** The setting promo.server.address (a system property) moves the base; unset, the given address stands. */
    String SERVER_ADDRESS = System.getProperty("promo.server.address", "https://promo-api.example/app_api_2022/");
    String SERVER_LOGO = SERVER_ADDRESS + "logo.png";
    /**
     * This is a fixed address that is not built from SERVER_ADDRESS, so setting the system
     * property leaves it unchanged.
     */
    String SERVER_MAIN = "https://promo-api.example/";
    String USERS_DATA = SERVER_ADDRESS + "users_data.php";
    String CAMPAIGNS_DATA = SERVER_ADDRESS + "manage_campaigns.php";
    String GROUP_DATA = SERVER_ADDRESS + "manage_groups.php";
    String CONTACTS_DATA = SERVER_ADDRESS + "manage_contacts.php";
    String CHATBOT_DATA = SERVER_ADDRESS + "manage_chatbot.php";
    String TEMPLATES_DATA = SERVER_ADDRESS + "manage_templates.php";
    String SESSION = SERVER_ADDRESS + "sessions.php";
    String GET_ORDER = SERVER_ADDRESS + "order_id_new.php";
    String MORE_APPS = SERVER_ADDRESS + "more_apps.php";

}
