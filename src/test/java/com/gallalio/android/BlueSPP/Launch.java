/*
 * Resolves the app's launcher activity from the package manager instead of naming it. It starts
 * that activity from the launcher intent and prints its application, title, pager tabs and options
 * menu.
 */
package com.gallalio.android.BlueSPP;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what its screen shows. Run by
 * the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // The default adapter is switched on before the activity starts, so startup sees Bluetooth
        // as enabled.
        BluetoothAdapter.getDefaultAdapter().enable();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers the launcher intent. An empty result makes get(0)
        // throw.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // asSubclass fails at once if the resolved class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity:    " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing: the signing certificate is not the app's own)" : ""));
        // The cast assumes the launcher activity is an AppCompatActivity with a support action
        // bar.
        System.out.println("Title:       " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        ViewPager pager = activity.findViewById(R.id.pager);
        StringBuilder tabs = new StringBuilder();
        // Joins the page titles with " | ", so pages A, B and C print as "A | B | C".
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
        }
        System.out.println("Tabs:        " + tabs);
        System.out.println("Page shown:  " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // The PopupMenu is only a source of an empty Menu to fill. Create runs before prepare so
        // that the enabled states printed are those set in prepare.
        Menu menu = new PopupMenu(activity, pager).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item:   " + menu.getItem(i).getTitle()
                    + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
        }
    }
}
