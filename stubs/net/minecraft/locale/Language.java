// Stand-in for the host's net.minecraft.locale.Language.
package net.minecraft.locale;

public class Language {
}
