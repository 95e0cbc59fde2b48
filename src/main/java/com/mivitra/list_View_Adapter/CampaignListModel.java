/*
 * Holds one campaign row as eight strings, set once by the constructor and read through the
 * getters by CampaignListViewAdapter, which shows every value in its row and filters on the name.
 */
package com.mivitra.list_View_Adapter;

public class CampaignListModel {

    public String campaign_id;
    public String campaign_name;
    public String campaign_groupname;
    public String campaign_date_time;
    /**
     * The adapter colors the status red only when this equals "INACTIVE" exactly, case included.
     */
    public String campaign_status;
    public String campaign_sent;
    public String campaign_pending;
    public String campaign_failed;

    /**
     * Arguments map in order to id, name, group name, date and time, status, sent, pending and
     * failed; nothing is parsed or checked, so a null is stored as given.
     */
    public CampaignListModel(String id, String campaign_name, String campaign_groupname, String date_time, String camp_status, String sent, String pending, String failed) {

        this.campaign_id = id;
        this.campaign_name = campaign_name;
        this.campaign_groupname = campaign_groupname;
        this.campaign_date_time = date_time;
        this.campaign_status = camp_status;
        this.campaign_sent = sent;
        this.campaign_pending = pending;
        this.campaign_failed = failed;
    }

    public String getCampaignID() {
        return campaign_id;
    }

    public String getCampaignName() {
        return campaign_name;
    }

    public String getCampaigngroupname() {
        return campaign_groupname;
    }
    public String getCampaigndate_time() {
        return campaign_date_time;
    }

    public String getCampaignstatus() {
        return campaign_status;
    }

    public String getCampaignSent() {
        return campaign_sent;
    }

    public String getCampaignPending() {
        return campaign_pending;
    }

    public String getCampaignFailed() {
        return campaign_failed;
    }
}
