package com.gallalio.android.BlueSPP;

import android.view.ContextMenu;
import android.view.View;

/**
 * Offers copy and share for the whole received text.
 */
class ChatContextMenu implements View.OnCreateContextMenuListener {
    private final BlueSPPActivity activity;

    ChatContextMenu(BlueSPPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        activity.getMenuInflater().inflate(R.menu.chat_context, menu);
        menu.removeItem(R.id.menu_send_chat_msg);
    }
}
