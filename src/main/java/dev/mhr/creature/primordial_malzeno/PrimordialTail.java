/*
 * Turns a severed tail into a standalone corpse entity that players can carve. spawn builds it
 * from a living parent: it places the tail at the parent's Tail_04 bone and copies the parent's
 * form. It also copies the parent's hunt reward state, resetting each hunter's carves, then starts
 * the corpse lifecycle before adding the tail to the level. On the server each tick either hands
 * control to TailExperience or advances the corpse and applies falling motion. Rewards, form,
 * corpse and tail-experience state round-trip through save and load.
 */
package dev.mhr.creature.primordial_malzeno;

import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.combat.CombatVolume;
import dev.mhr.hunting.CarveTarget;
import dev.mhr.hunting.Carving;
import dev.mhr.hunting.CorpseBody;
import dev.mhr.hunting.CorpseLifecycle;
import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.LootHuntProfile;
import dev.mhr.hunting.TailExperience;
import dev.mhr.review.CreatureReview;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Primordial Malzeno's severable tail half. */
public final class PrimordialTail extends Entity implements CarveTarget, CorpseBody {

	/**
	 * One entry per form, read once from JSON at class initialisation; restHeight uses the height
	 * of the entry chosen by form.
	 */
	public record RestData(String form, float height, float[] minimum,
			float[] maximum, int vertices) {
	}

	private static final RestData[] REST_DATA =
			PrimordialRig.read("/data/mhr/primordial_malzeno/tail-rest.json",
					RestData[].class);
	/**
	 * Precondition: form must be a valid index into REST_DATA; the stored height is then scaled by
	 * PrimordialScale.RELATIVE.
	 */
	public static float restHeight(int form) {
		return REST_DATA[form].height * PrimordialScale.RELATIVE;
	}

	/**
	 * Synced long, registered at -1 in m_8097_ and handed to CorpseLifecycle, which manages it.
	 */
	private static final EntityDataAccessor<Long> FADE =
			SynchedEntityData.m_135353_(PrimordialTail.class,
					EntityDataSerializers.f_244073_);
	private static final EntityDataAccessor<Integer> FORM =
			SynchedEntityData.m_135353_(PrimordialTail.class,
					EntityDataSerializers.f_135028_);
	private final CorpseLifecycle corpse =
			new CorpseLifecycle(this, FADE);
	/**
	 * The reward state built here is overwritten from the parent in spawn and from NBT in load.
	 */
	private final HuntRewards rewards = new HuntRewards(new LootHuntProfile(
			new ResourceLocation("mhr", "primordial_malzeno"), 1, false, false,
			"tail"));

	private final TailExperience tailExperience = new TailExperience();

	public PrimordialTail(EntityType<? extends PrimordialTail> type, Level level) {
		super(type, level);
	}

	static void spawn(PrimordialEntity parent) {
		PrimordialTail tail = PrimordialModule.TAIL.get().m_20615_(parent.m_9236_());
		tail.m_146884_(parent.bonePoint("Tail_04", 0.0F));
		tail.m_146922_(parent.m_146908_());
		tail.f_19804_.m_135381_(FORM, parent.form());
		CompoundTag rewards = parent.hunt.rewards.save();
		// Each hunter entry is a compound (tag type 10); zeroing Carves and clearing Parts gives
		// every hunter a fresh allowance on the tail, while the rest of each entry is kept as
		// copied.
		for (Tag claim : rewards.m_128437_("Hunters", 10)) {
			CompoundTag state = (CompoundTag) claim;
			state.m_128405_("Carves", 0);
			state.m_128379_("Parts", false);
		}
		// Outcome is set to 1 before loading, so the tail's reward state differs from the parent's
		// in this field.
		rewards.m_128405_("Outcome", 1);
		tail.rewards.load(rewards);
		tail.corpse.begin();
		CreatureReview.inheritOwnership(parent, tail);
		// Form, rewards, corpse state and ownership are all set before the entity joins the level.
		parent.m_9236_().m_7967_(tail);
	}

	public int form() { return this.f_19804_.m_135370_(FORM); }
	/**
	 * Walks the parent chain from bone towards the root and returns true on meeting Tail_04, so
	 * Tail_04 and every bone below it count; indices outside the name table give false, and the
	 * walk ends when parent() yields a negative index.
	 */
	public static boolean tailBone(int bone) {
		if (bone < 0 || bone >= PrimordialRig.DATA.names().length) return false;
		int tail = PrimordialRig.SKELETON.index("Tail_04");
		while (bone >= 0) {
			if (bone == tail) return true;
			bone = PrimordialRig.SKELETON.bone(bone).parent();
		}
		return false;
	}

	/** Rest pose recentred on the tail-base joint. */
	public static Matrix4f[] rest(int form) {
		// Samples the combat_idle pose at time 12 for this form, then subtracts Tail_04's
		// translation from every bone, leaving rotations unchanged. Example: Tail_04 at (0,2,-5)
		// and a tip at (0,2,-7) become (0,0,0) and (0,0,-2).
		Matrix4f[] rest = PrimordialRig.INSTANCE.matrices(
				"combat_idle", 12.0f, form);
		Vector3f base = rest[PrimordialRig.SKELETON.index("Tail_04")]
				.getTranslation(new Vector3f());
		for (Matrix4f bone : rest)
			bone.setTranslation(bone.getTranslation(new Vector3f()).sub(base));
		return rest;
	}

	@Override
	protected void m_8097_() {
		// FADE stays -1 and FORM 0 until spawn or load sets them.
		this.f_19804_.m_135372_(FADE, -1L);
		this.f_19804_.m_135372_(FORM, 0);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}
	/**
	 * The tail can be picked only while the corpse lifecycle allows interaction.
	 */
	@Override public boolean m_6087_() { return this.corpse.canInteract(); }
	@Override
	public void m_8119_() {
		super.m_8119_();
		// All logic runs on the server; the client only receives synced data and position.
		if (!this.m_9236_().f_46443_) {
			if (CreatureOnlyRuntime.ENABLED) {
				// With CreatureOnlyRuntime enabled, TailExperience drives the tail, and the corpse
				// tick and motion below are skipped.
				tailExperience.tick(this, corpse);
				return;
			}
			// The corpse tick is told whether every carve has been claimed, and it may remove the
			// entity, hence the check below.
			corpse.tick(true, rewards.allClaimed());
			if (!this.m_213877_()) {
				// Adds 0.08 of downward speed per tick and moves. Speed is then kept at 80%
				// horizontally and 98% vertically, with vertical speed dropped to zero once on the
				// ground.
				this.m_20256_(this.m_20184_().m_82520_(0.0, -0.08, 0.0));
				this.m_6478_(MoverType.SELF, this.m_20184_());
				this.m_20256_(this.m_20184_().m_82542_(
						0.8, this.m_20096_() ? 0.0 : 0.98, 0.8));
			}
		}
	}
	@Override public CorpseLifecycle corpseLifecycle() { return this.corpse; }
	@Override public Entity entity() { return this; }
	@Override public boolean canCarve(ServerPlayer player) {
		// Four conditions must hold: carving permitted, same level, resting on the ground, and at
		// least one carve left.
		return Carving.permitted(player, this) && player.m_9236_() == this.m_9236_()
				&& this.m_20096_() && this.rewards.remaining(player.m_20148_()) > 0;
	}
	@Override public int remainingCarves(ServerPlayer player) {
		return this.rewards.remaining(player.m_20148_());
	}
	@Override public boolean claimCarve(ServerPlayer player) {
		// canCarve is checked again so a claim can never bypass it; the claim then uses carve
		// index 0.
		return this.canCarve(player) && this.rewards.claimCarve(player, 0);
	}
	@Override public Vec3 carveContact(ServerPlayer player) {
		// Aims at a point 0.7 above the player's position and finds the nearest point on the
		// bounding box surface.
		return CombatVolume.box(this.m_20191_()).surfaceNear(
				player.m_20182_().m_82520_(0.0, 0.7, 0.0));
	}
	@Override
	public InteractionResult m_6096_(Player player, InteractionHand hand) {
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		// Only a server-side player can start carving, so client-side interaction always returns
		// PASS.
		if (player instanceof ServerPlayer server && Carving.start(server, this)) {
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		// Keys written here match those read back in m_7378_.
		tag.m_128365_("Rewards", this.rewards.save());
		tag.m_128405_("Form", this.form());
		this.corpse.save(tag);
		tailExperience.save(tag);
	}
	@Override
	protected void m_7378_(CompoundTag tag) {
		this.rewards.load(tag.m_128469_("Rewards"));
		this.f_19804_.m_135381_(FORM,
				Mth.m_14045_(tag.m_128451_("Form"), 0, 3));
		this.corpse.load(tag);
		tailExperience.load(tag);
	}
}
