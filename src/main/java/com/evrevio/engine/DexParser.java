/*
 * Reads a DEX file image held in memory and turns its index tables into plain Java lists of
 * strings, type descriptors, prototype strings, field and method references, and class
 * definitions. parse checks the magic and reads the header. It then fills the tables in a fixed
 * order, because each later table refers to earlier ones by position: strings, types, protos,
 * fields, methods, then classes. Class data does not create new methods; it finds existing Method
 * objects by index and writes access flags and code_item details into them. Instruction bytes are
 * copied out raw and are not decoded.
 */
package com.evrevio.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * DEX 轻量解析器。
 *
 * 说明：
 * - 直接通过 DEX 文件头和各个索引区，把字符串、类型、原型、方法、字段、类定义读出来。
 * - 对 code_item 只做切块保存，不直接做完整指令语义解释。
 */
public final class DexParser {
    /** 原始 DEX 字节。 */
    private final byte[] data;
    /** 统一的小端字节访问器。 */
    private final ByteReader reader;

    /** DEX string_ids 对应解出的字符串内容。 */
    public final List<String> strings = new ArrayList<>();
    /** DEX type_ids 对应的类型描述符列表。 */
    public final List<String> types = new ArrayList<>();
    /** DEX proto_ids 转成人类可读的方法原型字符串。 */
    public final List<String> protos = new ArrayList<>();
    /** DEX field_ids 对应的字段定义表。 */
    public final List<Field> fields = new ArrayList<>();
    /** DEX method_ids 对应的方法引用表。 */
    public final List<Method> methods = new ArrayList<>();
    /** DEX class_defs 对应的类定义表。 */
    public final List<ClassDef> classes = new ArrayList<>();

    /** DEX 版本号，例如 035 对应 35。 */
    public int version;
    /** 文件头中记录的 file_size 字段。 */
    public long dexSize;
    /** 结构摘要，解析失败时为异常信息。 */
    public String summary = "";

    /** DEX 类定义结构。 */
    public static final class ClassDef {
        /** 类的二进制名称，例如 `Lcom/demo/Main;`。 */
        public String name;
        /** 父类名称。 */
        public String superName;
        /** 类访问标志位。 */
        public int accessFlags;
        /** 该类对应的源文件名，若没有则为空字符串。 */
        public String sourceFile;
        /** 直接父接口列表。 */
        public List<String> interfaces = new ArrayList<>();
        /** direct_methods 与 virtual_methods 合并后的方法列表。 */
        public List<Method> methods = new ArrayList<>();
    }

    /** 字段级别结构。 */
    public static final class Field {
        /** 字段所属类名。 */
        public String className;
        /** 字段简单名称。 */
        public String name;
        /** 字段描述符。 */
        public String type;
        /** 字段访问标志位。 */
        public int accessFlags;
    }

    /** 方法级别结构。 */
    public static final class Method {
        /** 方法所属类名。 */
        public String className;
        /** 方法简单名称。 */
        public String name;
        /** 返回值类型。 */
        public String returnType;
        /** 入参类型列表。 */
        public List<String> params = new ArrayList<>();
        /** 访问标志位。 */
        public int accessFlags;
        /** 寄存器总数。 */
        public int registers;
        /** 实参槽位数。 */
        public int ins;
        /** 方法调用最多需要的出参槽位数。 */
        public int outs;
        /** 指令流的 16-bit code unit 数量。 */
        public int insnsCount;
        /** code_item 起始位置在原始 DEX 数据中的偏移。 */
        public int codeOff = -1;
        /** 方法原型的简写描述。 */
        public String protoShorty;
        /** 方法对应的原始 code unit 切块。 */
        public byte[] insns;
        /** native 方法没有 Java 字节码方法体，因此单独打标。 */
        public boolean isNative;
        /** abstract 方法没有方法体。 */
        public boolean isAbstract;

        /** 生成不带类名的方法签名：返回值类型后接括号中的参数列表。 */
        public String signature() {
            // The return type comes first, then the raw parameter descriptors with no separators.
            // For example, returnType "V" and params "I", "[J" give "V(I[J)".
            StringBuilder paramStr = new StringBuilder(returnType).append('(');
            for (String p : params) {
                paramStr.append(p);
            }
            return paramStr.append(')').toString();
        }

        /** 类名->方法名加签名的全名。 */
        public String fullName() {
            // For class "Lcom/demo/Main;", name "run" and one int parameter returning void, this
            // gives "Lcom/demo/Main;->runV(I)".
            return className + "->" + name + signature();
        }
    }

    /**
     * The reader wraps the same array, so both fields see the same bytes. Nothing is parsed until
     * parse is called.
     */
    public DexParser(byte[] data) {
        this.data = data;
        this.reader = new ByteReader(data);
    }

    /**
     * 解析 DEX 文件总入口。
     *
     * 这里会一次性读取 header 中记录的 string/type/proto/field/method/class 区域。
     */
    public boolean parse() {
        try {
            // Reading the four magic bytes on an array shorter than four throws. The catch below
            // turns that into a false result.
            if (!isDex()) return false;
            // 偏移 4..6 是版本号的三位 ASCII 数字，例如 "035"。
            version = (data[4] - '0') * 100 + (data[5] - '0') * 10 + (data[6] - '0');
            // This first holds the buffer length. It is overwritten a few lines down by the
            // file_size field at header offset 0x20.
            dexSize = dataLength();

            // 下面按 DEX 文档定义逐段读取索引大小与偏移。
            int stringIdsSize = reader.u4At(0x38);
            int stringIdsOff = reader.u4At(0x3C);
            int typeIdsSize = reader.u4At(0x40);
            int typeIdsOff = reader.u4At(0x44);
            int protoIdsSize = reader.u4At(0x48);
            int protoIdsOff = reader.u4At(0x4C);
            int fieldIdsSize = reader.u4At(0x50);
            int fieldIdsOff = reader.u4At(0x54);
            int methodIdsSize = reader.u4At(0x58);
            int methodIdsOff = reader.u4At(0x5C);
            int classDefsSize = reader.u4At(0x60);
            int classDefsOff = reader.u4At(0x64);
            // 读取但不使用的两个字段。
            reader.u4At(0x6C);
            reader.u4At(0x70);
            // From here on dexSize reports what the header claims, not data.length.
            dexSize = reader.u4At(0x20);

            // 先把字符串池铺平，后面的 type/proto/method 都用序号引用这里。
            for (int i = 0; i < stringIdsSize; i++) {
                // Each string_id is a u4 absolute offset to a ULEB128 length followed by the
                // encoded bytes.
                int strOff = reader.u4At(stringIdsOff + i * 4);
                strings.add(readMutf8(strOff));
            }
            // type_ids 储存的是字符串下标，因此先取字符串再解释成类型描述符。
            for (int i = 0; i < typeIdsSize; i++) {
                int descIdx = reader.u4At(typeIdsOff + i * 4);
                // A descriptor index outside the string table becomes a placeholder such as
                // "type#99", so the types list keeps one entry per type_id.
                types.add(descIdx >= 0 && descIdx < strings.size() ? strings.get(descIdx) : "type#" + descIdx);
            }
            // proto_ids 负责把返回值和参数列表压缩成签名描述符，例如 (II)I。
            for (int i = 0; i < protoIdsSize; i++) {
                // Each proto_id_item is 12 bytes: shorty index, return type index, and parameters
                // offset.
                int po = protoIdsOff + i * 12;
                reader.u4At(po);                        // shorty_idx（未使用）
                int retIdx = reader.u4At(po + 4);       // return_type_idx
                int paramsOff = reader.u4At(po + 8);    // parameters_off
                // Here and below, a type index past the end of the types list is shown as "?".
                String ret = retIdx < types.size() ? types.get(retIdx) : "?";
                StringBuilder sb = new StringBuilder("(");
                // 只有当参数列表不为空时，parameters_off 才是有效 type_list 的偏移。
                if (paramsOff != 0) {
                    // type_list: a u4 size, then one u2 type index per parameter.
                    int count = reader.u4At(paramsOff);
                    int p = paramsOff + 4;
                    // The p < data.length guard stops the loop once the reads reach the end of the
                    // buffer, even if count is larger.
                    for (int j = 0; j < count && p < data.length; j++) {
                        int tid = reader.u2At(p);
                        p += 2;
                        sb.append(tid < types.size() ? types.get(tid) : "?");
                    }
                }
                sb.append(")").append(ret);
                protos.add(sb.toString());
            }
            // field_id_item 中直接给出了 class_idx / type_idx / name_idx。
            for (int i = 0; i < fieldIdsSize; i++) {
                // Each field_id_item is 8 bytes: u2 class index, u2 type index, u4 name index.
                // Field access flags are not read here.
                int fo = fieldIdsOff + i * 8;
                Field f = new Field();
                int classIdx = reader.u2At(fo);
                int typeIdx = reader.u2At(fo + 2);
                int nameIdx = reader.u4At(fo + 4);
                f.className = classIdx < types.size() ? types.get(classIdx) : "?";
                f.type = typeIdx < types.size() ? types.get(typeIdx) : "?";
                f.name = nameIdx < strings.size() ? strings.get(nameIdx) : "?";
                fields.add(f);
            }
            // method_id_item 只给出类、原型与名称，代码体存放在 class_def 的 class_data 中。
            for (int i = 0; i < methodIdsSize; i++) {
                // Method ids are read after protos, because the proto string built above is parsed
                // back into return type and parameters here.
                int mo = methodIdsOff + i * 8;
                int classIdx = reader.u2At(mo);
                int protoIdx = reader.u2At(mo + 2);
                int nameIdx = reader.u4At(mo + 4);
                Method m = new Method();
                m.className = classIdx < types.size() ? types.get(classIdx) : "?";
                m.name = nameIdx < strings.size() ? strings.get(nameIdx) : "?";
                if (protoIdx < protos.size()) {
                    // proto 字符串在这里被进一步拆成返回值和参数列表。
                    String p = protos.get(protoIdx);
                    // For "(ILjava/lang/String;[[J)V", close is 20, the return type is "V" and the
                    // parameter text is "ILjava/lang/String;[[J". For "()V", close is 1, so no
                    // parameters are added.
                    int close = p.indexOf(')');
                    m.returnType = close >= 0 ? p.substring(close + 1) : "?";
                    if (close > 1) {
                        String paramStr = p.substring(1, close);
                        int idx = 0;
                        while (idx < paramStr.length()) {
                            char c = paramStr.charAt(idx);
                            if (c == 'L') {
                                // 对象类型要从 `Lxxx;` 形式整体抠出来，不能按单个字符拆散。
                                int semi = paramStr.indexOf(';', idx);
                                m.params.add(semi >= 0 ? paramStr.substring(idx, semi + 1) : "?");
                                idx = semi >= 0 ? semi + 1 : paramStr.length();
                            } else if (c == '[') {
                                // arrIdx skips every leading '['. For "[[J", arrIdx stops at 'J',
                                // and the substring up to and including it gives "[[J". For
                                // "[Lfoo;" the element is taken through the ';'.
                                int arrIdx = idx;
                                while (arrIdx < paramStr.length() && paramStr.charAt(arrIdx) == '[') arrIdx++;
                                if (arrIdx < paramStr.length() && paramStr.charAt(arrIdx) == 'L') {
                                    int semi = paramStr.indexOf(';', arrIdx);
                                    m.params.add(semi >= 0 ? paramStr.substring(idx, semi + 1) : "?");
                                    idx = semi >= 0 ? semi + 1 : paramStr.length();
                                } else {
                                    // Primitive array elements are one character long, so the
                                    // descriptor ends right after the first non-'[' character.
                                    m.params.add(paramStr.substring(idx, arrIdx + 1));
                                    idx = arrIdx + 1;
                                }
                            } else {
                                // Anything else is one primitive character such as I, J or Z. The
                                // example text yields "I", "Ljava/lang/String;", "[[J".
                                m.params.add(String.valueOf(c));
                                idx++;
                            }
                        }
                    }
                }
                methods.add(m);
            }
            // class_def_item 负责把类级别的布局串联到 class_data / interfaces。
            for (int i = 0; i < classDefsSize; i++) {
                // Each class_def_item is 32 bytes. The annotations offset at +20 and the static
                // values offset at +28 are not read.
                int co = classDefsOff + i * 32;
                ClassDef cd = new ClassDef();
                int classIdx = reader.u4At(co);
                cd.accessFlags = reader.u4At(co + 4);
                int superIdx = reader.u4At(co + 8);
                int interfacesOff = reader.u4At(co + 12);
                int sourceIdx = reader.u4At(co + 16);
                int classDataOff = reader.u4At(co + 24);
                cd.name = classIdx < types.size() ? types.get(classIdx) : "?";
                cd.superName = superIdx < types.size() ? types.get(superIdx) : "?";
                // interfaces_off of 0 means no interfaces. Otherwise it points to a type_list: a
                // u4 count, then u2 type indexes.
                if (interfacesOff != 0) {
                    int ifCount = reader.u4At(interfacesOff);
                    for (int j = 0; j < ifCount; j++) {
                        int tid = reader.u2At(interfacesOff + 4 + j * 2);
                        cd.interfaces.add(tid < types.size() ? types.get(tid) : "?");
                    }
                }
                // A source index outside the string table, including a negative value, leaves
                // sourceFile as an empty string rather than null.
                cd.sourceFile = sourceIdx >= 0 && sourceIdx < strings.size() ? strings.get(sourceIdx) : "";
                // Classes are parsed after all method ids exist, so parseClassData can attach code
                // data to entries already in the methods list.
                if (classDataOff != 0) {
                    // class_data_item 才真正包含 direct/virtual 方法和 code_item 偏移。
                    parseClassData(classDataOff, cd);
                }
                classes.add(cd);
            }

            // The counts are the sizes of the filled lists, which match the header sizes when
            // parsing completes.
            summary = String.format("DEX v%d | classes: %d | methods: %d | fields: %d | strings: %d | types: %d",
                    version, classes.size(), methods.size(), fields.size(), strings.size(), types.size());
            return true;
        } catch (Exception e) {
            // On any exception the lists keep whatever entries were added before the failure, and
            // summary carries the exception message.
            summary = "解析异常: " + e.getMessage();
            return false;
        }
    }

    /**
     * 解析 class_data_item。
     *
     * 所有访问都基于 DEX 绝对偏移。
     */
    private void parseClassData(int offset, ClassDef cd) {
        int p = offset;
        // Each count is a ULEB128. The cursor is moved past it by measuring its length separately
        // with ulebSize.
        int staticFieldsSize = readUleb128(p); p += ulebSize(p);
        int instanceFieldsSize = readUleb128(p); p += ulebSize(p);
        int directMethodsSize = readUleb128(p); p += ulebSize(p);
        int virtualMethodsSize = readUleb128(p); p += ulebSize(p);

        // Field entries are only skipped, two ULEB128 values each, so that p reaches the method
        // entries.
        for (int j = 0; j < staticFieldsSize + instanceFieldsSize && p < data.length; j++) {
            // 跳过字段的 field_idx_diff 和 access_flags。
            readUleb128(p); p += ulebSize(p);
            readUleb128(p); p += ulebSize(p);
        }

        // Direct and virtual methods share one loop. The reset at i == directMethodsSize restarts
        // the index sum for the virtual list.
        int methodCount = directMethodsSize + virtualMethodsSize;
        int methodIdx = 0;
        for (int i = 0; i < methodCount && p < data.length; i++) {
            // method_idx_diff 是相对前一个 method_idx 的增量，而不是绝对方法 id。
            int diff = readUleb128(p); p += ulebSize(p);
            // The running total starts at 0 for the direct and again for the virtual methods, so
            // the first entry of each list has its absolute method id. For example, diffs 3, 1, 2
            // give ids 3, 4, 6.
            if (i == directMethodsSize) methodIdx = 0;
            methodIdx += diff;
            int accessFlags = readUleb128(p); p += ulebSize(p);
            int codeOff = readUleb128(p); p += ulebSize(p);

            // The Method object is shared with the global methods list, so flags and code set here
            // show through both. An index past that list gets a fresh Method that appears only in
            // this class.
            Method method = methodIdx < methods.size() ? methods.get(methodIdx) : new Method();
            method.accessFlags = accessFlags;
            method.codeOff = codeOff;
            method.isNative = (accessFlags & 0x0100) != 0; // ACC_NATIVE
            method.isAbstract = (accessFlags & 0x0400) != 0; // ACC_ABSTRACT

            // The method needs a nonzero code offset and must not be flagged native or abstract
            // before its code_item is read.
            if (codeOff != 0 && !method.isNative && !method.isAbstract) {
                // 只有拥有普通字节码方法体的方法才需要继续解析 code_item。
                parseCodeItem(codeOff, method);
            }
            // Methods are appended in class_data order, direct ones first, then virtual ones.
            cd.methods.add(method);
        }
    }

    /**
     * 读取 code_item 头部信息，并把原始指令流切出来。
     *
     * 这里不直接在 parser 中解释每条指令的语义。
     */
    private void parseCodeItem(int offset, Method m) {
        // code_item header layout: registers +0, ins +2, outs +4, tries +6, debug_info +8,
        // insns_size +12, instructions from +16.
        m.registers = reader.u2At(offset);
        m.ins = reader.u2At(offset + 2);
        m.outs = reader.u2At(offset + 4);
        // tries_size 与 debug_info_off 读取后不使用。
        reader.u2At(offset + 6);
        reader.u4At(offset + 8);
        int insnsSize = reader.u4At(offset + 12);

        int codeOffsetInMethod = offset + 16;
        m.insnsCount = insnsSize;
        // insns_size counts 16-bit units, so bytes are twice that. The multiply is done in long so
        // a large count cannot overflow int before the bounds check. For example, insns_size 3
        // copies 6 bytes starting at offset+16.
        long insnsBytes = insnsSize * 2L;
        if (insnsSize >= 0 && codeOffsetInMethod >= 0
                && codeOffsetInMethod + insnsBytes <= data.length) {
            m.insns = new byte[(int) insnsBytes];
            // 把原始 Dalvik byte-code 切块保留下来。
            System.arraycopy(data, codeOffsetInMethod, m.insns, 0, m.insns.length);
        } else {
            // If the instruction range would run past the buffer, insns is empty but insnsCount
            // still holds the header value.
            m.insns = new byte[0];
        }

        // try_items / handler 不解析。
    }

    /**
     * 读取 MUTF-8 字符串。
     *
     * 按 ULEB128 给出的字符数逐个扫描编码字节，遇到 0x00 提前结束。
     */
    private String readMutf8(int offset) {
        // The ULEB128 prefix is the character count, not the byte length, so the byte end is found
        // by scanning lead bytes.
        int size = readUleb128(offset);
        int p = offset + ulebSize(offset);
        if (size == 0) return "";

        int end = p;
        // Each step advances by the width its lead byte implies: below 0x80 is one byte, 110xxxxx
        // is two, 1110xxxx is three, and any other pattern is two. For "aé" with size 2: 0x61 adds
        // 1 and 0xC3 adds 2, so three bytes are decoded.
        for (int i = 0; i < size && end < data.length; i++) {
            int b0 = data[end] & 0xFF;
            if (b0 == 0) break;
            if (b0 < 0x80) {
                end += 1;
            } else if ((b0 & 0xE0) == 0xC0) {
                end += 2;
            } else if ((b0 & 0xF0) == 0xE0) {
                end += 3;
            } else {
                end += 2;
            }
        }
        // The byte span is capped at the buffer end and decoded with the standard UTF-8 charset.
        return new String(data, p, Math.min(end - p, data.length - p), StandardCharsets.UTF_8);
    }

    /** 校验 "dex\n" 魔数前缀。 */
    private boolean isDex() {
        // The version digits at offsets 4..6 are not checked here; parse reads them on their own.
        return data[0] == 'd'
                && data[1] == 'e'
                && data[2] == 'x'
                && data[3] == 0x0A;
    }

    /**
     * 读取 ULEB128。
     *
     * DEX 内许多结构都使用这种变长编码压缩数值。
     */
    private int readUleb128(int offset) {
        // Seven payload bits are taken per byte, low group first, until a byte has its high bit
        // clear. The bytes E5 8E 26 give 0x65 + (0x0E << 7) + (0x26 << 14) = 624485.
        int result = 0;
        int shift = 0;
        int p = offset;
        while (p < data.length) {
            int b = data[p++] & 0xFF;
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        return result;
    }

    /** 给 readUleb128 搭配使用，返回当前 ULEB128 字段本身占用的字节数。 */
    private int ulebSize(int offset) {
        // This repeats the byte walk of readUleb128, counting bytes only. For E5 8E 26 it counts
        // two continuation bytes and returns 3.
        int p = offset;
        int n = 0;
        while (p < data.length) {
            int b = data[p++] & 0xFF;
            if ((b & 0x80) == 0) break;
            n++;
        }
        // The + 1 counts the final byte with its high bit clear. When the walk runs off the buffer
        // end, it also adds one byte.
        return n + 1;
    }

    /** 返回当前 DEX 总字节数。 */
    private long dataLength() {
        // The byte array's full length, used only as the first value of dexSize.
        return data.length;
    }
}
