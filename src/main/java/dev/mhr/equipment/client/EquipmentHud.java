/*
 * Queues and draws notice cards for part breaks, severs and ambushes, showing one card at a time.
 * notice feeds a shared queue and the current card. render runs every frame: it expires the
 * current card by world game time, promotes the head of the queue, and draws the card scaled to
 * the screen height. All static state is tied to the client level through check, which every
 * public entry calls first, so cards never carry over when the level changes. An ambush jumps
 * ahead of a normal card and pushes that card's remaining time back to the front of the queue.
 */
package dev.mhr.equipment.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.mhr.client.MonsterIcons;
import dev.mhr.equipment.EquipmentNetwork;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * 部位破壊・部位切断・奇襲の通知カードを描くHUD。通知は1件ずつ表示し、残りは待ち行列に並べる。
 */
public final class EquipmentHud {

    /**
     * A card on screen; end is the game time at which it stops showing.
     */
    private record Notice(EquipmentNetwork.BreakNotice data, long end) {
    }

    /**
     * A waiting card; duration is how many ticks it gets once it is promoted, counted from that
     * moment.
     */
    private record Pending(EquipmentNetwork.BreakNotice data, long duration) {
    }

    // 待ち行列は64件まで。
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();
    /**
     * The card on screen, or null; it is cleared in render once game time reaches its end.
     */
    private static Notice showing;
    /**
     * The last level seen, compared only by reference.
     */
    private static Object world;

    private static void check() {
        // ワールドが変わったら通知を捨てる。
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // This also fires when the level becomes null, so the state resets both when a world is
        // left and when one is joined.
        if (world != current) {
            world = current;
            QUEUE.clear();
            showing = null;
        }
    }

    /** 奇襲は即座に85tick表示し、それ以外は75tickの通知として末尾に並べる。 */
    public static void notice(EquipmentNetwork.BreakNotice message) {
        check();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        // Example: at now 100 a normal card ending at 130 is showing. An ambush arrives, the
        // normal card goes back to the front of the queue with duration 30, and the ambush shows
        // until 185.
        if (message.kind() == EquipmentNetwork.NoticeKind.AMBUSH) {
            // 表示中の通知は残り時間ごと待ち行列の先頭に戻す。
            if (showing != null && showing.data.kind() != EquipmentNetwork.NoticeKind.AMBUSH && showing.end > now) {
                // When the queue is full, the newest waiting card at the tail is dropped to make
                // room at the front, unlike the normal path, which drops the oldest.
                if (QUEUE.size() >= 64) {
                    QUEUE.removeLast();
                }
                QUEUE.addFirst(new Pending(showing.data, showing.end - now));
            }
            showing = new Notice(message, now + 85);
        } else {
            // A full queue loses its oldest waiting card, so the newest notice is always kept.
            if (QUEUE.size() >= 64) {
                QUEUE.removeFirst();
            }
            QUEUE.addLast(new Pending(message, 75));
        }
    }

    public static boolean noticeVisible() {
        check();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // True while the current card has not reached its end or anything is waiting; queued cards
        // are only promoted in render, not here.
        return level != null && (showing != null && level.m_46467_() < showing.end || !QUEUE.isEmpty());
    }

    private static final ResourceLocation PANEL = new ResourceLocation("mhr", "textures/gui/part_notice.png");

    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        check();
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a player or a level, or while the f_92062_ option is set.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        // チャット画面以外の画面が開いている間は描かない。
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // The queue only advances here, so a card's duration starts when it is promoted during a
        // drawn frame, not when it arrived.
        if (showing != null && now >= showing.end) {
            showing = null;
        }
        if (showing == null && !QUEUE.isEmpty()) {
            Pending next = QUEUE.removeFirst();
            showing = new Notice(next.data, now + next.duration);
        }
        Notice current = showing;
        if (current == null) {
            return;
        }
        // 高さ1080を基準に縮尺し、右寄せで描く。
        float auto = (float) height / 1080.0f;
        float s = auto;
        int panelW = 170;
        int panelH = 28;
        int iconBox = 44;
        int pad = 6;
        float logicalW = width / s;
        int x = (int) logicalW - panelW * 2 - 36;
        int y = 704;
        EquipmentNetwork.BreakNotice msg = current.data();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(s, s, 1.0f);

        // パネル。
        graphics.m_280411_(PANEL, x, y, panelW * 2, panelH * 2, 0, 0, panelW, panelH, 170, 28);

        // モンスターアイコン。
        ResourceLocation icon = MonsterIcons.get(msg.species());
        if (icon != null) {
            int icX = x + pad - 1;
            int icY = y + pad;
            graphics.m_280411_(icon, icX, icY, iconBox - 2, iconBox, 0, 0, 32, 32, 32, 32);
        }

        int textX = x + pad + iconBox + 7;
        int textY = y + pad - 1;

        // モンスター名。
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(textX, textY, 1.0f);
        graphics.m_280168_().m_85841_(2.45f, 2.45f, 1.0f);
        // The name is cut to 112 font pixels before the 2.45 scale, so it spans at most about 274
        // logical units.
        String name = mc.f_91062_.m_92834_(msg.monster().getString(), 112);
        outlined(graphics, Component.m_237113_(name).m_7532_(), 0, 0, 0xFFFFFFFF);
        graphics.m_280168_().m_85849_();

        // 通知の種類の文。
        String key = switch (msg.kind()) {
            case SEVER -> "hud.mhr.part_severed";
            case AMBUSH -> "hud.mhr.ambush";
            default -> "hud.mhr.part_broken";
        };
        // No new frame is pushed here. This translation and scale go on the frame pushed before
        // the panel, and the pop after the text closes that frame.
        graphics.m_280168_().m_252880_(textX, textY + 31, 1.0f);
        graphics.m_280168_().m_85841_(2.05f, 2.05f, 1.0f);
        outlined(graphics, Component.m_237115_(key).m_7532_(), 0, 0, 0xFFF9F4DF);
        graphics.m_280168_().m_85849_();

        RenderSystem.disableBlend();
    }

    /** 周囲8方向に暗色の文字を少しずらして重ね、縁取り付きで文字を描く。 */
    public static void outlined(GuiGraphics graphics, FormattedCharSequence text, int x, int y, int color) {
        // The eight dark copies are offset 0.55 units in each direction, and the main text is
        // drawn one unit forward in z so it sits above them.
        Font font = Minecraft.m_91087_().f_91062_;
        for (int px = -1; px <= 1; px++) {
            for (int py = -1; py <= 1; py++) {
                if (px == 0 && py == 0) {
                    continue;
                }
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(px * 0.55f, py * 0.55f, 0.0f);
                graphics.m_280649_(font, text, x, y, 0xFF090B0D, false);
                graphics.m_280168_().m_85849_();
            }
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 1.0f);
        graphics.m_280649_(font, text, x, y, color, false);
        graphics.m_280168_().m_85849_();
    }
}
