/*
 * Pairs a contact string with a sent flag. getStatus returns the flag as a Boolean, and
 * SentDetailsListViewAdapter uses it to pick the icon.
 */
package com.mivitra.list_View_Adapter;

public class SentDetailsListModel
{
    public String sent_contacts;
    public boolean sent_status;
    public SentDetailsListModel(String sent_contacts, boolean sent_status)
    {
        this.sent_status = sent_status;
        this.sent_contacts = sent_contacts;
    }

    public String getContacts()
    {
        return sent_contacts;
    }

    public Boolean getStatus()
    {
        return sent_status;
    }
}
