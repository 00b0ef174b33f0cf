// Stand-in for the host's net.minecraft.util.FormattedCharSequence: a line of text as it shows.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The characters in order, which the host hands to a sink one by one. */
    String text();
}
