/*
 * Shows the latest line spoken by one of the player's own felynes as a caption panel on the right
 * of the screen. A render-tick hook starts each effects frame. render rescans nearby owned felynes
 * every 10 game ticks and keeps one speaker and the game time of its shown line in static state.
 * It then draws the speaker's name and up to three wrapped lines of the translated dialogue until
 * that line is 120 ticks old.
 */
package dev.mhr.creature.felyne.client;

import dev.mhr.creature.felyne.FelyneEntity;
import dev.mhr.equipment.client.EquipmentHud;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FelyneHud {
    /**
     * Speaker, scan time and shown-line time all reset when the client level changes.
     */
    private static FelyneEntity speaker;
    private static long scanned = -1;
    private static long lastShown = -1;
    private static ClientLevel level;

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) FelyneEffects.beginFrame();
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        // Game times from another level cannot be compared with this one, so all state starts
        // over.
        if (level != mc.f_91073_) {
            level = mc.f_91073_;
            scanned = -1;
            lastShown = -1;
            speaker = null;
        }
        long now = level.m_46467_();
        // Look for the newest speaking owned felyne nearby every 10 ticks
        if (scanned < 0 || now - scanned >= 10) {
            scanned = now;
            FelyneEntity latest = null;
            for (FelyneEntity cat : level.m_6443_(FelyneEntity.class,
                    mc.f_91074_.m_20191_().m_82400_(24),
                    c -> c.m_21830_(mc.f_91074_)
                            && !c.speech().isEmpty()
                            && now - c.speechTime() < 120)) {
                // Keeps the felyne with the newest speech time; on a tie the one found first
                // stays.
                if (latest != null && cat.speechTime() <= latest.speechTime()) continue;
                latest = cat;
            }
            // A newer line replaces the current one only once it has been shown 100 ticks: with
            // lastShown at 500, a line spoken at 550 is taken at the first scan from game time
            // 600.
            if (latest != null
                    && (speaker == null || now - lastShown >= 100)
                    && latest.speechTime() > lastShown) {
                speaker = latest;
                lastShown = latest.speechTime();
            }
        }
        // An open screen hides the caption without clearing the speaker.
        if (mc.f_91080_ != null || speaker == null) return;
        if (speaker.m_213877_() || speaker.speech().isEmpty() || now - lastShown >= 120) {
            speaker = null;
            return;
        }

        // Layout is in units of a 1080-high screen scaled by sf; at height 540, sf is 0.5 and w is
        // twice the width.
        final float sf = height / 1080f;
        final float ts = 2.2f;
        int w = (int) (width / sf);
        int rx0 = (int) (width / sf - 410);
        int y0 = EquipmentHud.noticeVisible() ? 560 + 14 : 560 + 14 + 14 + 114;

        // A wrap width of 390 / 2.2 spans about 390 layout units after the 2.2 text scale; only
        // the first three lines are drawn.
        List<FormattedCharSequence> lines = mc.f_91062_.m_92923_(
                Component.m_237115_("dialogue.mhr.felyne." + speaker.speech()),
                (int) (390 / ts));
        int body = Math.min(3, lines.size());

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(sf, sf, 1f);
        // The backdrop grows by 24 units per body line, matching the 11-pixel line step times the
        // 2.2 text scale.
        g.m_280509_(rx0, y0 + 12 + 14, w, y0 + 14 + 22 + body * 24, 0x88000000);

        g.m_280168_().m_252880_(rx0 + 8, y0, 0);
        g.m_280168_().m_85841_(ts, ts, 1f);
        g.m_280614_(mc.f_91062_, speaker.m_5446_(), 0, 0, 0xFFFFFFFF, true);

        for (int i = 0; i < body; i++) {
            g.m_280649_(mc.f_91062_, lines.get(i), 0, 14 + i * 11, 0xFFFFFFFF, true);
        }
        g.m_280168_().m_85849_();
    }
}
