/*
 * Renders a gadget entity from FelyneEffects and item models, and draws nothing beyond the
 * effects' camera range. A gadget with an effect id shows only that standard effect and returns
 * early. Otherwise an item model chosen by kind and activation is drawn, followed by a
 * kind-specific standard effect. Each push is popped before the base renderer runs.
 */
package dev.mhr.creature.felyne.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mhr.creature.felyne.FelyneGadget;
import dev.mhr.creature.felyne.FelyneSkill;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;

public final class FelyneGadgetRenderer extends EntityRenderer<FelyneGadget> {
    private final ItemRenderer items;

    public FelyneGadgetRenderer(EntityRendererProvider.Context context) { super(context); this.items = context.m_174025_(); }

    /**
     * Returns the block atlas; the visuals come from the item and effect renderers.
     */
    @Override public ResourceLocation m_5478_(FelyneGadget gadget) { return InventoryMenu.f_39692_; }

    @Override public void m_7392_(FelyneGadget gadget, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        if (!FelyneEffects.visible(gadget)) return;
        // Age includes the partial tick so the spin, bob and effect timing animate smoothly
        // between ticks.
        pose.m_85836_(); float age = gadget.f_19797_ + partial;
        if (gadget.effectId() >= 0) {
            // Effect 810 is drawn at 0.3 scale. This path pops its own push and skips the base
            // renderer.
            if (gadget.effectId() == 810) pose.m_85841_(.3F, .3F, .3F);
            FelyneEffects.standard(gadget.effectId(), age, false, pose, buffers, gadget.m_19879_()); pose.m_85849_(); return;
        }
        // An empty key means no item model, and unlisted kinds show the barrel.
        String key = switch (gadget.kind()) {
            case BARREL -> "barrel"; case PITFALL -> "pitfall";
            case MINE -> "mine"; case ENDEMIC -> "endemic"; case VASE -> "vase";
            case PILFER -> "pilfer"; case BOOMERANG -> "boomerang"; case SHOCK -> "trap";
            case HERB -> "herb"; case MIST -> "mist"; case SHOCKBUG -> "shockbug";
            case WIRE -> "ballista"; case FLASH -> "flash"; case FIREWORKS -> "fireworks";
            case WYVERNBLAST -> "wyvernblast"; case CLOVER -> gadget.activated() ? "clover_bat" : "clover"; case SUMMON -> "pouch";
                case SPINNING_BOMB -> "spinning_bomb";
                case BUBBLE, TORNADO -> "";
            default -> "barrel";
        };
        if (!key.isEmpty()) {
            pose.m_85836_();
            // Boomerang, pilfer and spinning bomb spin 30 degrees per tick; other kinds turn by
            // negative yaw.
            if (gadget.kind() == FelyneSkill.BOOMERANG || gadget.kind() == FelyneSkill.PILFER || gadget.kind() == FelyneSkill.SPINNING_BOMB) pose.m_252781_(Axis.f_252436_.m_252977_(age * 30.0F));
            else pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
            pose.m_85837_(0.0D, 0.425D, 0.0D);
            // An activated clover is drawn smaller than the default 0.85.
            float scale = gadget.kind() == FelyneSkill.CLOVER && gadget.activated() ? 0.30F : 0.85F; pose.m_85841_(scale, scale, scale);
            items.m_269128_(FelyneHeldTools.tool(key), ItemDisplayContext.GROUND, light, OverlayTexture.f_118083_, pose, buffers, gadget.m_9236_(), gadget.m_19879_());
            pose.m_85849_();
        }
        // -1 means no effect, and for some kinds activation switches to a second id.
        int effect = switch (gadget.kind()) {
            case FIREWORKS -> 1001; case WIRE -> -1; case MINE -> -1;
                case SPINNING_BOMB -> 821;
            // The mist variant comes from the UUID hash mod 3, so each entity keeps one of
            // 2040-2042.
            case MIST -> 2040 + Math.floorMod(gadget.m_20148_().hashCode(), 3); case CLOVER -> gadget.activated() ? 2004 : -1;
            case VASE -> 300; case SUMMON -> 310; case ENDEMIC -> 830;
            case SHOCK -> gadget.activated() ? 11 : 10; case PITFALL -> gadget.activated() ? 22 : 20;
            case WYVERNBLAST -> 100; case SHOCKBUG -> 30; case FLASH -> 501; case BARREL -> 3;
                case BUBBLE -> 800;
            default -> -1;
        };
        if (effect >= 0) {
            pose.m_85836_();
            if (gadget.kind() == FelyneSkill.BUBBLE) {
                // The bubble bobs 0.06 above and below a height of 0.45.
                pose.m_85837_(0.0D, 0.45D + Math.sin(age * 0.08D) * 0.06D, 0.0D);
                pose.m_85841_(0.65F, 0.65F, 0.65F);
            }
            // Passes sustained as true, so looping emitters keep running for as long as the gadget
            // exists.
            FelyneEffects.standard(effect, age, true, pose, buffers, gadget.m_19879_());
            pose.m_85849_();
        }
        pose.m_85849_(); super.m_7392_(gadget, yaw, partial, pose, buffers, light);
    }
}
