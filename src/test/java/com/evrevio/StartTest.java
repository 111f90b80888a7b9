/*
 * Checks the start flow and file opening against the shared AppState. Agreeing to the legal prompt
 * sets the agreement flag and shows the main menu, while refusing finishes the activity. Opening
 * null, a cancelled pick, leaves the current name and the analysis result untouched. A real ELF
 * sample is analysed, reported in a toast and named with its size in the title.
 */
package com.evrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevio.ui.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void agreeShowsMenuAndDisagreeFinishes() {
        AppDriver app = AppDriver.start(true);
        assertTrue(AppState.hasLegalAgreed);
        String t = app.text();
        assertTrue(t, t.contains("EvreVio 逆向工坊") && t.contains("打开文件") && t.contains("功能菜单") && t.contains("法律风险提示"));
        assertFalse(app.activity.isFinishing());
        assertTrue(AppDriver.start(false).activity.isFinishing());
    }

    @Test
    public void openFileAnalysesItAndCancelChangesNothing() throws Exception {
        AppDriver app = AppDriver.start(true).open((java.io.File) null);
        assertEquals("(未打开文件)", AppState.currentName);
        java.io.File f = AppDriver.resource("sample-x86_64.elf");
        app.open(f);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("分析完成: ELF | 函数 "));
        assertTrue(app.text().contains("EvreVio · " + f.getName() + " (" + f.length() + " B)"));
        // The check after this is by identity, so a cancelled open must not replace the result
        // object, even with an equal one.
        Object before = AppState.result;
        app.open((java.io.File) null);
        assertTrue(before == AppState.result);
    }
}
