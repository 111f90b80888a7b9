/*
 * Launches MainActivity under Robolectric and operates it through its visible text. It resets the
 * static AppState, starts the activity the manifest marks as launcher, and clicks the first
 * clickable text view matching a label. It answers the file picker with a chosen file and drains
 * the main looper after each action, so the screen is current before the next assertion. Chained
 * methods return the same driver.
 */
package com.evrevio;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrevio.ui.AppState;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Drives MainActivity as a user would: legal dialog, 打开文件 with a picked file, menu, buttons. */
public final class AppDriver {
    public final MainActivity activity;

    private AppDriver(MainActivity a) { activity = a; }

    /** Starts the launcher activity with fresh app state; agree answers the legal dialog. */
    public static AppDriver start(boolean agree) { return launch().answer(agree); }

    /** Resolves the launcher intent of com.evrevio from the manifest and starts that activity. */
    public static AppDriver launch() {
        // AppState is static and outlives a single test, so each launch clears the agreement flag,
        // result, bytes and VM an earlier test left.
        AppState.hasLegalAgreed = false;
        AppState.result = null; AppState.currentBytes = null; AppState.vm = null;
        AppState.currentName = "(未打开文件)";
        // Resolving through the package manager fails the test if the manifest declares no
        // launcher activity in this package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.evrevio");
        android.content.pm.ResolveInfo ri = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(launch, 0);
        assertNotNull("launcher activity", ri);
        launch.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        // setup() runs create, start and resume, so a dialog shown at start-up can be answered
        // right away.
        return new AppDriver(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
    }

    public static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    public AppDriver answer(boolean agree) {
        // Uses the latest dialog shown, which must exist; positive agrees and negative declines.
        dialog().getButton(agree ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        return this;
    }

    /**
     * Runs every task queued on the paused main looper, so posted UI work is done before the
     * caller reads the screen.
     */
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A copy of a test resource as a file (the picker hands the app a file Uri). */
    public static File resource(String name) throws Exception {
        File f = File.createTempFile("evrevio", "-" + name);
        f.deleteOnExit();
        // Resources come from /samples/ on the test classpath; a missing one gives a null stream
        // and the copy throws.
        try (InputStream in = AppDriver.class.getResourceAsStream("/samples/" + name)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    /** 打开文件, then answers the picker with f (null: the pick is cancelled). */
    public AppDriver open(File f) {
        click("打开文件");
        // The click must have started an activity for result, or req is null.
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(req.intent, f == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                f == null ? null : new Intent().setData(Uri.fromFile(f)));
        idle();
        return this;
    }

    public AppDriver open(String resource) throws Exception { return open(resource(resource)); }

    /** Goes back to the menu with 主菜单 and opens the item whose text starts with label. */
    public AppDriver menu(String label) {
        // Going to the menu first means label is matched against menu entries rather than the
        // current screen.
        click("主菜单");
        click(label);
        return this;
    }

    public AppDriver click(String label) {
        View v = find(root(), label);
        assertNotNull("no view " + label, v);
        v.performClick();
        idle();
        return this;
    }

    public View root() { return activity.getWindow().getDecorView(); }

    /** All text on screen, one view a line. */
    public String text() { StringBuilder sb = new StringBuilder(); collect(root(), sb); return sb.toString(); }

    /**
     * Depth-first search that checks the root itself first; returns null when no view of that type
     * exists.
     */
    public static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    private static View find(View v, String label) {
        // Only clickable TextViews match, by trimmed text prefix, and the first in depth-first
        // order wins; a short label such as "2" takes the earliest view whose text starts with 2.
        if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().trim().startsWith(label)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    private static void collect(View v, StringBuilder sb) {
        // EditText is a TextView too, so typed input also appears in text().
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
