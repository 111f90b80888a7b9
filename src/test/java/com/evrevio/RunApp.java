/*
 * Starts the app as a user would and prints the first dialog's title, message and both button
 * labels. With no file property it prints the window text and stops. Otherwise it answers the
 * dialog positively, opens the named file, and prints the latest toast and the text of the
 * overview page.
 */
package com.evrevio;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app under Robolectric (its host here), outside the normal test run:
 * mvn -q test -Dtest=RunApp [-Dfile=PATH]. Prints what the window shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        AppDriver app = AppDriver.launch();
        AlertDialog dlg = AppDriver.dialog();
        System.out.println("== " + org.robolectric.Shadows.shadowOf(dlg).getTitle());
        System.out.println(((TextView) dlg.findViewById(android.R.id.message)).getText());
        System.out.println("[" + dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]  ["
                + dlg.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        // Read from -Dfile on the command line; when it is absent only the start screen is
        // printed.
        String file = System.getProperty("file");
        if (file == null) {
            System.out.println("== window\n" + app.text());
            return;
        }
        app.answer(true).open(new java.io.File(file));
        System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("== " + app.menu("总览").text());
    }
}
