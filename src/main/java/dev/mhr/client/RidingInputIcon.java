/*
 * Turns a KeyMapping into a cached icon record holding the background texture (a key plate or one
 * of three mouse buttons), label strings, full-name width and prerendered RidingKeyLabel images.
 * cached rebuilds an entry only when the key, modifier, language or font differs by identity, and
 * closes the replaced entry's images. draw renders the icon at 16×16 and overlays labels in a
 * layout chosen by the mouse and modified flags. The HUD compares returned records by identity to
 * notice rebinding.
 */
package dev.mhr.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.settings.KeyModifier;

/** Caches icon dimensions and both labels for stable, well-placed HUD cells. */
final class RidingInputIcon {
    private static final ResourceLocation KEY = texture("riding/key_background");

    private static final ResourceLocation LEFT = texture("riding/mouse_left");

    private static final ResourceLocation RIGHT = texture("riding/mouse_right");

    private static final ResourceLocation MIDDLE = texture("riding/mouse_middle");

    /**
     * Keyed by mapping instance identity; entries are replaced but never removed, one per mapping
     * ever drawn.
     */
    private static final Map<KeyMapping, Cached> CACHE = new IdentityHashMap<>();

    record Cached(InputConstants.Key key, KeyModifier modifier, Language language, Font font,
                  ResourceLocation texture, int sourceSize, String fullName, int fullWidth, String name,
                  String modifierName, RidingKeyLabel nameImage, RidingKeyLabel modifierImage,
                  boolean mouse, boolean modified) {}

    static Cached cached(final KeyMapping mapping) {
        final InputConstants.Key key = mapping.getKey();
        final KeyModifier modifier = mapping.getKeyModifier();
        final Language language = Language.m_128107_();
        final Font font = Minecraft.m_91087_().f_91062_;
        final Cached old = CACHE.get(mapping);
        // Reference comparisons, so a different Language or Font instance forces a rebuild even if
        // its content matches.
        if (old != null && old.key == key && old.modifier == modifier
                && old.language == language && old.font == font) return old;

        final String fullName = mapping.m_90863_().getString();
        final int fullWidth = font.m_92895_(fullName);
        final boolean modified = modifier != KeyModifier.NONE;
        // Unbound keys show a placeholder; modified bindings show only the bare key here.
        final String name = mapping.m_90862_() ? "--" : modified ? key.m_84875_().getString() : fullName;
        final String modifierName = switch (modifier) {
            case SHIFT -> "Shift";
            case CONTROL -> "Ctrl";
            case ALT -> "Alt";
            default -> "";
        };

        // Only bound mouse buttons 0–2 get a mouse icon; other mouse buttons and unbound mappings
        // use the key plate.
        final boolean mouse = !mapping.m_90862_() && key.m_84868_() == InputConstants.Type.MOUSE
                && key.m_84873_() >= 0 && key.m_84873_() <= 2;
        // Button 0 uses the left image, 1 the right, and 2 the middle one.
        final ResourceLocation texture = !mouse ? KEY : switch (key.m_84873_()) {
            case 0 -> LEFT; case 1 -> RIGHT; default -> MIDDLE;
        };
        final Cached created = new Cached(key, modifier, language, font, texture,
                texture == MIDDLE ? 32 : 16, fullName, fullWidth, name, modifierName,
                // Mouse buttons draw no name label.
                mouse ? null : RidingKeyLabel.create(name, 12, modified ? 6 : 9),
                modified ? RidingKeyLabel.create(modifierName, 12, mouse ? 6 : 5) : null,
                mouse, modified);
        // Release the replaced entry's label images.
        if (old != null) {
            // Closed only after the new entry exists; the old images are not reachable through the
            // cache any more.
            if (old.nameImage != null) old.nameImage.close();
            if (old.modifierImage != null) old.modifierImage.close();
        }
        CACHE.put(mapping, created);
        return created;
    }

    /** Draws the key icon with its prerendered labels and returns the cache entry. */
    static Cached draw(final GuiGraphics graphics, final KeyMapping mapping, final int x, final int y) {
        final Cached cached = cached(mapping);
        graphics.m_280411_(cached.texture, x, y, 16, 16, 0F, 0F,
                cached.sourceSize, cached.sourceSize, cached.sourceSize, cached.sourceSize);
        // Mouse icons draw only a modifier label at y + 8; modified keys stack the modifier at y +
        // 2 over the name at y + 7; plain keys show the name at y + 3, and an unmodified mouse
        // icon draws no label.
        if (cached.mouse) {
            if (cached.modified) cached.modifierImage.draw(graphics, x, y + 8, 6);
        } else if (cached.modified) {
            cached.modifierImage.draw(graphics, x, y + 2, 5);
            cached.nameImage.draw(graphics, x, y + 7, 6);
        } else {
            cached.nameImage.draw(graphics, x, y + 3, 9);
        }
        return cached;
    }

    private static ResourceLocation texture(final String path) {
        return new ResourceLocation("mhr", "textures/gui/" + path + ".png");
    }

    private RidingInputIcon() {}
}
