// Stand-in for the host's net.minecraftforge.client.gui.overlay.ForgeGui: draws the HUD's overlays in order, the host's own (plain here) then the mods'.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui {
    private final Minecraft minecraft;
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();
    /** The boss bars the server sent, in the order they came. */
    public final Map<UUID, LerpingBossEvent> bossEvents = new LinkedHashMap<>();
    /** The last frame's HUD, with the texts it drew. */
    public GuiGraphics drawn;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
        for (VanillaGuiOverlay vanilla : VanillaGuiOverlay.values()) {
            overlays.add(new NamedGuiOverlay(vanilla.id(), vanilla == VanillaGuiOverlay.BOSS_EVENT_PROGRESS ? this::bossBars : (gui, graphics, partial, width, height) -> { }));
        }
    }

    /** Each boss bar, down the screen, after Forge's event, which may hide it or change its spacing. */
    private void bossBars(ForgeGui gui, GuiGraphics graphics, float partial, int width, int height) {
        int y = 12;
        for (LerpingBossEvent event : List.copyOf(bossEvents.values())) {
            CustomizeGuiOverlayEvent.BossEventProgress progress = new CustomizeGuiOverlayEvent.BossEventProgress(graphics, partial, event, 19);
            if (!MinecraftForge.EVENT_BUS.post(progress)) graphics.m_280430_(minecraft.f_91062_, event.m_18861_(), width / 2, y - 9, 0xFFFFFF);
            y += progress.getIncrement();
        }
    }

    /** The overlays in drawing order, to which the registration event adds. */
    public List<NamedGuiOverlay> overlays() {
        return overlays;
    }

    /** The HUD: each overlay between its pre and post events (a cancelled pre skips it), all between the GUI's events; hidden with the HUD. */
    public void render(GuiGraphics graphics, float partial) {
        drawn = graphics;
        if (minecraft.f_91066_.f_92062_ || MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, partial))) return;
        int width = graphics.m_280182_(), height = graphics.m_280206_();
        for (NamedGuiOverlay overlay : List.copyOf(overlays)) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(minecraft.m_91268_(), graphics, partial, overlay))) continue;
            overlay.overlay().render(this, graphics, partial, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(minecraft.m_91268_(), graphics, partial, overlay));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partial));
    }
}
