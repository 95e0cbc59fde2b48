/*
 * Holds a template's id, name and contacts text as strings, read through three getters.
 * TemplateListViewAdapter searches by the name only and uses the name's first letter as the row
 * icon.
 */
package com.mivitra.list_View_Adapter;

/**
 * The constructor never sets template_status. The template list shows template_contacts in its
 * contacts field.
 */
public class TemplateListModel
{
    public String template_id;
    public String template_name;
    public String template_contacts;
    public String template_status;
    /**
     * The values are stored as given. The adapter requires a non-empty name, because it reads the
     * name's first character.
     */
    public TemplateListModel(String template_id, String template_name, String template_contacts)
    {
        this.template_id = template_id;
        this.template_name = template_name;
        this.template_contacts = template_contacts;
    }

    public String getID()
    {
        return template_id;
    }

    public String getName()
    {
        return template_name;
    }

    public String getContacts()
    {
        return template_contacts;
    }
}
