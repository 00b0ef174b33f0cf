/*
 * Turns a skill name into a usable item: the constructor picks item properties from the name, and
 * each of the three interaction overrides leads to activate once its own checks pass. Placement
 * tools first resolve an upward-facing block top, taken either from the clicked face or from a
 * fresh ray pick. activate does its work on the server only. It first checks a per-player cooldown
 * kept in persistent data under a key built from the name, then runs the branch for the skill.
 * Afterwards it stores the new end time, spends the stack and shows a status message. Every
 * failure reports through fail, which returns false.
 */
package dev.mhr.creature.felyne;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Item that lets a player use a Felyne support skill directly. */
public final class FelyneToolItem extends Item {
  /**
   * Skill name that selects the branch in activate, the placement flag, the cooldown, the timer
   * key and the tooltip keys.
   */
  public final String tool;

  public FelyneToolItem(String skill) {
    super(properties(skill));
    tool = skill;
  }

  /**
   * The two groups use different builder calls, so each name gets exactly one of them: the eight
   * listed names and dragonator use m_41503_, and any other name uses m_41487_(16).
   */
  private static Item.Properties properties(String skill) {
    return switch (skill) {
      case "horn", "drum", "powerup", "boomerang", "pilfer", "ballista", "pouch",
           "lottery" -> new Item.Properties().m_41503_(128);
      case "dragonator" -> new Item.Properties().m_41503_(32);
      default -> new Item.Properties().m_41487_(16);
    };
  }

  /** Whether this tool is placed on a block top instead of used where the player stands. */
  private boolean placement() {
    // Dragonator is listed here, so it gets a checked block target even though activate gives it
    // its own branch; lottery is not listed, so its spot comes from groundAhead instead.
    return switch (tool) {
      case "barrel", "bubble", "herb", "vase", "trap", "mine", "pitfall", "clover",
           "clover_bat", "fireworks", "mist", "summon", "dragonator" -> true;
      default -> false;
    };
  }

  /**
   * Unknown names fall back to 100. Example: horn stores an end time 900 past the current level
   * value, and the tooltip shows 900/20 = 45.
   */
  public static int cooldown(String skill) {
    return switch (skill) {
      case "horn" -> 900; case "drum", "herb", "vase", "trap", "pitfall", "fireworks",
           "acorn" -> 1200;
      case "clover", "clover_bat", "dragonator", "powerup", "lottery" -> 2400;
      case "barrel", "spinning_bomb" -> 240; case "boomerang", "pilfer", "ballista" -> 60;
      case "bubble", "mine", "mist", "summon", "endemic", "shockbug", "flash",
           "wyvernblast" -> 400; case "pouch" -> 20; default -> 100;
    };
  }

  /**
   * Persistent-data key holding the value at which this tool is usable again; it is keyed by name
   * only, so two items with the same name share one cooldown.
   */
  private static String timer(String skill) { return "mhr_felyne_tool_" + skill; }

  /**
   * True when m_7500_ holds or the level value has reached the stored end time.
   */
  public boolean ready(Player p) {
    return p.m_7500_() || p.m_9236_().m_46467_() >= p.getPersistentData().m_128454_(timer(tool));
  }

  /**
   * When not ready, reapplies the remaining time to this item through m_41524_ and reports it
   * rounded up in twenties, e.g. 21 remaining gives (21+19)/20 = 2.
   */
  private boolean check(Player p) {
    // Under m_7500_, m_41527_ is called on this item before the ready test.
    if (p.m_7500_()) p.m_36335_().m_41527_(this);
    if (ready(p)) return true;
    // Capped at 72000 so the long difference always fits the int.
    int left = (int) Math.min(72_000, p.getPersistentData().m_128454_(timer(tool)) - p.m_9236_().m_46467_());
    p.m_36335_().m_41524_(this, left);
    p.m_5661_(Component.m_237110_("gui.mhr.felyne.tool_cooldown", (left + 19) / 20), true);
    return false;
  }

  @Override public InteractionResult m_6225_(UseOnContext ctx) {
    Player p = ctx.m_43723_();
    if (p == null) return InteractionResult.PASS;
    // Non-placement tools ignore the clicked block and take the same path as plain use.
    if (!placement()) return m_7203_(ctx.m_43725_(), p, ctx.m_43724_()).m_19089_();
    // Target is the centre of the clicked block, lifted .03 above the hit height.
    Vec3 target = new Vec3(ctx.m_8083_().m_123341_() + .5, ctx.m_43720_().f_82480_ + .03,
        ctx.m_8083_().m_123343_() + .5);
    // Only a top face counts, and m_36204_ is tested against the block above the clicked one.
    if (ctx.m_43719_() != Direction.UP
        || !p.m_36204_(ctx.m_8083_().m_7494_(), ctx.m_43719_(), ctx.m_43722_())) {
      fail(p, "surface");
      return InteractionResult.FAIL;
    }
    // m_19078_ with the client flag gives each side its own success result.
    return activate(p, ctx.m_43724_(), target) ? InteractionResult.m_19078_(ctx.m_43725_().f_46443_)
        : InteractionResult.FAIL;
  }

  @Override public InteractionResult m_6880_(ItemStack stack, Player p, LivingEntity target,
                                             InteractionHand hand) {
    // Using the item on a living entity ignores that entity and behaves exactly like plain use.
    return m_7203_(p.m_9236_(), p, hand).m_19089_();
  }

  @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p,
                                                              InteractionHand hand) {
    // Non-placement tools act at the player's own position.
    Vec3 target = p.m_20182_();
    if (placement()) {
      // Placement tools re-pick the looked-at block without fluids; a miss, a non-top face or a
      // hit for which m_20238_ exceeds 25 is rejected.
      BlockHitResult hit = m_41435_(level, p, ClipContext.Fluid.NONE);
      if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP
          || p.m_20238_(hit.m_82450_()) > 25.0) {
        fail(p, "surface");
        return InteractionResultHolder.m_19100_(p.m_21120_(hand));
      }
      target = new Vec3(hit.m_82425_().m_123341_() + .5,
          hit.m_82450_().f_82480_ + .03, hit.m_82425_().m_123343_() + .5);
      // Unlike the surface check, this refusal sends no fail message.
      if (!p.m_36204_(hit.m_82425_().m_7494_(), hit.m_82434_(), p.m_21120_(hand)))
        return InteractionResultHolder.m_19100_(p.m_21120_(hand));
    }
    return activate(p, hand, target)
        ? InteractionResultHolder.m_19092_(p.m_21120_(hand), level.f_46443_)
        : InteractionResultHolder.m_19100_(p.m_21120_(hand));
  }

  /** Activates after checking the hand still holds this exact item. Cooldowns don't apply in creative. */
  public boolean activate(Player p, InteractionHand hand, Vec3 target) {
    // On the client this reports success without doing anything; all effects and costs happen on
    // the server.
    if (p.m_9236_().f_46443_) return true;
    // check runs before the held-item test, so an item on cooldown reports its remaining time even
    // when later checks would fail too.
    if (!check(p)) return false;
    ItemStack held = p.m_21120_(hand);
    // The stack in the given hand must be this very item; m_5833_ players are refused.
    if (held.m_41720_() != this || p.m_5833_()) return false;
    // Name captured before the stack is spent below.
    Component usedName = held.m_41786_();
    // Both placement checks use the caller's target: m_6857_ must accept its block, then a 0.7 by
    // 0.8 box standing on it must pass m_45772_.
    if (placement() && !p.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(target)))
      return fail(p, "space");
    if (placement() && !p.m_9236_().m_45772_(new AABB(
        target.f_82479_ - .35, target.f_82480_, target.f_82481_ - .35,
        target.f_82479_ + .35, target.f_82480_ + .8, target.f_82481_ + .35)))
      return fail(p, "space");
    if (tool.equals("dragonator")) {
      // The fourth argument is true unless f_35937_ is set, the same flag that skips spending
      // below.
      if (!FelyneDragonatorEntity.place(p, target, held, !p.m_150110_().f_35937_, false))
        return fail(p, "space");
    } else if (tool.equals("pouch")) {
      boolean collected = false;
      // Pouch takes item entities within 4 of the player's box that mayCollect accepts and that a
      // collider ray from the eye reaches without a hit; it succeeds if at least one stack shrank,
      // and a partly inserted stack stays on the ground with the remainder.
      for (ItemEntity item : p.m_9236_().m_6443_(ItemEntity.class, p.m_20191_().m_82400_(4), e -> mayCollect(p, e))) {
        if (p.m_9236_().m_45547_(new ClipContext(p.m_146892_(), item.m_20191_().m_82399_(),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_6662_() != HitResult.Type.MISS) continue;
        ItemStack stack = item.m_32055_();
        int count = stack.m_41613_();
        p.m_150109_().m_36054_(stack); collected |= stack.m_41613_() < count;
        if (stack.m_41619_()) item.m_146870_(); else item.m_32045_(stack);
      }
      if (!collected) return fail(p, "collect");
    } else if (tool.equals("lottery")) {
      Vec3 t = groundAhead(p);
      if (t == null) return fail(p, "surface");
      // 30 of 100 rolls place a dragonator built from a fresh stack of the registered prop, not
      // the held lottery item; the other 70 place one of six gadgets chosen evenly. Both use the
      // groundAhead spot, not target.
      if (p.m_217043_().m_188503_(100) < 30) {
        if (!FelyneDragonatorEntity.place(p, t, new ItemStack(FelyneModule.PROPS.get("dragonator").get()),
            false, true)) return fail(p, "space");
      } else FelyneGadget.place(p, new FelyneSkill[]{FelyneSkill.HERB, FelyneSkill.VASE, FelyneSkill.BUBBLE,
          FelyneSkill.SHOCK, FelyneSkill.MINE, FelyneSkill.SUMMON}[p.m_217043_().m_188503_(6)], t, null);
    } else if (tool.equals("horn")) {
      // Radius 8 around the player.
      for (LivingEntity ally : FelyneSupport.allies(p, p.m_20182_(), 8))
        ally.m_5634_(8);
      FelyneGadget.effect(p, p.m_20182_(), 900);
    } else if (tool.equals("drum")) {
      for (LivingEntity ally : FelyneSupport.allies(p, p.m_20182_(), 8)) {
        ally.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 600)); ally.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600));
      }
      FelyneGadget.effect(p, p.m_20182_(), 910);
    } else if (tool.equals("powerup")) {
      for (LivingEntity ally : FelyneSupport.allies(p, p.m_20182_(), 8))
        if (ally instanceof FelyneEntity pet)
          pet.strengthenSupport(1800);
      p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 300));
      FelyneGadget.effect(p, p.m_20182_(), 912);
    } else if (tool.equals("acorn")) {
      // At full health the acorn fails outside m_7500_, so nothing is spent.
      if (p.m_21223_() >= p.m_21233_() && !p.m_7500_()) return fail(p, "health");
      p.m_5634_(8);
      p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100));
      FelyneGadget.effect(p, p.m_20182_(), 810);
    } else {
      // All remaining names go through skill, which throws for a name it lacks; placement names
      // become a gadget at target, others are thrown by the player.
      FelyneSkill placedSkill = skill(tool);
      if (placement()) {
        FelyneGadget gadget = FelyneGadget.place(p, placedSkill, target, null);
        // clover_bat is the clover gadget with releaseClover called right after placing.
        if (tool.equals("clover_bat")) gadget.releaseClover();
      } else FelyneGadget.throwByPlayer(p, placedSkill);
    }
    // End time is the current level value plus the cooldown, written both to persistent data,
    // which ready reads, and to m_36335_.
    if (!p.m_7500_()) {
      int cd = cooldown(tool);
      p.getPersistentData().m_128356_(timer(tool), p.m_9236_().m_46467_() + cd);
      p.m_36335_().m_41524_(this, cd);
    }
    // The dragonator is used up whole; other damageable tools lose durability instead.
    if (!p.m_150110_().f_35937_) {
      // Stacks for which m_41763_ is false are shrunk by one as well.
      if (tool.equals("dragonator") || !held.m_41763_()) held.m_41774_(1);
      else held.m_41622_(1, p, e -> e.m_21190_(hand));
    }
    // Dragonator must skip this, since skill has no entry for it and would throw.
    if (!tool.equals("dragonator")) FelyneSounds.tool(p, target, skill(tool).action);
    p.m_5661_(Component.m_237110_(placement() ? "gui.mhr.felyne.tool_placed" : "gui.mhr.felyne.tool_used",
        usedName), true);
    p.m_21011_(hand, true);
    return true;
  }

  /** Finds a free, usable surface 1.5 blocks in front of the player for Lottery. */
  private Vec3 groundAhead(Player p) {
    // Only yaw is used, so the point lies 1.5 ahead horizontally whatever the pitch; the ray then
    // runs from 2 above it to 3 below it.
    Vec3 look = Vec3.m_82498_(0, p.m_146908_()).m_82490_(1.5);
    Vec3 pos = p.m_20182_().m_82549_(look);
    BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(pos.m_82520_(0, 2, 0),
        pos.m_82520_(0, -3, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
    if (block.m_6662_() != HitResult.Type.BLOCK || block.m_82434_() != Direction.UP
        || !p.m_36204_(block.m_82425_().m_7494_(), block.m_82434_(), p.m_21205_())) return null;
    Vec3 out = new Vec3(block.m_82425_().m_123341_() + .5, block.m_82450_().f_82480_ + .03,
        block.m_82425_().m_123343_() + .5);
    // This clearance box is larger than the one in activate: 1.4 wide and 1.5 tall.
    return p.m_9236_().m_6857_().m_61937_(block.m_82425_()) && p.m_9236_().m_45772_(new AABB(
        out.f_82479_ - .7, out.f_82480_, out.f_82481_ - .7,
        out.f_82479_ + .7, out.f_82480_ + 1.5, out.f_82481_ + .7)) ? out : null;
  }

  /**
   * Returns false so callers can write return fail(...).
   */
  private boolean fail(Player p, String reason) {
    p.m_5661_(Component.m_237115_("gui.mhr.felyne.fail." + reason), true);
    return false;
  }

  /**
   * Several names share one skill: pouch and summon map to SUMMON, ballista to WIRE, trap to
   * SHOCK, clover_bat to CLOVER. Dragonator has no entry and throws.
   */
  public static FelyneSkill skill(String tool) {
    return switch (tool) {
      case "horn" -> FelyneSkill.HORN; case "drum" -> FelyneSkill.DRUM;
      case "barrel" -> FelyneSkill.BARREL; case "bubble" -> FelyneSkill.BUBBLE;
      case "herb" -> FelyneSkill.HERB; case "ballista" -> FelyneSkill.WIRE;
      case "boomerang" -> FelyneSkill.BOOMERANG; case "vase" -> FelyneSkill.VASE;
      case "trap" -> FelyneSkill.SHOCK; case "mine" -> FelyneSkill.MINE;
      case "acorn" -> FelyneSkill.ACORN;
      case "pouch", "summon" -> FelyneSkill.SUMMON;
      case "spinning_bomb" -> FelyneSkill.SPINNING_BOMB; case "flash" -> FelyneSkill.FLASH;
      case "shockbug" -> FelyneSkill.SHOCKBUG; case "pilfer" -> FelyneSkill.PILFER;
      case "pitfall" -> FelyneSkill.PITFALL; case "wyvernblast" -> FelyneSkill.WYVERNBLAST;
      case "endemic" -> FelyneSkill.ENDEMIC;
      case "clover", "clover_bat" -> FelyneSkill.CLOVER;
      case "fireworks" -> FelyneSkill.FIREWORKS; case "mist" -> FelyneSkill.MIST;
      case "lottery" -> FelyneSkill.LOTTERY; case "powerup" -> FelyneSkill.POWERUP;
      default -> throw new IllegalArgumentException(tool);
    };
  }

  private static boolean mayCollect(Player player, ItemEntity item) {
    // Rejects entities failing m_6084_ or passing m_32063_; otherwise reads the saved tag and
    // allows collection when Owner is absent or equals the player's m_20148_.
    if (!item.m_6084_() || item.m_32063_()) return false;
    CompoundTag tag = new CompoundTag(); item.m_7380_(tag);
    return !tag.m_128403_("Owner") || tag.m_128342_("Owner").equals(player.m_20148_());
  }

  /**
   * The cooldown line shows the cooldown divided by 20, rounded down, e.g. barrel 240 gives 12;
   * the device_interact hint goes only on placement tools other than dragonator.
   */
  @Override public void m_7373_(ItemStack stack, Level level, List<Component> tips,
                                TooltipFlag flag) {
    tips.add(Component.m_237115_("item.mhr.felyne.tool_" + tool + ".desc").m_130940_(ChatFormatting.GRAY));
    tips.add(Component.m_237110_("gui.mhr.felyne.tool_cooldown",
        cooldown(tool) / 20).m_130940_(ChatFormatting.DARK_GRAY));
    tips.add(Component.m_237115_("gui.mhr.felyne.creative_free").m_130940_(ChatFormatting.DARK_GRAY));
    if (placement() && !tool.equals("dragonator"))
      tips.add(Component.m_237115_("gui.mhr.felyne.device_interact").m_130940_(ChatFormatting.DARK_GRAY));
  }
}
