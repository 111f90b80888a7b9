/*
 * Implements PluginManager.Plugin with a fixed name, one feature and a description, the strings
 * PluginsTest expects after loading; transform hands the dex bytes back unchanged.
 */
package com.evrevio.plugins;

import android.content.Context;

import com.evrevio.ui.PluginManager;

import java.util.Collections;
import java.util.List;

/** A plugin as an author would write one: the entry class PluginManager looks for. */
public class SamplePlugin implements PluginManager.Plugin {
    @Override public String name() { return "示例插件"; }
    @Override public List<String> features() { return Collections.singletonList("原样返回"); }
    @Override public String description() { return "测试用插件"; }
    @Override public byte[] transform(byte[] dexBytes, Context ctx) { return dexBytes; }
}
