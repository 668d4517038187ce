/*
 * Parses a class file's bytes in one forward pass. From the constant pool it keeps only the UTF-8
 * strings and each Class entry's name index, and every later name is resolved through these two
 * arrays. The header gives the dotted class name, interface flag, superclass and interfaces. The
 * field and method tables then fill one insertion-ordered map from member or getter-property name
 * to a type string built by type(). type() shares a one-element position array, so each recursive
 * call resumes where the previous one stopped.
 */
package io.lorlato.analysis.xhtml;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads what the bean index needs from one class file: supertypes and public members with their types. */
final class ClassFiles {

    private static final int PUBLIC = 0x0001;
    private static final int STATIC = 0x0008;
    private static final int BRIDGE_OR_SYNTHETIC = 0x0040 | 0x1000;
    private static final int INTERFACE = 0x0200;

    private ClassFiles() {
    }

    static ClassPathTypes.ClassType read(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readInt() != 0xCAFEBABE) {
            throw new IOException("not a class file");
        }
        in.readUnsignedShort();
        in.readUnsignedShort();
        // The pool count is one more than the number of entries, and index 0 is unused, so the
        // loop starts at 1.
        int count = in.readUnsignedShort();
        String[] utf8 = new String[count];
        int[] classIndex = new int[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1 -> utf8[i] = in.readUTF();
                case 7 -> classIndex[i] = in.readUnsignedShort();
                case 8, 16, 19, 20 -> in.readUnsignedShort();
                case 15 -> { in.readUnsignedByte(); in.readUnsignedShort(); }
                case 3, 4, 9, 10, 11, 12, 17, 18 -> in.readInt();
                // Long and Double constants occupy two pool slots, so the index also skips the
                // second one.
                case 5, 6 -> { in.readLong(); i++; }
                default -> throw new IOException("bad constant pool tag " + tag);
            }
        }
        int access = in.readUnsignedShort();
        // this_class points at a Class entry, whose name index points at the UTF-8 internal name;
        // for example "a/b/Outer$Inner" becomes "a.b.Outer.Inner".
        String name = binary(utf8[classIndex[in.readUnsignedShort()]]);
        int superIndex = in.readUnsignedShort();
        String superclass = superIndex == 0 ? null : binary(utf8[classIndex[superIndex]]);
        List<String> interfaces = new ArrayList<>();
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            interfaces.add(binary(utf8[classIndex[in.readUnsignedShort()]]));
        }
        // Fields are stored before methods, so putIfAbsent lets a field keep its name against a
        // same-named method, while a getter property from the method pass overwrites it via put.
        Map<String, String> members = new LinkedHashMap<>();
        for (int pass = 0; pass < 2; pass++) { // fields, then methods
            for (int i = in.readUnsignedShort(); i > 0; i--) {
                int flags = in.readUnsignedShort();
                String member = utf8[in.readUnsignedShort()];
                String descriptor = utf8[in.readUnsignedShort()];
                String signature = null;
                // Every attribute is consumed, even on members that are skipped later, to keep the
                // stream aligned. Only Signature is read, and its body is one two-byte index to
                // its UTF-8 text.
                for (int a = in.readUnsignedShort(); a > 0; a--) {
                    String attr = utf8[in.readUnsignedShort()];
                    int length = in.readInt();
                    if (attr.equals("Signature")) {
                        signature = utf8[in.readUnsignedShort()];
                    } else {
                        in.skipNBytes(length);
                    }
                }
                // Non-public, bridge or synthetic members and the special names <init> and
                // <clinit> are read but not recorded.
                if ((flags & PUBLIC) == 0 || (flags & BRIDGE_OR_SYNTHETIC) != 0 || member.startsWith("<")) {
                    continue;
                }
                // The generic Signature keeps type arguments such as List<String>; without it the
                // erased descriptor is used.
                String sig = signature != null ? signature : descriptor;
                if (pass == 0) {
                    members.putIfAbsent(member, type(sig, new int[] {0}));
                } else {
                    // The descriptor is tested because a generic method's signature may begin with
                    // type parameters, such as "<T:...>", before its "(".
                    boolean noArgs = descriptor.startsWith("()");
                    // The return type begins right after ')':
                    // "()Ljava/util/List<Ljava/lang/String;>;" yields
                    // "java.util.List<java.lang.String>".
                    String returned = type(sig, new int[] {sig.indexOf(')') + 1});
                    // Only instance methods without arguments are offered to
                    // BeanIndexer.propertyName, and only a non-null result is stored as a
                    // property.
                    if (noArgs && (flags & STATIC) == 0) {
                        String property = BeanIndexer.propertyName(member, returned);
                        if (property != null) {
                            members.put(property, returned);
                        }
                    }
                    members.putIfAbsent(member, returned);
                }
            }
        }
        return new ClassPathTypes.ClassType(name, (access & INTERFACE) != 0, superclass, List.copyOf(interfaces),
                members);
    }

    private static String binary(String internal) {
        return internal.replace('/', '.').replace('$', '.');
    }

    /**
     * The Java form of the (generic) type signature at pos[0], advancing it: qualified names with
     * type arguments; a type variable is "?" (unknown), void is "".
     */
    static String type(String s, int[] pos) {
        if (pos[0] >= s.length()) {
            return "";
        }
        char c = s.charAt(pos[0]++);
        switch (c) {
            case 'B': return "byte";
            case 'C': return "char";
            case 'D': return "double";
            case 'F': return "float";
            case 'I': return "int";
            case 'J': return "long";
            case 'S': return "short";
            case 'Z': return "boolean";
            case 'V': return "";
            case '[': {
                // Arrays recurse on their element: "[[I" gives "int[][]", while an array of a type
                // variable stays "?".
                String element = type(s, pos);
                return element.equals("?") ? "?" : element + "[]";
            }
            case 'T': {
                pos[0] = s.indexOf(';', pos[0]) + 1;
                return "?";
            }
            case 'L': {
                StringBuilder b = new StringBuilder();
                while (pos[0] < s.length()) {
                    char d = s.charAt(pos[0]++);
                    if (d == ';') {
                        break;
                    } else if (d == '<') {
                        List<String> args = new ArrayList<>();
                        // Each argument is "*", "+" with an upper bound, "-" with a lower bound,
                        // or a plain type. "*" and lower bounds become "?", and an upper bound
                        // becomes the bound itself.
                        while (s.charAt(pos[0]) != '>') {
                            char w = s.charAt(pos[0]);
                            if (w == '*') {
                                pos[0]++;
                                args.add("?");
                            } else if (w == '+') {
                                pos[0]++;
                                args.add(type(s, pos));
                            } else if (w == '-') {
                                pos[0]++;
                                type(s, pos);
                                args.add("?");
                            } else {
                                args.add(type(s, pos));
                            }
                        }
                        pos[0]++;
                        b.append('<').append(String.join(",", args)).append('>');
                    } else if (d == '/' || d == '$') {
                        b.append('.');
                    } else {
                        b.append(d);
                    }
                }
                // an inner type of a parameterized outer type keeps only its last arguments
                String t = b.toString();
                // For "Lp/Outer<TT;>.Inner<TU;>;" the builder holds "p.Outer<?>.Inner<?>", so the
                // result is "p.Outer" plus ".Inner<?>", giving "p.Outer.Inner<?>".
                int dot = t.lastIndexOf(">.");
                return dot < 0 ? t : t.substring(0, t.indexOf('<')) + t.substring(dot + 1);
            }
            default:
                return "?";
        }
    }
}
