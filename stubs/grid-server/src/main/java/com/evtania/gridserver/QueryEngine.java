// Part of a stand-in for the grid server (not the real server): answers QUERY (0x1D, index header reserved 1 or 4)
// with the keys of an app's objects whose stored properties blob satisfies the query's bytecode.
package com.evtania.gridserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class QueryEngine {
    // The 104-byte index header in front of a query's blob.
    static final int INDEX_HEADER_SIZE = 104;
    static final int KIND_QUERY = 1;
    static final int KIND_COUNT = 4;
    static final int FORM_MATCH_ALL = 1;
    static final int FORM_BLOB = 2;
    // A ret_code the client turns into "Invalid Property Spec".
    static final int INVALID_PROPERTY_SPEC = -12;

    // Op codes of the query bytecode.
    static final int OP_COMPARE = 1;
    static final int OP_NOT = 2;
    static final int OP_AND = 3;
    static final int OP_OR = 4;
    static final int OP_EQUALS = 5;
    static final int OP_HAS_ANY_TAG = 6;
    static final int OP_HAS_ALL_TAGS = 7;
    static final int OP_STRING_CONTAINS = 9;

    // Comparison ops: the low four bits of a comparison's spec byte.
    static final int CMP_EQUAL = 0;
    static final int CMP_NOT_EQUAL = 1;
    static final int CMP_LESS = 2;
    static final int CMP_LESS_OR_EQUAL = 3;
    static final int CMP_GREATER_OR_EQUAL = 4;
    static final int CMP_GREATER = 5;
    static final int CMP_CASE_SENSITIVE = 6;
    static final int CMP_CASE_INSENSITIVE = 7;

    // Comparands: the high four bits of the spec byte; says which blob each of the two slots names.
    static final int PROPERTY_WITH_QUERY = 0;
    static final int PROPERTY_WITH_PROPERTY = 1;
    static final int QUERY_WITH_PROPERTY = 2;

    // Wire codes of the value types.
    static final int T_BOOLEAN = 1;
    static final int T_STRING = 2;
    static final int T_BYTE = 3;
    static final int T_INT32 = 4;
    static final int T_INT64 = 5;
    static final int T_DOUBLE = 6;
    static final int T_CHAR = 7;
    static final int T_TYPESIGNATURE = 8;
    static final int T_BYTEARRAY = 9;
    static final int T_GUID = 10;
    static final int T_DATETIME = 11;
    static final int T_SPARSEBITMAP = 12;

    private static final int VALUE_IS_NULL = 0x1;

    private final ObjectStore store;

    public QueryEngine(ObjectStore store) {
        this.store = store;
    }

    // True when a 0x1D request is a query or count query (the other forms are invocations).
    public static boolean isQuery(Frame request) {
        byte[] body = request.body();
        if (body.length < INDEX_HEADER_SIZE) {
            return false;
        }
        int kind = le(body).getInt(0);
        return kind == KIND_QUERY || kind == KIND_COUNT;
    }

    // Answers a query with the matching keys, exactly as stored, or a count query with their number.
    public Frame query(Frame request) {
        ByteBuffer header = le(request.body());
        int appId = header.getInt(4);
        Frame reply = request.reply(MsgType.INVOKE_RPY);
        reply.setInt(Frame.PARAM1, request.param1());
        Node filter = null;
        int form = header.getInt(12);
        try {
            if (form == FORM_BLOB) {
                filter = parse(request.body(), INDEX_HEADER_SIZE);
            } else if (form != FORM_MATCH_ALL) {
                throw new IllegalArgumentException("index specs are not a query the client sends");
            }
        } catch (RuntimeException e) {
            reply.setInt(Frame.RET_CODE, INVALID_PROPERTY_SPEC);
            reply.setBody(new byte[0]);
            return reply;
        }
        List<byte[]> keys = new ArrayList<>();
        for (byte[] key : store.keysOf(appId)) {
            if (filter == null || matches(filter, store.getProperties(key))) {
                keys.add(key);
            }
        }
        reply.setInt(Frame.RET_CODE, RetCode.SUCCESS);
        if (header.getInt(0) == KIND_COUNT) {
            reply.setBody(le(new byte[8]).putInt(4, keys.size()).array());
        } else {
            reply.setBody(ObjectStore.keyList(keys));
        }
        return reply;
    }

    // An object matches when it has properties, every slot the query reads exists with the expected type,
    // and the bytecode evaluates to true.
    static boolean matches(Node filter, byte[] properties) {
        if (properties == null) {
            return false;
        }
        try {
            return filter.test(values(properties, 0));
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Reads a query blob: its bytecode (the slot propertyParams[1] names) over its other values.
    static Node parse(byte[] data, int start) {
        Value[] query = values(data, start);
        int querySlot = le(data).getShort(start + 10) & 0xFFFF;
        Value code = slot(query, querySlot);
        if (code.type != T_BYTEARRAY) {
            throw new IllegalArgumentException("the query slot holds no bytecode");
        }
        Parser parser = new Parser(code.bytes, query);
        Node node = parser.node();
        if (parser.pos != code.bytes.length) {
            throw new IllegalArgumentException("bytes after the query expression");
        }
        return node;
    }

    // The values of a blob: u32 block size, u16 count, u16 reserved, u16 params[8], u32 offsets[count] from the
    // blob start, then at each offset {u32 length, u16 flags, u8 type, u8 reserved, bytes}.
    static Value[] values(byte[] data, int start) {
        ByteBuffer b = le(data);
        int count = b.getShort(start + 4) & 0xFFFF;
        Value[] values = new Value[count];
        for (int i = 0; i < count; i++) {
            int at = start + b.getInt(start + 24 + 4 * i);
            int length = b.getInt(at);
            int flags = b.getShort(at + 4) & 0xFFFF;
            int type = b.get(at + 6) & 0xFF;
            values[i] = new Value(type, (flags & VALUE_IS_NULL) != 0, Arrays.copyOfRange(data, at + 8, at + 8 + length));
        }
        return values;
    }

    static Value slot(Value[] values, int slot) {
        if (slot >= values.length) {
            throw new IllegalArgumentException("no value in slot " + slot);
        }
        return values[slot];
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    // One typed value of a blob. The client sends null as an empty value, so an empty fixed-size value is null.
    record Value(int type, boolean isNull, byte[] bytes) {
        boolean absent() {
            return isNull || (bytes.length == 0 && type != T_STRING && type != T_BYTEARRAY && type != T_SPARSEBITMAP);
        }
    }

    // A query expression, tested against one object's property values.
    interface Node {
        boolean test(Value[] properties);
    }

    // Turns bytecode into nodes: [op][spec][slot u16][slot u16] for comparisons, [op][slot u16][slot u16] for
    // tags, [op][operand] for NOT and [op][operand][operand] for AND, OR and EQUALS.
    private static final class Parser {
        final byte[] code;
        final Value[] query;
        int pos;

        Parser(byte[] code, Value[] query) {
            this.code = code;
            this.query = query;
        }

        Node node() {
            int op = u8();
            switch (op) {
                case OP_NOT: {
                    Node a = node();
                    return p -> !a.test(p);
                }
                case OP_AND: {
                    Node a = node();
                    Node b = node();
                    return p -> a.test(p) & b.test(p);
                }
                case OP_OR: {
                    Node a = node();
                    Node b = node();
                    return p -> a.test(p) | b.test(p);
                }
                case OP_EQUALS: {
                    Node a = node();
                    Node b = node();
                    return p -> a.test(p) == b.test(p);
                }
                case OP_COMPARE:
                case OP_STRING_CONTAINS:
                    return comparison(op, u8());
                case OP_HAS_ANY_TAG:
                case OP_HAS_ALL_TAGS: {
                    int propertySlot = u16();
                    BitSet wanted = BitSet.valueOf(slot(query, u16()).bytes);
                    boolean all = op == OP_HAS_ALL_TAGS;
                    return p -> {
                        Value v = slot(p, propertySlot);
                        requireType(v, T_SPARSEBITMAP);
                        BitSet has = BitSet.valueOf(v.bytes);
                        if (all) {
                            BitSet missing = (BitSet) wanted.clone();
                            missing.andNot(has);
                            return missing.isEmpty();
                        }
                        return has.intersects(wanted);
                    };
                }
                default:
                    throw new IllegalArgumentException("unknown op code " + op);
            }
        }

        // a <cmp> b, or for STRING_CONTAINS "a contains b"; a and b come from the object or the query as the
        // comparands say, in the order they are written.
        private Node comparison(int op, int spec) {
            int cmp = spec & 0xF;
            int comparands = spec >>> 4;
            int first = u16();
            int second = u16();
            if (op == OP_COMPARE ? cmp > CMP_GREATER : cmp != CMP_CASE_SENSITIVE && cmp != CMP_CASE_INSENSITIVE) {
                throw new IllegalArgumentException("comparison " + cmp + " for op code " + op);
            }
            switch (comparands) {
                case PROPERTY_WITH_QUERY: {
                    Value queryValue = slot(query, second);
                    return p -> test(op, cmp, slot(p, first), queryValue);
                }
                case QUERY_WITH_PROPERTY: {
                    Value queryValue = slot(query, first);
                    return p -> test(op, cmp, queryValue, slot(p, second));
                }
                case PROPERTY_WITH_PROPERTY:
                    return p -> test(op, cmp, slot(p, first), slot(p, second));
                default:
                    throw new IllegalArgumentException("comparands " + comparands);
            }
        }

        private int u8() {
            if (pos >= code.length) {
                throw new IllegalArgumentException("truncated query expression");
            }
            return code[pos++] & 0xFF;
        }

        private int u16() {
            return u8() | (u8() << 8);
        }
    }

    private static void requireType(Value v, int type) {
        if (v.type != type) {
            throw new IllegalArgumentException("value of type " + v.type + " where " + type + " is needed");
        }
    }

    // Compares two values of the same type. A null equals only a null and is neither less nor greater than
    // anything; it contains and is contained by nothing.
    static boolean test(int op, int cmp, Value a, Value b) {
        requireType(b, a.type);
        if (op == OP_STRING_CONTAINS) {
            requireType(a, T_STRING);
            if (a.absent() || b.absent()) {
                return false;
            }
            String s = string(a);
            String part = string(b);
            if (cmp == CMP_CASE_SENSITIVE) {
                return s.contains(part);
            }
            for (int i = 0; i + part.length() <= s.length(); i++) {
                if (s.regionMatches(true, i, part, 0, part.length())) {
                    return true;
                }
            }
            return false;
        }
        if (cmp == CMP_EQUAL || cmp == CMP_NOT_EQUAL) {
            boolean equal = a.absent() || b.absent() ? a.absent() && b.absent() : equal(a, b);
            return equal == (cmp == CMP_EQUAL);
        }
        if (a.absent() || b.absent()) {
            return false;
        }
        int c = order(a, b);
        switch (cmp) {
            case CMP_LESS:
                return c < 0;
            case CMP_LESS_OR_EQUAL:
                return c <= 0;
            case CMP_GREATER_OR_EQUAL:
                return c >= 0;
            default:
                return c > 0;
        }
    }

    private static boolean equal(Value a, Value b) {
        switch (a.type) {
            case T_DOUBLE:
                return real(a) == real(b);
            case T_BOOLEAN:
            case T_BYTE:
            case T_INT32:
            case T_INT64:
            case T_CHAR:
            case T_DATETIME:
                return integer(a) == integer(b);
            default:
                return Arrays.equals(a.bytes, b.bytes);
        }
    }

    // Ordering: numbers (dates as milliseconds, chars as their code) by value, strings as Java orders them.
    private static int order(Value a, Value b) {
        switch (a.type) {
            case T_DOUBLE: {
                double x = real(a);
                double y = real(b);
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    throw new IllegalArgumentException("NaN is not ordered");
                }
                return x < y ? -1 : x > y ? 1 : 0;
            }
            case T_BYTE:
            case T_INT32:
            case T_INT64:
            case T_CHAR:
            case T_DATETIME:
                return Long.compare(integer(a), integer(b));
            case T_STRING:
                return string(a).compareTo(string(b));
            default:
                throw new IllegalArgumentException("values of type " + a.type + " are not ordered");
        }
    }

    // A signed little-endian integer of the value's length (1, 2, 4 or 8 bytes).
    private static long integer(Value v) {
        ByteBuffer b = le(v.bytes);
        switch (v.bytes.length) {
            case 1:
                return b.get(0);
            case 2:
                return b.getShort(0);
            case 4:
                return b.getInt(0);
            case 8:
                return b.getLong(0);
            default:
                throw new IllegalArgumentException("integer of " + v.bytes.length + " bytes");
        }
    }

    private static double real(Value v) {
        if (v.bytes.length != 8) {
            throw new IllegalArgumentException("double of " + v.bytes.length + " bytes");
        }
        return le(v.bytes).getDouble(0);
    }

    private static String string(Value v) {
        return new String(v.bytes, StandardCharsets.UTF_8);
    }
}
