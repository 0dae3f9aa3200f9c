package com.gallalio.android.BlueSPP;

import android.view.ContextMenu;
import android.view.View;

/**
 * Offers copy, send again and share for a message of the list; onContextItemSelected of the
 * activity carries them out.
 */
class MessageListContextMenu implements View.OnCreateContextMenuListener {
    private final BlueSPPActivity activity;

    MessageListContextMenu(BlueSPPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        activity.getMenuInflater().inflate(R.menu.chat_context, menu);
    }
}
