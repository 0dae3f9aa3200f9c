/*
 * Serves the views held in the activity's pages list without creating any: instantiateItem
 * attaches the existing view and returns it as its own key, isViewFromObject matches by identity,
 * and destroyItem only detaches the view so it can be attached again later.
 */
package com.gallalio.android.BlueSPP;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Shows the activity's pages in order, titled by its tabTitles.
 */
class PagesAdapter extends PagerAdapter {
    private final BlueSPPActivity activity;

    PagesAdapter(BlueSPPActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = activity.pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.tabTitles.get(position);
    }
}
