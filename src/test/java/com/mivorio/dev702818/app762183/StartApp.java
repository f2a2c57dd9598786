/*
 * Opens every launcher activity declared in the manifest in Robolectric and prints what each
 * screen shows: its title, the now-playing line, the visible list rows and the visible control
 * buttons. The screen size is fixed by the config qualifiers, and host.settle() runs after each
 * activity's setup, before its views are read.
 */
package com.mivorio.dev702818.app762183;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app: opens each launcher page of the manifest in Robolectric, as the host would, and
 * prints what its screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Restricting the launcher query to the app's own package keeps other apps' activities out
        // of the list.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo page : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> type;
            try {
                // A listed activity whose class cannot be loaded is reported and skipped, so the
                // others are still shown.
                type = Class.forName(page.activityInfo.name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("== " + page.activityInfo.name + ": not built yet");
                continue;
            }
            // setup() takes the activity through create, start and resume, so its views exist
            // before they are read.
            Activity activity = Robolectric.buildActivity(type).setup().get();
            host.settle();
            show(activity);
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getTitle());
        System.out.println("   now playing: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out as children are printed, and the activated row
        // is marked with "> ".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("   " + (row.isActivated() ? "> " : "  ") + text(row, R.id.row_title)
                    + " - " + text(row, R.id.row_description));
        }
        StringBuilder controls = new StringBuilder("   controls:");
        collectButtons((ViewGroup) activity.findViewById(R.id.music_controls), controls);
        System.out.println(controls);
    }

    /**
     * Walks the group depth-first and appends the content description of each visible ImageButton;
     * groups are entered whatever their own visibility, but hidden buttons are skipped.
     */
    private static void collectButtons(ViewGroup group, StringBuilder out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageButton && child.getVisibility() == View.VISIBLE) {
                out.append(" [").append(child.getContentDescription()).append(']');
            } else if (child instanceof ViewGroup) {
                collectButtons((ViewGroup) child, out);
            }
        }
    }

    /**
     * Returns an empty string when the id is not found or the view is not a TextView, so the
     * printout never fails on a missing field.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
