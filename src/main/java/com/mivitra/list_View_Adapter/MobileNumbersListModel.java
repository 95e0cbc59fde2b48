/*
 * Holds one contact's id, name and number as strings, with getters that return the values given to
 * the constructor. It implements Serializable, so instances can be written with Java
 * serialization.
 */
package com.mivitra.list_View_Adapter;

import java.io.Serializable;

public class MobileNumbersListModel implements Serializable
{
    public String contacts_id;
    public String contacts_name;
    public String contacts_number;
    public MobileNumbersListModel(String contacts_id, String contacts_name, String contacts_number)
    {
        this.contacts_id = contacts_id;
        this.contacts_name = contacts_name;
        this.contacts_number = contacts_number;
    }

    public String getContactID()
    {
        return contacts_id;
    }

    public String getContactName()
    {
        return contacts_name;
    }

    public String getContactNumber()
    {
        return contacts_number;
    }

}
