/*
 * Drives the plugin menu end to end under Robolectric. It writes a four-byte file into the plugins
 * folder under the external files directory and checks that the refreshed list shows the file's
 * size. It then confirms the load dialog and checks that the loaded plugin's name, feature and
 * description appear both in the window and in the next refreshed list. Finally it checks that
 * copying the built-in mods raises its toast.
 */
package com.evrevio;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    @Test
    public void listsLoadsOnConfirmationAndShowsLoadedPlugins() throws Exception {
        AppDriver app = AppDriver.start(true).menu("插件");
        File dir = new File(app.activity.getExternalFilesDir(null), "plugins");
        dir.mkdirs();
        // Four bytes are written, so the refreshed listing must read "(4 bytes)".
        Files.write(new File(dir, "sample.dex").toPath(), new byte[]{'d', 'e', 'x', '\n'});
        assertTrue(app.click("刷新插件列表").text().contains("sample.dex (4 bytes)"));
        app.click("加载 plugins/");
        // The test name ties loading to confirmation, so the dialog's positive button is pressed
        // and idle() is called before the window text is read.
        AppDriver.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        String t = app.text();
        assertTrue(t, t.contains("已加载插件: 示例插件\n功能: [原样返回]\n说明: 测试用插件"));
        t = app.click("刷新插件列表").text();
        assertTrue(t, t.contains("已加载:\n  示例插件 - 测试用插件"));
        app.click("复制内置模组");
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().equals("已复制内置模组（如有）"));
    }
}
