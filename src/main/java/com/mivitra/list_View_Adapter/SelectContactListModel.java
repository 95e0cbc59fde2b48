/*
 * Holds one call entry's number, date-time, duration and call type as strings.
 * SelectContactListViewAdapter shows and searches the number, date-time and type, but it never
 * reads the duration.
 */
package com.mivitra.list_View_Adapter;

public class SelectContactListModel
{
    public String contact_number;
    public String date_time;
    public String call_duration;
    public String call_type;
    public SelectContactListModel(String contact_number, String date_time, String call_duration, String call_type)
    {
        this.contact_number = contact_number;
        this.date_time = date_time;
        this.call_duration = call_duration;
        this.call_type = call_type;
    }

    public String getContactNumber()
    {
        return contact_number;
    }

    public String getDateTime()
    {
        return date_time;
    }

    public String getCallDuration()
    {
        return call_duration;
    }

    public String getCallType()
    {
        return call_type;
    }
}
