/*
 * Registers the hunter tool items and the two entity types they spawn, and implements how each
 * item is used. The registrations happen in static initializers, and all of them are skipped when
 * the creature-only runtime is on. A thrown kind spawns, on the server, a projectile that carries
 * a one-item copy of the stack. A placed kind, whether used in the air or on a block, goes through
 * place. place checks the spot with validGround, enforces the per-player barrel cap, and then
 * either spawns a barrel entity or hands off to the trap code. Air use first guesses the spot with
 * ground, which casts a look ray and falls back to a short downward probe.
 */
package dev.mhr.hunting;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

/**
 * Hunter tools: thrown bombs share one projectile entity, while barrel bombs
 * and the pitfall trap are placed on the ground.
 */
public final class HunterTools {
    /**
     * Each kind holds its registry id and its maximum stack size. placed() depends on declaration
     * order: every constant from SMALL_BARREL onward counts as placed, so a new thrown kind must
     * be declared before it and a new placed kind after it. As a result, barrel() is true for
     * exactly SMALL_BARREL, LARGE_BARREL and MEGA_BARREL.
     */
    public enum Kind {
        FLASH("flash_bomb", 5), SONIC("sonic_bomb", 10),
        DUNG("dung_bomb", 10), SMALL_BARREL("small_barrel_bomb", 10),
        LARGE_BARREL("large_barrel_bomb", 2),
        MEGA_BARREL("mega_barrel_bomb", 2),
        PITFALL("pitfall_trap", 1);
        public final String id;
        public final int stack;
        Kind(String id, int stack) { this.id = id; this.stack = stack; }
        public boolean placed() { return ordinal() >= SMALL_BARREL.ordinal(); }
        public boolean barrel() { return placed() && this != PITFALL; }
    }
    /**
     * This is null when the creature-only runtime is on, so nothing may call get() on it in that
     * mode.
     */
    public static final RegistryObject<EntityType<HunterToolProjectile>> PROJECTILE =
            CreatureOnlyRuntime.ENABLED ? null : Mhr.ENTITIES.register("hunter_bomb", () -> EntityType.Builder
                    .<HunterToolProjectile>m_20704_(HunterToolProjectile::new, MobCategory.MISC).m_20699_(.25F, .25F)
                    .m_20702_(8).m_20717_(1).m_20712_("mhr:hunter_bomb"));
    /**
     * This is null under the creature-only runtime, just like PROJECTILE, and place relies on it
     * when spawning barrels.
     */
    public static final RegistryObject<EntityType<BarrelBombEntity>> BARREL =
            CreatureOnlyRuntime.ENABLED ? null : Mhr.ENTITIES.register("barrel_bomb", () -> EntityType.Builder
                    .<BarrelBombEntity>m_20704_(BarrelBombEntity::new, MobCategory.MISC).m_20699_(.8F, 1F)
                    .m_20702_(8).m_20717_(1).m_20712_("mhr:barrel_bomb"));
    /**
     * One item is registered per kind, in declaration order, and each ToolItem keeps its kind so
     * use and place can branch on it.
     */
    private static final Map<Kind, RegistryObject<Item>> ITEMS = new EnumMap<>(Kind.class);
    static { if (!CreatureOnlyRuntime.ENABLED) for (Kind kind : Kind.values()) ITEMS.put(kind, Mhr.ITEMS.register(kind.id, () -> new ToolItem(kind))); }
    private HunterTools() {}
    public static void install(IEventBus bus) {}
    /**
     * This is only valid after registration has run, because the map stays empty under the
     * creature-only runtime.
     */
    public static Item item(Kind kind) { return ITEMS.get(kind).get(); }
    public static void display(CreativeModeTab.Output out) {
        // Creative tab entries follow the Kind declaration order.
        for (Kind kind : Kind.values()) out.m_246326_(item(kind));
    }

    /**
     * First casts a ray 4.5 blocks from the eye along the look vector against block colliders,
     * ignoring fluids. On a miss, it starts 1.1 blocks ahead of the feet horizontally and 0.6
     * blocks up, then casts 2 blocks straight down, so a player looking at the sky still finds the
     * floor in front. The fallback result can itself be a miss, and validGround rejects that.
     */
    public static BlockHitResult ground(Player player) {
        Vec3 eye = player.m_146892_();
        Vec3 far = eye.m_82549_(player.m_20154_().m_82490_(4.5));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.MISS) return hit;
        // Nothing in reach: probe straight down just in front of the player's feet.
        eye = player.m_20182_().m_82549_(player.m_20154_().m_82542_(1, 0, 1)
                .m_82541_().m_82490_(1.1)).m_82520_(0, .6, 0);
        return player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82520_(0, -2, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    }

    /**
     * Accepts only a hit on the top face of a block. The player must be alive, not spectating, and
     * within 6 blocks of the cell above (squared distance under 36). That cell must allow
     * interaction and use, be replaceable and hold no fluid, and the hit block (above.m_7495_())
     * must have a sturdy top. Because player is null-checked here, place can safely receive a
     * useOn context that has no player.
     */
    public static boolean validGround(Level level, Player player, BlockHitResult hit) {
        BlockPos above = hit.m_82425_().m_7494_();
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82434_() == Direction.UP
                && player != null && player.m_6084_() && !player.m_5833_()
                && player.m_20238_(Vec3.m_82512_(above)) < 36
                && level.m_7966_(player, hit.m_82425_())
                && player.m_36204_(above, Direction.UP, player.m_21211_())
                && level.m_8055_(above).m_247087_()
                && level.m_6425_(above).m_76178_()
                && level.m_8055_(above.m_7495_()).m_60783_(level, above.m_7495_(), Direction.UP);
    }

    public static final class ToolItem extends Item {
        public final Kind kind;
        private ToolItem(Kind kind) { super(new Properties().m_41487_(kind.stack)); this.kind = kind; }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (player.m_36335_().m_41519_(this) || !player.m_6084_() || player.m_5833_())
                return InteractionResultHolder.m_19100_(stack);
            if (kind.placed()) {
                InteractionResult result = place(level, player, stack, ground(player));
                return new InteractionResultHolder<>(result, stack);
            }
            // On the server, the projectile receives a one-item copy before the stack is shrunk,
            // so its item is unaffected by the shrink. A failed spawn passes without using
            // anything up. Creative players keep the stack, but the 12-tick cooldown and the use
            // stat apply either way.
            if (!level.f_46443_) {
                HunterToolProjectile bomb = new HunterToolProjectile(level, player);
                bomb.m_37446_(stack.m_255036_(1));
                // The throw follows the player's rotation, with a -5 pitch offset, speed 1.1 and
                // spread 0.6.
                bomb.m_37251_(player, player.m_146909_(), player.m_146908_(), -5F, 1.1F, .6F);
                if (!level.m_7967_(bomb)) return InteractionResultHolder.m_19100_(stack);
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                player.m_36335_().m_41524_(this, 12);
                player.m_36246_(Stats.f_12982_.m_12902_(this));
            }
            // The client reports success so the use is acknowledged there, while the server
            // reports consume.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            if (!kind.placed()) return InteractionResult.PASS;
            return place(context.m_43725_(), context.m_43723_(), context.m_43722_(),
                    new BlockHitResult(context.m_43720_(), context.m_43719_(),
                            context.m_8083_(), context.m_43721_()));
        }

        /**
         * Runs the same checks on both sides, so the client only predicts success when the server
         * should also accept. The pitfall handoff comes before the overlap and cap checks, so
         * those two checks apply only to barrels.
         */
        public InteractionResult place(Level level, Player player, ItemStack stack, BlockHitResult hit) {
            if (!validGround(level, player, hit) || player.m_36335_().m_41519_(this))
                return InteractionResult.FAIL;
            if (kind == Kind.PITFALL)
                return HuntItems.Trap.place(level, player, stack, hit, true);
            BlockPos pos = hit.m_82425_().m_7494_();
            // Growing the cell by 0.05 also catches a barrel standing just over the cell's edge.
            AABB clear = new AABB(pos).m_82406_(.05);
            if (!level.m_45976_(BarrelBombEntity.class, clear).isEmpty())
                return InteractionResult.FAIL;
            // Only two non-small barrels per player may be out at once.
            int owned = level.m_6443_(BarrelBombEntity.class, player.m_20191_()
                    .m_82400_(64), barrel -> player.m_20148_().equals(barrel.owner) && barrel.kind() != Kind.SMALL_BARREL).size();
            // The count only sees the owner's barrels within 64 blocks of the player's bounding
            // box. Small barrels are neither counted nor limited: with two large or mega barrels
            // out, a third is refused while small barrels still place.
            if (owned >= 2 && kind != Kind.SMALL_BARREL) return InteractionResult.FAIL;
            // The client stops here and reports success without spawning anything; only the server
            // creates the entity.
            if (level.f_46443_) return InteractionResult.m_19078_(true);
            BarrelBombEntity bomb = BARREL.get().m_20615_(level);
            if (bomb == null) return InteractionResult.FAIL;
            bomb.configure(kind, player);
            // Centred on the cell, with its feet on the cell's floor.
            bomb.m_6034_(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5);
            // If either the obstruction check or the spawn fails, the stack, cooldown and stat are
            // all left untouched.
            if (!level.m_45786_(bomb) || !level.m_7967_(bomb)) return InteractionResult.FAIL;
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            player.m_36335_().m_41524_(this, 10);
            player.m_36246_(Stats.f_12982_.m_12902_(this));
            return InteractionResult.m_19078_(false);
        }

        /**
         * Adds one gray tooltip line whose translation key is the item's description id with
         * ".desc" appended.
         */
        public void m_7373_(ItemStack stack, Level level,
                List<Component> tips, TooltipFlag flag) {
            tips.add(Component.m_237115_(this.m_5524_() + ".desc")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
