package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mhr.Mhr;
import dev.mhr.creature.pukei_pukei.PukeiPukeiEntity;
import dev.mhr.creature.pukei_pukei.PukeiPukeiModule;
import dev.mhr.creature.tigrex.TigrexEntity;
import dev.mhr.creature.tigrex.TigrexModule;
import dev.mhr.gathering.GatheringBlock;
import dev.mhr.gathering.GatheringModule;
import dev.mhr.hunting.HunterToolEffects;
import dev.mhr.hunting.HunterTools;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.combat.AttackContext;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.combat.status.StatusType;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.weapon.action.HunterActions;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The hunter's data read by the jobs that rest on it, from the start. */
class HunterDataTest {
    @BeforeEach
    void reset() {
        Started.reset();
    }

    /** Puts the player out of the way of the other tests, where blocks placed here stay. */
    private static void aside(int x) {
        Started.onServer(() -> {
            Started.HOST.player.m_6034_(x + 0.5, 64, 40.5);
            return null;
        });
    }

    /** A Khezu three blocks in front of the player, at the spawn and facing south, who is made creative so the Khezu stays still instead of hunting. */
    static KhezuEntity khezuAhead() {
        return khezuAhead(false);
    }

    /** The same, its AI held if asked, so that no turn or step of its own moves the part a swing meets. */
    static KhezuEntity khezuAhead(boolean held) {
        Started.creative();
        Started.onServer(() -> {
            Started.HOST.player.m_6034_(0.5, 64, 0.5);
            Started.HOST.player.m_146922_(0);
            return null;
        });
        KhezuEntity khezu = Started.put(Mhr.KHEZU.get(), 0.5, 3.5, k -> k.m_21557_(held));
        Started.run("/tick 2");
        return khezu;
    }

    @Test
    void longSwordAttacksRunTheirComboAndHit() {
        KhezuEntity khezu = khezuAhead(true);
        Started.run("/give mhr:tigrex_longsword");
        // Drawn by the first press, which then steps in; the second, within the recovery grace, follows up.
        assertTrue(Started.swing(HunterActions.X).contains("step"));
        assertTrue(Started.swing(HunterActions.X).contains("overhead"));
        assertTrue(khezu.m_21223_() < khezu.m_21233_());
    }

    @Test
    void aDualBladesStrikeTakesHealth() {
        KhezuEntity khezu = khezuAhead(true);
        // A use with the Dual Blades is their A: drawn, then a lunging strike.
        Started.run("/give mhr:valstrax_dual_blades", "/use", "/tick 40");
        assertTrue(khezu.m_21223_() < khezu.m_21233_());
    }

    @Test
    void poisonLastsItsProfileDurationDealingDamageThenWearsOff() {
        KhezuEntity khezu = khezuAhead();
        Started.onServer(() -> StatusEngine.add(khezu, Started.HOST.player, StatusType.POISON,
                StatusEngine.threshold(khezu, StatusType.POISON)));
        Started.run("/tick 200");
        assertTrue(StatusEngine.active(khezu, StatusType.POISON));
        assertTrue(khezu.m_21223_() < khezu.m_21233_());
        Started.run("/tick 201");
        assertFalse(StatusEngine.active(khezu, StatusType.POISON));
        assertEquals(khezu.m_21233_() - 20 * 2, khezu.m_21223_(), 1e-3);
    }

    @Test
    void anElementWeaponAddsItsElementToItsHits() {
        Started.creative();
        TigrexEntity tigrex = Started.put(TigrexModule.ENTITY.get(), 0.5, 3.5, t -> { });
        List<Float> element = new ArrayList<>();
        // Runs after the mod's own lowest-priority handlers, which were registered first, and reads what they settled.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDamageEvent.class, e -> {
            if (e.getEntity() == tigrex && AttackContext.current(tigrex) != null) element.add(AttackContext.current(tigrex).settlement().element);
        });
        Started.run("/give mhr:khezu_greatsword");
        Started.swing(HunterActions.X, HunterActions.RELEASE);
        assertFalse(element.isEmpty());
        assertTrue(element.get(0) > 0, element.toString());
    }

    @Test
    void aWornArmorSetTakesLessFromAMonsterAndItsEarplugsHalveAStrongRoarAtThreeAndStopItAtFourButNeverAPowerfulOne() {
        KhezuEntity khezu = khezuAhead();
        DamageSource bite = Started.onServer(() -> {
            Started.HOST.player.m_143403_(GameType.SURVIVAL);
            return Started.HOST.player.m_269291_().m_269333_(khezu);
        });
        float bare = loss(bite, 10);
        assertTrue(Started.onServer(() -> ArmorSkills.roar(khezu, Started.HOST.player, 35, ArmorSkills.Roar.STRONG)));
        Started.onServer(() -> {
            Started.HOST.player.m_21195_(Mhr.ROAR_STUN.get());
            return null;
        });
        String out = Started.run("/give mhr:tigrex_s_helm", "/use", "/give mhr:tigrex_s_mail", "/use", "/give mhr:tigrex_s_coil", "/use");
        assertEquals(17, ArmorSkills.roarTicks(Started.HOST.player, ArmorSkills.Roar.STRONG, 35), out);
        // The host applies a change of equipment on the wearer's next tick.
        Started.run("/give mhr:tigrex_s_greaves", "/use", "/tick");
        assertEquals(0, ArmorSkills.roarTicks(Started.HOST.player, ArmorSkills.Roar.STRONG, 35));
        assertEquals(35, ArmorSkills.roarTicks(Started.HOST.player, ArmorSkills.Roar.POWERFUL, 35));
        assertTrue(loss(bite, 10) < bare);
        assertFalse(Started.onServer(() -> ArmorSkills.roar(khezu, Started.HOST.player, 35, ArmorSkills.Roar.STRONG)));
        assertFalse(Started.HOST.player.m_21023_(Mhr.ROAR_STUN.get()));
    }

    @Test
    void aSonicBombThrownAtAKhezuAndATigrexSuppressesOnlyTheKhezu() {
        KhezuEntity khezu = khezuAhead();
        TigrexEntity tigrex = Started.put(TigrexModule.ENTITY.get(), 5.5, 5.5, t -> { });
        String out = Started.run("/give mhr:sonic_bomb", "/look 0 30", "/use", "/tick 40");
        assertEquals(HunterTools.Kind.SONIC, HunterToolEffects.activeKind(khezu), out);
        assertFalse(HunterToolEffects.suppressed(tigrex));
    }

    @Test
    void aKhezuCarveAndCaptureGiveTheirItemsAndTheHuntItsAdvancement() {
        KhezuEntity slain = khezuAhead(), captured = khezuAhead();
        ServerPlayer player = Started.HOST.player;
        Started.onServer(() -> {
            for (KhezuEntity khezu : List.of(slain, captured)) khezu.hunt.rewards.participate(player);
            slain.hunt.rewards.seal(false);
            captured.hunt.rewards.seal(true);
            // The carve with the head (part 0) broken also rolls the head's table.
            assertTrue(slain.hunt.rewards.claimCarve(player, 1));
            return null;
        });
        assertTrue(Started.count(Mhr.ELECTRO_SAC.get()) >= 1);
        Advancement khezuHunt = Started.HOST.server.m_129889_().m_136041_(new ResourceLocation("mhr", "hunting/khezu"));
        assertTrue(player.m_8960_().isDone(khezuHunt));
        int before = Started.count(Mhr.HIDE.get()) + Started.count(Mhr.ELECTRO_SAC.get());
        assertTrue(Started.onServer(() -> captured.hunt.rewards.claimCapture(player, 0)));
        assertEquals(before + 2, Started.count(Mhr.HIDE.get()) + Started.count(Mhr.ELECTRO_SAC.get()));
    }

    @Test
    void aPukeiPukeiDyingTheHostsWayDropsItsEntityTable() {
        PukeiPukeiEntity pukei = Started.put(PukeiPukeiModule.ENTITY.get(), 0.5, 6.5, p -> { });
        List<ItemStack> drops = Started.onServer(() -> {
            pukei.m_21153_(0);
            pukei.m_6667_(Started.HOST.player.m_269291_().m_269075_(Started.HOST.player));
            return Started.HOST.level.m_45976_(ItemEntity.class, pukei.m_20191_().m_82400_(2)).stream().map(ItemEntity::m_32055_).toList();
        });
        assertTrue(drops.stream().anyMatch(stack -> stack.m_150930_(Items.f_42402_)), drops.toString());
    }

    @Test
    void aGatheringNodeGivesItemsEmptiesAndRecovers() {
        aside(60);
        BlockPos node = new BlockPos(60, 64, 42);
        Started.run("/give mhr:mining_outcrop", "/useon 60 63 42", "/give minecraft:air");
        assertTrue(Started.run("/useon 60 64 42").contains("CONSUME"));
        int gathered = Started.count(GatheringModule.IRON_ORE.get()) + Started.count(GatheringModule.EARTH_CRYSTAL.get()) + Started.count(GatheringModule.MACHALITE_ORE.get());
        assertTrue(gathered >= 1);
        assertTrue(Started.HOST.level.m_8055_(node).m_61143_(GatheringBlock.DEPLETED));
        Started.run("/useon 60 64 42");
        assertEquals(gathered, Started.count(GatheringModule.IRON_ORE.get()) + Started.count(GatheringModule.EARTH_CRYSTAL.get()) + Started.count(GatheringModule.MACHALITE_ORE.get()));
        Started.run("/tick " + GatheringModule.RESPAWN_TICKS.get());
        assertFalse(Started.HOST.level.m_8055_(node).m_61143_(GatheringBlock.DEPLETED));
    }

    /** Wears the four pieces of a series, each used from the hand as a player puts armor on. */
    static void wear(String series) {
        for (String piece : List.of("helm", "mail", "coil", "greaves")) Started.run("/give mhr:" + series + "_" + piece, "/use");
        // The host applies a change of equipment on the wearer's next tick.
        Started.run("/tick");
    }

    /** The health a fresh hit of the source takes from the player, healed first. */
    static float loss(DamageSource source, float amount) {
        return Started.onServer(() -> {
            Player player = Started.HOST.player;
            player.m_21153_(player.m_21233_());
            player.f_19802_ = 0;
            player.m_6469_(source, amount);
            return player.m_21233_() - player.m_21223_();
        });
    }
}
