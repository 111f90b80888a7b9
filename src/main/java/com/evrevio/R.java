package com.evrevio;

/**
 * 资源 ID 占位类。
 */
public final class R {
    private R() {}
}
