/*
 * Holds client-side hitbox debug state (an on flag, a part filter and a render mode), which
 * settings changes and logout resets. Renderers query it to learn whether outlines show, whether a
 * part passes the filter, and which colour a part gets. Part ids come from the rig profile that
 * CombatRigs finds for the entity type's registry key. It also draws a HUD panel with the mode,
 * the filter, a colour legend, the focused creature's action and age, and the command that
 * switches mode.
 */
package dev.mhr.combat.rig.client;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.rig.CombatRigPreview;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Subscribing on the client event bus is what registers logout and overlay as handlers.
 */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class CombatRigDebug {
    private static boolean enabled;
    /**
     * The defaults "all" and "outline" are restored by logout.
     */
    private static String part = "all";
    private static String mode = "outline";

    public static void settings(boolean value, String selected, String renderMode) {
        enabled = value;
        // An empty string keeps the previous filter or mode, so a caller can change just the flag.
        if (!selected.isEmpty()) part = selected;
        if (!renderMode.isEmpty()) mode = renderMode;
        // The flag is also forwarded to the object returned by m_91290_, whose m_114377_ gates
        // both outlines and the overlay.
        Minecraft.m_91087_().m_91290_().m_114473_(value);
    }

    public static boolean outlines(Entity entity) {
        // Valstrax shows part outlines by default while the debug view is switched off.
        boolean valstrax = !enabled && entity instanceof ValstraxAssaultEntity;
        // When enabled in wireframe mode, this returns false for every entity, Valstrax included.
        return ((enabled && mode.equals("outline")) || valstrax)
                && entity instanceof CombatBody
                && Minecraft.m_91087_().m_91290_().m_114377_();
    }

    /**
     * Takes the first profile part whose index matches; returns "unknown" when there is no profile
     * or no such part.
     */
    private static String partId(Entity entity, int index) {
        return CombatRigs.find(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()), true)
                .flatMap(p -> p.parts().stream().filter(v -> v.index() == index).findFirst())
                .map(CombatRigProfile.Part::id).orElse("unknown");
    }

    /**
     * Checks are substring tests in order, and the first match wins: "left_wing" gives 0xFBBF24,
     * and "forearm" also matches "arm". Ids with no match, including "unknown", get 0xA6C8FF.
     */
    public static int colour(Entity entity, int index) {
        String id = partId(entity, index);
        if (id.contains("head")) return 0x60A5FA;
        if (id.contains("neck")) return 0xC4B5FD;
        if (id.contains("body")) return 0x86EFAC;
        if (id.contains("wing") || id.contains("arm")) return 0xFBBF24;
        if (id.contains("leg") || id.contains("claw")) return 0xF9A8D4;
        if (id.contains("tail")) return 0x2DD4BF;
        return 0xA6C8FF;
    }

    private static String label(String id) {
        return switch (id) {
            case "all" -> "全部部位";
            case "head" -> "头部";
            case "neck" -> "颈部";
            case "body" -> "躯干";
            case "left_wing" -> "左翼";
            case "right_wing" -> "右翼";
            case "left_leg" -> "左腿";
            case "right_leg" -> "右腿";
            case "tail" -> "尾部";
            default -> id;
        };
    }

    /**
     * While disabled, every part passes the filter. Otherwise the part id must equal the filter
     * exactly, unlike the substring tests in colour, and an entity with no profile shows nothing.
     */
    public static boolean visible(Entity entity, int index) {
        if (!enabled || part.equals("all")) return true;
        return CombatRigs.find(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()), true)
                .map(p -> p.parts().stream().anyMatch(v -> v.index() == index && v.id().equals(part)))
                .orElse(false);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        enabled = false;
        part = "all";
        mode = "outline";
        // Besides resetting the fields, logout discards rig data that CombatRigs holds on the
        // client.
        CombatRigs.clearClient();
    }

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.m_91087_();
        // The panel is skipped when debug is off, when there is no player, when f_92062_ is set,
        // or when m_114377_ is false.
        if (!enabled || client.f_91074_ == null || client.f_91066_.f_92062_ || !client.m_91290_().m_114377_()) return;
        GuiGraphics graphics = event.getGuiGraphics();
        ArrayList<String> lines = new ArrayList<>();
        lines.add("受击区域 · " + (mode.equals("outline") ? "部位外轮廓" : "细分线框（开发调试）"));
        lines.add("当前显示：" + label(part));
        if (part.equals("all")) {
            lines.add("蓝：头  紫：颈  绿：躯干");
            lines.add("黄：翼/前肢  粉：腿  青：尾");
        }
        lines.add("红：攻击窗口");
        Entity focused = client.f_91076_;
        // A focused part entity is replaced by its parent, so aiming at a limb shows the whole
        // creature's action.
        if (focused instanceof PartEntity<?> proxy) focused = proxy.getParent();
        if (focused instanceof ConfiguredCombatBody configured) {
            // The ROOT locale keeps a dot decimal separator; an age of 12.5 prints as "12.50
            // tick".
            lines.add(configured.combatAction() + " · " + String.format(Locale.ROOT, "%.2f", configured.combatActionAge(client.m_91296_())) + " tick");
        }
        if (focused instanceof CombatRigPreview preview && preview.previewPaused()) lines.add("暂停预览 · 不造成伤害");
        if (mode.equals("wireframe")) lines.add("白：本体框  青：躯干拟合参考");
        // The panel shows the command for the mode that is not active.
        lines.add("/mhr_hitboxes mode " + (mode.equals("outline") ? "wireframe" : "outline"));
        // Panel width is the widest line in font pixels plus 12 of padding; the 160 fallback
        // applies only to an empty list.
        int width = lines.stream().mapToInt(client.f_91062_::m_92895_).max().orElse(160) + 12;
        int height = 8 + lines.size() * 12;
        // Height is 8 plus 12 per line (for example, 6 lines give 80), and the panel's bottom edge
        // sits 42 pixels above the height given by m_85446_.
        int top = client.m_91268_().m_85446_() - height - 42;
        graphics.m_280509_(6, top, 6 + width, top + height, 0xB0000000);
        for (int i = 0; i < lines.size(); i++) {
            // The title line is white and the remaining lines are a pale blue-grey.
            graphics.m_280056_(client.f_91062_, lines.get(i), 12, top + 5 + i * 12, i == 0 ? 0xFFFFFF : 0xD2DDEB, false);
        }
    }
}
