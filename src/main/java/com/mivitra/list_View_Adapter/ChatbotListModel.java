/*
 * Holds one chatbot row as five strings set by the constructor and read through getters by
 * ChatbotListViewAdapter, which shows them and filters on the name.
 */
package com.mivitra.list_View_Adapter;

public class ChatbotListModel {

    public String chatbot_id;
    public String chatbot_name;
    public String chatbot_status;
    public String chatbot_keywords;
    public String chatbot_closed;

    /**
     * The argument order puts keywords before status, unlike the order the fields are declared in.
     */
    public ChatbotListModel(String id, String name, String keywords, String status, String closed) {

        this.chatbot_id = id;
        this.chatbot_name = name;
        this.chatbot_keywords = keywords;
        this.chatbot_status = status;
        this.chatbot_closed = closed;
    }

    public String getChatbotID() {
        return chatbot_id;
    }

    public String getChatbotName() {
        return chatbot_name;
    }

    public String getChatbotStatus() {
        return chatbot_status;
    }

    public String getChatbotKeywords() {
        return chatbot_keywords;
    }

    public String getChatbotClosed() {
        return chatbot_closed;
    }
}
