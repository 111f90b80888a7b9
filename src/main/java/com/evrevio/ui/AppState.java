/*
 * Holds the app-wide mutable state in static volatile fields, so any screen or thread sees the
 * latest open file, its analysis, its VM and the legal-notice flag; each field is written
 * independently, never as one group.
 */
package com.evrevio.ui;

import com.evrevio.engine.DexVm;
import com.evrevio.engine.Models;

/** App 级共享状态（解析结果 + 当前文件字节 + 合规状态） */
public final class AppState {
    private AppState() {}

    public static volatile byte[] currentBytes;   // 当前打开文件的原始字节
    public static volatile String currentName = "(未打开文件)";
    public static volatile Models.AnalysisResult result; // 当前分析结果
    public static volatile DexVm vm;              // 当前 DexVm 实例
    public static volatile boolean hasLegalAgreed;// 是否已确认合规声明
}
