package com.mivitra.list_View_Adapter;

/**
 * A group row for GroupListViewAdapter: id, name and contact count. It has the same fields and
 * getters as a template row, so it is a TemplateListModel under the name the group list uses.
 */
public class GroupListModel extends TemplateListModel {
    public GroupListModel(String group_id, String group_name, String group_contacts) {
        super(group_id, group_name, group_contacts);
    }
}
