/*
 * Holds one contact's id, name and number as strings, plus a selection flag that
 * ContactsListViewAdapter flips through setContactStatus when the contact's checkbox is clicked.
 */
package com.mivitra.list_View_Adapter;

public class ContactsListModel {

    public String contacts_id;
    public String contacts_name;
    public String contacts_number;
    public Boolean contacts_status;

    public ContactsListModel(String id, String name, String number, Boolean status) {

        this.contacts_id = id;
        this.contacts_name = name;
        this.contacts_number = number;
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

    /**
     * Unboxes the stored Boolean, so a contact built with a null status throws
     * NullPointerException here.
     */
    public boolean getContactStatus() {
        return contacts_status;
    }

    public void setContactStatus(boolean status) {
        this.contacts_status = status;
    }
}
