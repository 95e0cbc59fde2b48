package com.mivitra.list_View_Adapter;

/** Told by the contact list adapters when a row is ticked (true) or unticked (false). */
public interface NumberClassListener {
    void callback(boolean status);
}
