/*
 * Chooses and draws the item a felyne holds in its right paw, as a GeckoLib layer on its renderer.
 * getStackForBone picks the stack from the cat's current action: the cat's own item for melee or
 * no action, otherwise a prop fetched by key through tool. tool builds each prop stack once from
 * FelyneModule.PROPS and caches it. getTransformTypeForStack then picks how the item is posed, and
 * renderStackForBone offsets, turns and scales it around the paw before drawing.
 */
package dev.mhr.creature.felyne.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mhr.creature.felyne.FelyneActions;
import dev.mhr.creature.felyne.FelyneCombat;
import dev.mhr.creature.felyne.FelyneEntity;
import dev.mhr.creature.felyne.FelyneModule;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.RegistryObject;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

final class FelyneHeldTools extends BlockAndItemGeoLayer<FelyneEntity> {

    FelyneHeldTools(FelyneRenderer renderer) {
        super(renderer);
    }

    /**
     * Prop stacks by key, shared by every felyne. A key absent from PROPS caches the empty stack
     * and keeps returning it.
     */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    static ItemStack tool(String key) {
        return STACKS.computeIfAbsent(key, k -> {
            RegistryObject<Item> item = FelyneModule.PROPS.get(k);
            return item == null ? ItemStack.f_41583_ : new ItemStack((ItemLike) item.get());
        });
    }

    /**
     * True for actions FelyneCombat calls melee, plus four basic attack actions; these show the
     * cat's own weapon instead of a prop.
     */
    static boolean melee(String action) {
        return FelyneCombat.melee(action) || action.equals("attack") || action.equals("combo")
                || action.equals("counter") || action.equals("tornado");
    }

    @Override
    protected ItemStack getStackForBone(GeoBone bone, FelyneEntity cat) {
        // Only the right paw carries an item; every other bone gets the empty stack.
        if (!bone.getName().equals("paw_right")) return ItemStack.f_41583_;
        String action = cat.action();
        // A melee action, or no action at all, shows the cat's own main-hand item.
        if (melee(action) || action.isEmpty()) return cat.m_21205_();
        // Combat actions other than the bomb and the two ranged ones fall through to the empty
        // key.
        if (FelyneCombat.contains(action)) {
            String weapon = switch (action) {
                case "small_bomb" -> "barrel";
                case "ranged_ready", "ranged_throw" -> "boomerang";
                default -> "";
            };
            return tool(weapon);
        }
        // After the action passes its event tick the prop is no longer drawn, except for horn,
        // drum and barrel, which stay in the paw for the whole action.
        if (cat.actionAge() > FelyneActions.get(action).eventTick()
                && !action.equals("horn") && !action.equals("drum") && !action.equals("barrel")) {
            return ItemStack.f_41583_;
        }
        String key = switch (action) {
            case "small_bomb" -> "barrel";
            case "ranged_ready", "ranged_throw" -> "boomerang";
            case "shock" -> "trap";
            case "wire" -> "ballista";
            // These actions use their own name as the prop key.
            case "clover", "fireworks", "mist", "lottery", "powerup", "bubble", "horn", "drum",
                 "barrel", "herb", "vase", "boomerang", "flash", "shockbug", "pitfall", "wyvernblast", "mine",
                 "acorn", "spinning_bomb", "endemic", "pilfer" -> action;
            case "summon" -> "summon";
            default -> "";
        };
        return tool(key);
    }

    @Override
    protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, FelyneEntity cat) {
        // Swords and axes use the in-hand transform so they are gripped like weapons; any other
        // item uses the fixed transform.
        return stack.m_41720_() instanceof SwordItem || stack.m_41720_() instanceof AxeItem
                ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIXED;
    }

    @Override
    protected void renderStackForBone(PoseStack pose, GeoBone bone, ItemStack stack, FelyneEntity cat,
                                      MultiBufferSource buffers, float partial, int light, int overlay) {
        // The matching pop below keeps this offset, rotation and scale from carrying over into
        // later layers.
        pose.m_85836_();
        pose.m_85837_(0.02D, -0.03D, -0.12D);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        // The barrel prop is drawn at 1.2 against 0.7 for everything else.
        float scale = cat.action().equals("barrel") ? 1.2F : 0.7F;
        pose.m_85841_(scale, scale, scale);
        super.renderStackForBone(pose, bone, stack, cat, buffers, partial, light, overlay);
        pose.m_85849_();
    }
}
