/*
 * Sorts raw bytes by their leading magic bytes, lists and extracts entries from an in-memory ZIP
 * archive, and picks one core payload out of a container. autoLoadCore drives the flow: it lists
 * the entries once with listZip, then calls extractZipEntry for each candidate, which reopens the
 * archive and scans from the start each time. No state is shared; every method works only on the
 * bytes it is given, and ZIP read errors become empty or null results.
 */
package com.evrevio.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** ZIP 容器解析：列条目、按内容识别、找 DEX/SO 核心加载 */
public final class ContainerParser {

    /**
     * Signatures are checked in order on the first bytes only. Anything shorter than 4 bytes is
     * RAW, even a 2-byte "MZ". GZIP also needs at least 8 bytes, so a 4 to 7 byte input with the
     * gzip signature falls through to RAW.
     */
    public static String identify(byte[] data) {
        if (data.length < 4) return "RAW";
        if (data[0]=='P' && data[1]=='K' && data[2]==0x03 && data[3]==0x04) return "ZIP";
        if (data[0]=='d' && data[1]=='e' && data[2]=='x' && data[3]=='\n') return "DEX";
        if (data[0]==0x7F && data[1]=='E' && data[2]=='L' && data[3]=='F') return "ELF";
        if (data[0]=='M' && data[1]=='Z') return "PE";
        if (data.length >= 8 && (data[0]==0x1f && data[1]==(byte)0x8b)) return "GZIP";
        return "RAW";
    }

    public static final class ZipItem {
        public String name; public long size; public long compressedSize; public long crc; public int method; public int index;
        public ZipItem(String n, long s, long c, long crc, int m, int i) { name=n; size=s; compressedSize=c; this.crc=crc; method=m; index=i; }
    }

    /**
     * Entries are reported in stream order, and index counts from 0 in that order. Any read error
     * ends the scan and returns the entries gathered so far, so a non-ZIP input gives an empty
     * list.
     */
    public static List<ZipItem> listZip(byte[] data) {
        List<ZipItem> out = new ArrayList<>();
        try {
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry e; int idx = 0;
            while ((e = zis.getNextEntry()) != null) {
                out.add(new ZipItem(e.getName(), e.getSize(), e.getCompressedSize(), e.getCrc(), e.getMethod(), idx++));
                zis.closeEntry();
            }
            zis.close();
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Only the first entry whose name matches exactly is returned. The result is null when no
     * entry matches or reading fails, and an empty entry gives an empty array.
     */
    public static byte[] extractZipEntry(byte[] data, String entryName) {
        try {
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.getName().equals(entryName)) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int n;
                    while ((n = zis.read(buf)) > 0) bo.write(buf,0,n);
                    zis.close();
                    return bo.toByteArray();
                }
                zis.closeEntry();
            }
            zis.close();
        } catch (Exception ignored) {}
        return null;
    }

    /** 自动定位核心加载文件：*.dex 优先，其次名称含 arm64-v8a 的 *.so，再其次任意 *.so */
    public static byte[] autoLoadCore(byte[] container) {
        // The entry list is read once and then walked up to three times, each pass in archive
        // order, so within a tier the first matching entry wins.
        List<ZipItem> items = listZip(container);
        // 1. *.dex
        for (ZipItem it : items) {
            if (it.name.endsWith(".dex")) {
                byte[] dex = extractZipEntry(container, it.name);
                // A .dex entry is accepted only if its bytes start with the DEX signature;
                // otherwise the search moves on to the next .dex entry, then to the .so tiers.
                if (dex != null && identify(dex).equals("DEX")) return dex;
            }
        }
        // 2. arm64-v8a 的 *.so
        for (ZipItem it : items) {
            if (it.name.contains("arm64-v8a") && it.name.endsWith(".so")) {
                // Unlike the dex pass, a .so entry is returned without any signature check, and
                // the extraction result is returned as it is.
                return extractZipEntry(container, it.name);
            }
        }
        // 3. 任意 *.so
        for (ZipItem it : items) {
            if (it.name.endsWith(".so")) {
                return extractZipEntry(container, it.name);
            }
        }
        // The result is also null when the container is not a readable ZIP, because the entry list
        // is then empty.
        return null;
    }

    /**
     * Reads until read returns no bytes and leaves the stream open, so closing it stays with the
     * caller.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) bo.write(buf,0,n);
        return bo.toByteArray();
    }
}
