// Stand-in for the host's net.minecraft.nbt.NumericTag (one class for byte/short/int/long/float/double tags).
package net.minecraft.nbt;

public class NumericTag implements Tag {
    final byte id;
    final Number value;

    NumericTag(int id, Number value) {
        this.id = (byte) id;
        this.value = value;
    }

    @Override public byte m_7060_() { return id; }
    @Override public Tag m_6426_() { return this; }
    @Override public String m_7916_() { return value.toString(); }

    @Override public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> value.toString();
        };
    }

    @Override public boolean equals(Object o) {
        // Boxed equals: -0.0 differs from 0.0, NaN equals NaN; the host's float tags compare with
        // ==.
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override public int hashCode() { return value.hashCode() * 31 + id; }
}
