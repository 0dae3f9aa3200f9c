package com.gallalio.android.BlueSPP;

import android.view.ContextMenu;
import android.view.View;

/**
 * Offers copy and share for the whole received text; sending again is only for a message.
 */
class ChatContextMenu extends MessageListContextMenu {
    ChatContextMenu(BlueSPPActivity activity) {
        super(activity);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.removeItem(R.id.menu_send_chat_msg);
    }
}
