/*
 * Holds one lead as id, name, number and address strings, plus a Boolean selection flag that can
 * be read and changed after construction.
 */
package com.mivitra.list_View_Adapter;

public class LeadsNumbersListModel {

    public String contacts_id;
    public String contacts_name;
    public String contacts_number;
    public String contacts_address;
    public Boolean contacts_status;

    public LeadsNumbersListModel(String id, String name, String number, String address, Boolean status) {

        this.contacts_id = id;
        this.contacts_name = name;
        this.contacts_number = number;
        this.contacts_address = address;
        this.contacts_status = status;
    }

    public String getContactID() {
        return contacts_id;
    }

    public String getContactName() {
        return contacts_name;
    }

    public String getContactNumber() {
        return contacts_number;
    }

    public String getContactAdress() {
        return contacts_address;
    }

    /**
     * Unboxes the stored Boolean, so a lead created with a null status throws NullPointerException
     * here rather than returning false.
     */
    public boolean getContactStatus() {
        return contacts_status;
    }

    public void setContactStatus(boolean status) {
        this.contacts_status = status;
    }
}
