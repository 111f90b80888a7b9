/*
 * Splits DexDisasm instructions into basic blocks and links the blocks with labelled edges,
 * reading packed and sparse switch payloads from the raw code bytes to find case targets. build
 * gathers every branch and switch target, then makes the first instruction, each target and each
 * instruction after a terminal one a block leader. It then connects every block through its last
 * instruction. nextInsn, which skips nops, supplies the fall-through successors, and postOrder
 * walks those edges to order the blocks.
 */
package com.evrevio.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 控制流图（CFG）构建器。
 *
 * 从反汇编指令序列构建：
 * - 基本块（以跳转目标和终止指令划分）
 * - 控制流边（条件跳转、无条件跳转、fall-through）
 * - 支持 packed/sparse switch 跳转表
 */
public final class CfgBuilder {

    /** 基本块边 */
    public static final class Edge {
        /**
         * from is the address of the source block's last instruction, not its start; dfs matches
         * edges to blocks that way.
         */
        public long from, to;
        public String label; // "taken", "fall", "case", "next" 或空串
        public Edge(long f, long t, String l) { from = f; to = t; label = l; }
    }

    /** CFG 结果 */
    public static final class Cfg {
        public List<DexDisasm.Decoded> insns = new ArrayList<DexDisasm.Decoded>();
        public List<Edge> edges = new ArrayList<Edge>();
        /**
         * Only instructions inside a non-empty block are mapped, so a target with no instruction
         * at its address has no entry.
         */
        public Map<Long, Integer> bbOf = new HashMap<Long, Integer>(); // addr -> block id
        public Map<Integer, Long> bbStart = new HashMap<Integer, Long>(); // bb id -> start addr
        public Map<Integer, Long> bbEnd = new HashMap<Integer, Long>();
        public Map<Integer, List<DexDisasm.Decoded>> blocks = new HashMap<Integer, List<DexDisasm.Decoded>>();
        public List<Long> targets = new ArrayList<Long>(); // 所有跳转目标地址
        public Map<Long, long[]> switchTargets = new HashMap<Long, long[]>(); // switch 指令地址 -> targets
    }

    /**
     * 从反汇编指令列表构建 CFG。
     *
     * @param insns     反汇编指令列表
     * @param codeBytes 原始代码字节（用于 switch 跳转表分析）
     */
    public static Cfg build(DexDisasm.Decoded[] insns, byte[] codeBytes) {
        Cfg cfg = new Cfg();
        // An empty array gives a Cfg with no blocks or edges.
        if (insns.length == 0) return cfg;

        // 复制指令列表
        for (DexDisasm.Decoded d : insns) cfg.insns.add(d);

        List<Long> allTargets = new ArrayList<Long>();

        // 解析所有 switch 跳转表
        for (DexDisasm.Decoded d : insns) {
            // Only non-negative targets count as direct branch targets.
            if (d.target >= 0) allTargets.add(d.target);

            if (d.isSwitch && d.payloadAddr >= 0) {
                int paddr = (int) d.payloadAddr;
                if (d.op == 0x2B) { // packed-switch
                    long[] cases = DexDisasm.packedSwitch(codeBytes, paddr);
                    if (cases != null) {
                        DexDisasm.packedFirstKey(codeBytes, paddr);
                        long[] realTargets = new long[cases.length];
                        for (int i = 0; i < cases.length; i++)
                            realTargets[i] = d.addr + cases[i];
                        cfg.switchTargets.put(d.addr, realTargets);
                        for (long t : realTargets) allTargets.add(t);
                    }
                } else { // sparse-switch
                    long[] keys = DexDisasm.sparseSwitchKeys(codeBytes, paddr);
                    if (keys != null) {
                        // The target reader is given the key count read just before.
                        long[] cases = DexDisasm.sparseSwitchTargets(codeBytes, paddr, keys.length);
                        long[] realTargets = new long[cases.length];
                        for (int i = 0; i < cases.length; i++)
                            realTargets[i] = d.addr + cases[i];
                        cfg.switchTargets.put(d.addr, realTargets);
                        for (long t : realTargets) allTargets.add(t);
                    }
                }
            }
        }

        cfg.targets = allTargets;

        // 基本块划分 — 收集 leader
        List<Long> leaders = new ArrayList<Long>();
        leaders.add(insns[0].addr);

        for (int i = 0; i < insns.length; i++) {
            DexDisasm.Decoded d = insns[i];
            if (d.isTerminal) {
                // 终止指令后的下一条也算一个 leader
                DexDisasm.Decoded next = nextInsn(cfg.insns, d.addr);
                // Because nextInsn skips nops, the new block begins at the first non-nop
                // instruction after the terminal one.
                if (next != null) leaders.add(next.addr);
            }
        }
        // 跳转目标也是 leader
        for (Long t : allTargets) leaders.add(t);
        // The list may hold duplicates; a repeated leader yields an empty [start, start) range
        // below and is skipped.
        Collections.sort(leaders);

        // 构建基本块
        Map<Long, Integer> leaderIdx = new HashMap<Long, Integer>();
        Map<Integer, Long> bbEnds = new HashMap<Integer, Long>();
        int bbId = 0;
        for (int i = 0; i < leaders.size(); i++) {
            long start = leaders.get(i);
            // The last leader's range runs to Long.MAX_VALUE, so it takes every remaining
            // instruction.
            long end = i + 1 < leaders.size() ? leaders.get(i + 1) : Long.MAX_VALUE;
            List<DexDisasm.Decoded> bbInsns = new ArrayList<DexDisasm.Decoded>();
            for (DexDisasm.Decoded d : insns) {
                if (d.addr >= start && d.addr < end) bbInsns.add(d);
            }
            // A leader that matches no instruction, such as a target between or past instructions,
            // creates no block, so block ids stay consecutive over real blocks.
            if (bbInsns.isEmpty()) continue;

            leaderIdx.put(start, bbId);
            cfg.bbStart.put(bbId, start);
            cfg.blocks.put(bbId, bbInsns);
            for (DexDisasm.Decoded d : bbInsns) {
                cfg.bbOf.put(d.addr, bbId);
            }
            DexDisasm.Decoded last = bbInsns.get(bbInsns.size() - 1);
            bbEnds.put(bbId, last.addr);
            bbId++;
        }
        cfg.bbEnd = bbEnds;

        // 构建边
        for (Map.Entry<Integer, List<DexDisasm.Decoded>> e : cfg.blocks.entrySet()) {
            int bb = e.getKey();
            List<DexDisasm.Decoded> bbInsList = e.getValue();
            DexDisasm.Decoded last = bbInsList.get(bbInsList.size() - 1);
            long addr = last.addr;

            // The edges depend only on each block's last instruction.
            if (last.isBranch || last.isSwitch) {
                long target = last.target;
                if (last.isSwitch) {
                    long[] cases = cfg.switchTargets.get(last.addr);
                    if (cases != null) {
                        for (long ct : cases) cfg.edges.add(new Edge(addr, ct, "case"));
                    }
                    // 默认分支（fall-through 到下一块）
                    if (last.op == 0x2B || last.op == 0x2C) { // packed-switch / sparse-switch
                        DexDisasm.Decoded next = nextInsn(cfg.insns, last.addr);
                        if (next != null) cfg.edges.add(new Edge(addr, next.addr, "next"));
                    }
                } else {
                    if (target >= 0) {
                        cfg.edges.add(new Edge(addr, target, "taken"));
                    }
                    // 非 goto 指令有 fall-through
                    if (last.op >= 0x32 && last.op <= 0x3D) { // if-test family
                        DexDisasm.Decoded next = nextInsn(cfg.insns, last.addr);
                        if (next != null) cfg.edges.add(new Edge(addr, next.addr, "fall"));
                    }
                }
            } else if (!last.isTerminal) {
                DexDisasm.Decoded next = nextInsn(cfg.insns, last.addr);
                if (next != null) cfg.edges.add(new Edge(addr, next.addr, ""));
            }
        }

        return cfg;
    }

    /** 获取指定地址之后的下一条指令（跳过 nop） */
    public static DexDisasm.Decoded nextInsn(List<DexDisasm.Decoded> list, long addr) {
        // Linear search for addr; the result is null if addr is absent or only nops follow. A nop
        // is recognised by opcode 0 together with the text "nop", so other opcode-0 entries are
        // returned.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).addr == addr) {
                for (int j = i + 1; j < list.size(); j++) {
                    DexDisasm.Decoded d = list.get(j);
                    if (d.op == 0x00 && d.text.equals("nop")) continue;
                    return d;
                }
            }
        }
        return null;
    }

    /** 按逆后序遍历 CFG 的基本块 */
    public static List<Integer> postOrder(Cfg cfg) {
        // A DFS is started from every block in ascending id order, so unreachable blocks are
        // included and each block appears once. E.g. with edges 0→1, 0→2 and 1→2, and 0→1 listed
        // first, out is [2,1,0] and the result is [0,1,2].
        List<Integer> order = new ArrayList<Integer>();
        Set<Integer> visited = new HashSet<Integer>();
        Set<Integer> all = new TreeSet<Integer>(cfg.bbStart.keySet());
        for (Integer start : all) {
            dfs(cfg, start, visited, order);
        }
        Collections.reverse(order);
        return order;
    }

    private static void dfs(Cfg cfg, int id, Set<Integer> vis, List<Integer> out) {
        // A block is marked before its successors are visited, so loops end instead of recursing
        // forever; it joins out only after all its successors.
        if (vis.contains(id)) return;
        vis.add(id);
        Long endAddr = cfg.bbEnd.get(id);
        if (endAddr != null) {
            for (Edge e : cfg.edges) {
                // e.from is a long and endAddr a Long, so this unboxes and compares values.
                if (e.from != endAddr) continue;
                // Edge targets that are not the address of a mapped instruction are ignored.
                Integer successor = cfg.bbOf.get(e.to);
                if (successor != null) dfs(cfg, successor, vis, out);
            }
        }
        out.add(id);
    }
}
