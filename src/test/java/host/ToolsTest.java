package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.combat.Blights;
import dev.mhr.combat.CureItem;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.TigrexModule;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.equipment.EquipmentModule;
import dev.mhr.equipment.EquipmentNetwork;
import dev.mhr.equipment.QuickItems;
import dev.mhr.equipment.Sharpness;
import dev.mhr.equipment.SharpnessCombat;
import dev.mhr.equipment.SharpnessRules;
import dev.mhr.hunting.BarrelBombEntity;
import dev.mhr.hunting.HunterSupplies;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.hunting.KhezuHunt;
import dev.mhr.hunting.TrapEntity;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sharpness and the whetstone, the quick pouch, cures and supplies, and the hunter's tools, from the start. */
class ToolsTest {
    private static final AABB AROUND = new AABB(-30, 50, -30, 30, 90, 30);
    private final ServerPlayer player = Started.HOST.player;

    @BeforeEach
    void reset() {
        Started.reset();
    }

    /** Sends a quick pouch request as the mod's client does: 20 uses a slot, 21 a click in the pouch panel. */
    private static void pouch(int action, String json) {
        Started.onServer(() -> {
            EquipmentNetwork.CHANNEL.sendToServer(new EquipmentNetwork.QuickRequest(action, json));
            return null;
        });
    }

    /** Sends the sharpen key's request as the mod's client does: a press while sharpening cancels. */
    private static void sharpenKey(boolean cancel) {
        Started.onServer(() -> {
            EquipmentNetwork.CHANNEL.sendToServer(new EquipmentNetwork.Request(cancel));
            return null;
        });
    }

    /** A Khezu Great Sword in the player's hand, its edge set to the sharpness points given. */
    static ItemStack heldSword(int edge) {
        // The second tick puts the player back on the ground.
        Started.run("/give mhr:khezu_greatsword", "/tick 2");
        ItemStack sword = Started.HOST.player.m_21205_();
        Started.onServer(() -> {
            Sharpness.set(sword, edge);
            return null;
        });
        return sword;
    }

    @Test
    void aSlashWearsTheEdgeTheMeterShowsAndTheRulesSentToTheClientReadItAlike() {
        KhezuEntity khezu = HunterDataTest.khezuAhead(true);
        Started.run("/give mhr:khezu_greatsword", "/tick 1");
        ItemStack sword = player.m_21205_();
        // The held sword is given its stored edge and capacity, which the client's meter draws.
        assertEquals(300, sword.m_41783_().m_128451_(Sharpness.CAPACITY_KEY));
        assertEquals(300, sword.m_41783_().m_128451_(Sharpness.KEY));
        // Bands 60 red, 50 orange: 61 is orange's first point, and a slash's cost takes it into red.
        Started.onServer(() -> {
            Sharpness.set(sword, 61);
            return null;
        });
        String out = Started.run("/press 0", "/press 9", "/tick 60");
        assertTrue(khezu.m_21223_() < khezu.m_21233_(), out);
        // A slash that bounces off a hard part costs more than one that cuts.
        assertTrue(Sharpness.remaining(sword) <= 60, out);
        assertEquals(0, (int) Started.onServer(() -> Sharpness.level(sword)), out);
        // What the server sends at login and reload: the client takes the rules and reads the same band.
        SharpnessRules.client(Started.onServer(() -> SharpnessRules.JSON.toJson(SharpnessRules.server())));
        assertEquals(0, Sharpness.level(sword));
        assertEquals(0.5, Sharpness.multiplier(sword));
    }

    @Test
    void sharpeningStopsOnAStepOrASecondPressAndAFullEdgeIsNotSharpened() {
        ItemStack sword = heldSword(1);
        sharpenKey(false);
        assertTrue(SharpnessCombat.busy(player));
        Started.onServer(() -> {
            player.m_6034_(1.0, 64, 0.5);
            return null;
        });
        Started.run("/tick 81");
        assertFalse(SharpnessCombat.busy(player));
        assertFalse(player.m_21023_(EquipmentModule.SHARPENING.get()));
        assertEquals(1, Sharpness.remaining(sword));
        sharpenKey(false);
        sharpenKey(true);
        Started.run("/tick 81");
        assertEquals(1, Sharpness.remaining(sword));
        Started.onServer(() -> {
            Sharpness.set(sword, Sharpness.capacity(sword));
            return null;
        });
        sharpenKey(false);
        assertFalse(SharpnessCombat.busy(player));
    }

    @Test
    void anEdgeBouncesOffAHardPartNotAWeakOneAndTheBounceLocksTheNextHitsUntilItEnds() {
        KhezuEntity khezu = HunterDataTest.khezuAhead();
        // A green edge (x1.05) cuts the weak head (part 0, cut 65); on a leg (part 5, cut 20) it stays under the threshold 25 and bounces.
        heldSword(250);
        assertTrue(Started.hit(khezu, 0, 10));
        assertFalse(player.m_21023_(EquipmentModule.BOUNCING.get()));
        assertTrue(Started.hit(khezu, 5, 10));
        assertTrue(player.m_21023_(EquipmentModule.BOUNCING.get()));
        assertFalse(Started.hit(khezu, 0, 10));
        Started.run("/tick 12");
        assertTrue(Started.hit(khezu, 0, 10));
    }

    @Test
    void aCureStoredInThePouchIsUsedFromTheOffHandWhoseItemComesBack() {
        Started.onServer(() -> {
            player.m_21153_(10);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 400));
            player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(HunterSupplies.item(HunterSupplies.Kind.POTION)));
            return null;
        });
        Started.run("/give mhr:herbal_medicine");
        // Shift-clicked from the pack's slot 0 into the pouch, then used from the pouch's slot 1.
        pouch(21, "{\"inventory\":0}");
        assertTrue(player.m_21205_().m_41619_());
        assertEquals(CureItem.HERBAL_MEDICINE.get(), QuickItems.binding(player, 1).m_41720_());
        pouch(20, "1");
        assertEquals(CureItem.HERBAL_MEDICINE.get(), player.m_21206_().m_41720_());
        String out = Started.run("/tick 25", "/show @s");
        assertFalse(player.m_21023_(MobEffects.f_19614_), out);
        assertEquals(14, player.m_21223_(), 0.01, out);
        assertEquals(HunterSupplies.item(HunterSupplies.Kind.POTION), player.m_21206_().m_41720_(), out);
        // The used-up slot keeps a ghost of what it held.
        assertTrue(QuickItems.binding(player, 1).m_41619_(), out);
        assertEquals(CureItem.HERBAL_MEDICINE.get(), QuickItems.ghost(player, 1).m_41720_(), out);
    }

    @Test
    void pouchClicksPlaceAWholeStackTakeHalfBackAndRefuseAWhetstone() {
        Started.onServer(() -> {
            player.f_36095_.m_142503_(new ItemStack(CureItem.ANTIDOTE.get(), 5));
            return null;
        });
        pouch(21, "{\"slot\":3,\"button\":0,\"shift\":false}");
        assertEquals(5, QuickItems.binding(player, 3).m_41613_());
        assertTrue(player.f_36095_.m_142621_().m_41619_());
        pouch(21, "{\"slot\":3,\"button\":1,\"shift\":false}");
        assertEquals(3, player.f_36095_.m_142621_().m_41613_());
        assertEquals(2, QuickItems.binding(player, 3).m_41613_());
        Started.onServer(() -> {
            player.f_36095_.m_142503_(new ItemStack(EquipmentModule.WHETSTONE.get()));
            return null;
        });
        pouch(21, "{\"slot\":4,\"button\":0,\"shift\":false}");
        assertTrue(QuickItems.binding(player, 4).m_41619_());
        Started.onServer(() -> {
            player.f_36095_.m_142503_(ItemStack.f_41583_);
            return null;
        });
        pouch(21, "{\"slot\":3,\"button\":0,\"shift\":true}");
        assertTrue(QuickItems.binding(player, 3).m_41619_());
    }

    @Test
    void aNulberryCuresBlightsButNotPoison() {
        Started.onServer(() -> {
            Blights.apply(player, null, Blights.Type.FIRE, 600);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 400));
            return null;
        });
        assertTrue(Blights.has(player, Blights.Type.FIRE));
        String out = Started.run("/give mhr:nulberry", "/use", "/tick 24");
        assertFalse(Blights.has(player, Blights.Type.FIRE), out);
        assertTrue(player.m_21023_(MobEffects.f_19614_), out);
    }

    @Test
    void aPotionHealsAndAMegaDemondrugsBoostIsNotReplacedByAWeakerOne() {
        double attack = player.m_21133_(Attributes.f_22281_);
        Started.onServer(() -> {
            player.m_21153_(5);
            return null;
        });
        String out = Started.run("/give mhr:potion", "/use", "/tick 48");
        assertEquals(12, player.m_21223_(), 0.01, out);
        out = Started.run("/give mhr:mega_demondrug", "/use", "/tick 40", "/give mhr:demondrug", "/use", "/tick 40");
        assertEquals(attack + 1.4, player.m_21133_(Attributes.f_22281_), 1e-6, out);
        assertEquals(1, player.m_21124_(HunterSupplies.DEMONDRUG.get()).m_19564_(), out);
    }

    @Test
    void aShockTrapHoldsAKhezuThatTwoTranqBombsCaptureOnceWeakened() {
        String out = Started.run("/give mhr:shock_trap", "/useon 0 63 3 up");
        assertEquals(1, Started.HOST.level.m_45976_(TrapEntity.class, AROUND).size(), out);
        KhezuEntity khezu = HunterDataTest.khezuAhead();
        // The trap arms after 20 ticks and holds the Khezu standing on it, then is used up.
        assertTrue(tickUntil(120, () -> khezu.hunt.state() == KhezuHunt.TRAPPED));
        assertTrue(Started.HOST.level.m_45976_(TrapEntity.class, AROUND).isEmpty());
        Started.onServer(() -> {
            khezu.m_21153_(khezu.m_21233_() * 0.15F);
            return null;
        });
        out = Started.run("/give mhr:tranq_bomb 2", "/look 0 30", "/use", "/tick 14", "/use", "/tick 20");
        assertTrue(khezu.hunt.captured(), out);
    }

    /** Ticks until the condition holds, up to a bound: a monster's own move (a turn) may put it off for a while. */
    private static boolean tickUntil(int ticks, BooleanSupplier done) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) Started.run("/tick");
        return done.getAsBoolean();
    }

    @Test
    void aFlashBlindsOnlyAMonsterFacingTheBurst() {
        Started.creative();
        // The flash bursts about 5 blocks ahead; a turn the Tigrex makes of its own keeps it facing that way or away.
        TigrexEntity facing = monster(TigrexModule.ENTITY.get(), 5.5, 6.5, 90), away = monster(TigrexModule.ENTITY.get(), 0.5, 14.5, 0);
        String out = Started.run("/give mhr:flash_bomb", "/look 0 20", "/use", "/tick 10");
        assertEquals(HunterTools.Kind.FLASH, HunterToolEffects.activeKind(facing), out);
        assertTrue(HunterToolEffects.remaining(facing) > 140, out);
        assertNull(HunterToolEffects.activeKind(away), out);
    }

    @Test
    void aFlashAWallStopsCountsNotAgainstTheNextOne() {
        Started.creative();
        // Flashed once before, long ago: its next flash blinds it for 120 ticks.
        TigrexEntity tigrex = monster(TigrexModule.ENTITY.get(), 5.5, 6.5, 90);
        Started.onServer(() -> {
            CompoundTag flashed = new CompoundTag();
            flashed.m_128405_("Flashes", 1);
            tigrex.getPersistentData().m_128365_("MhrHunterTool", flashed);
            for (BlockPos pos : BlockPos.m_121976_(3, 64, 0, 3, 72, 12)) Started.HOST.level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            return null;
        });
        String out = Started.run("/give mhr:flash_bomb 2", "/look 0 20", "/use", "/tick 12");
        assertNull(HunterToolEffects.activeKind(tigrex), out);
        Started.onServer(() -> {
            for (BlockPos pos : BlockPos.m_121976_(3, 64, 0, 3, 72, 12)) Started.HOST.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            return null;
        });
        out = Started.run("/use", "/tick 10");
        assertTrue(HunterToolEffects.remaining(tigrex) > 100, out);
    }

    /** A monster put facing the yaw given, its head too. */
    private static <T extends Mob> T monster(EntityType<T> type, double x, double z, float yaw) {
        return Started.put(type, x, z, monster -> {
            monster.m_146922_(yaw);
            monster.f_20885_ = yaw;
        });
    }

    @Test
    void aSmallBarrelsFuseSetsOffALargeBarrelBesideIt() {
        Started.creative();
        // Its AI held, no step or turn of its own takes it out of the blasts' reach.
        KhezuEntity khezu = Started.put(Mhr.KHEZU.get(), 0.5, 5.5, k -> k.m_21557_(true));
        String out = Started.run("/give mhr:small_barrel_bomb", "/useon 0 63 2 up", "/give mhr:large_barrel_bomb", "/useon 0 63 3 up");
        // The blasts hit their owner too: the player steps out of their reach.
        Started.onServer(() -> {
            player.m_6034_(0.5, 64, -8.5);
            return null;
        });
        out += Started.run("/tick 58");
        assertEquals(2, Started.HOST.level.m_45976_(BarrelBombEntity.class, AROUND).size(), out);
        assertEquals(khezu.m_21233_(), khezu.m_21223_(), out);
        // The small one goes off 60 ticks after it is placed, the large one (16 damage) on the 2-tick fuse it lights.
        out = Started.run("/tick 5");
        assertTrue(Started.HOST.level.m_45976_(BarrelBombEntity.class, AROUND).isEmpty(), out);
        assertTrue(khezu.m_21223_() <= khezu.m_21233_() - 16, out);
        assertEquals(player.m_21233_(), player.m_21223_(), out);
    }
}
