// Stand-in for the host's net.minecraft.nbt.TagParser (reads the text form that the tags' toString writes).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        Tag tag = p.value();
        p.skip();
        if (!(tag instanceof CompoundTag c) || p.i != p.s.length()) throw p.error("Expected compound tag");
        return c;
    }

    private CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(Component.m_237113_(message + " at position " + i)).create();
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean eat(char c) {
        skip();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!eat(c)) throw error("Expected '" + c + "'");
    }

    private String string() throws CommandSyntaxException {
        skip();
        if (i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
            char q = s.charAt(i++);
            StringBuilder b = new StringBuilder();
            while (i < s.length() && s.charAt(i) != q) {
                if (s.charAt(i) == '\\') i++;
                if (i < s.length()) b.append(s.charAt(i++));
            }
            expect(q);
            return b.toString();
        }
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "._+-".indexOf(s.charAt(i)) >= 0)) i++;
        if (start == i) throw error("Expected value");
        return s.substring(start, i);
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (eat('{')) {
            CompoundTag c = new CompoundTag();
            if (eat('}')) return c;
            // A comma right before the closing brace, as in {a:1,}, fails here as a missing value;
            // Minecraft accepts such a trailing comma.
            do {
                String key = string();
                expect(':');
                c.m_128365_(key, value());
            } while (eat(','));
            expect('}');
            return c;
        }
        if (eat('[')) {
            if (s.startsWith("I;", i)) {
                i += 2;
                java.util.List<Integer> ints = new java.util.ArrayList<>();
                if (!eat(']')) {
                    // A non-numeric element throws ClassCastException here, and any number type is
                    // cut to int; Minecraft rejects both with a syntax error.
                    do ints.add(((NumericTag) value()).value.intValue()); while (eat(','));
                    expect(']');
                }
                return new IntArrayTag(ints.stream().mapToInt(Integer::intValue).toArray());
            }
            ListTag l = new ListTag();
            if (eat(']')) return l;
            do l.add(value()); while (eat(','));
            expect(']');
            return l;
        }
        // At the end of the text, as with empty input or {a:, charAt throws
        // StringIndexOutOfBoundsException here; Minecraft reports a CommandSyntaxException.
        boolean quoted = s.charAt(i) == '"' || s.charAt(i) == '\'';
        String t = string();
        return quoted ? StringTag.m_129297_(t) : scalar(t);
    }

    private static Tag scalar(String t) {
        try {
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            String n = t.substring(0, t.length() - 1);
            switch (last) {
                case 'b': return new NumericTag(Tag.TAG_BYTE, Byte.parseByte(n));
                case 's': return new NumericTag(Tag.TAG_SHORT, Short.parseShort(n));
                case 'l': return new NumericTag(Tag.TAG_LONG, Long.parseLong(n));
                case 'f': return new NumericTag(Tag.TAG_FLOAT, Float.parseFloat(n));
                case 'd': return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(n));
                default:
                    if (t.matches("[-+]?\\d+")) return new NumericTag(Tag.TAG_INT, Integer.parseInt(t));
                    if (t.matches("[-+]?(\\d+\\.\\d*|\\.\\d+)")) return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(t));
            }
        } catch (NumberFormatException ignored) {
        }
        if (t.equals("true") || t.equals("false")) return new NumericTag(Tag.TAG_BYTE, (byte) (t.equals("true") ? 1 : 0));
        return StringTag.m_129297_(t);
    }
}
