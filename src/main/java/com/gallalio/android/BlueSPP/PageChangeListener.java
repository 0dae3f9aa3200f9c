package com.gallalio.android.BlueSPP;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

/**
 * Hides the soft keyboard when a page without a text input, the quick buttons or the toggles, is
 * selected.
 */
class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final BlueSPPActivity activity;

    PageChangeListener(BlueSPPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        View page = activity.pages.get(position);
        if (page != activity.messagePage && page != activity.chatPage) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(page.getWindowToken(), 0);
        }
    }
}
