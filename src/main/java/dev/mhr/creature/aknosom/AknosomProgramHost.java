/*
 * Runs a compiled creature program for an Aknosom entity, loaded from a bundled JSON resource
 * together with a native collision asset that must carry the same model hash. Each tick moves the
 * entity by the current clip's root motion, records the movement interval, then advances the
 * runner with metrics and flags. The runner calls back into the host through beginAction, event,
 * sampleHitbox, decision and clear. The beginning flag marks calls made from inside the runner, so
 * that only action changes from elsewhere end program control. save and restore persist the runner
 * state, age, model hash and anchor yaw.
 */
package dev.mhr.creature.aknosom;

import com.google.gson.JsonObject;

import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.nativecollision.NativeCollisionAsset;
import dev.mhr.combat.nativecollision.NativeCollisionGeometry;
import dev.mhr.creature.runtime.CreatureProgram;
import dev.mhr.vfx.Effects;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class AknosomProgramHost implements CreatureProgram.Host {
    private final AknosomEntity entity;
    private final CreatureProgram program;
    private final NativeCollisionAsset collision;
    private CreatureProgram.Runner runner;
    /**
     * True while start, advance or restore is running, so an action change made through
     * beginAction does not stop the runner via actionChanged.
     */
    private boolean beginning;
    /**
     * Action age up to which root motion has already been applied; tick moves the entity from this
     * age to the current one.
     */
    private double movementAge;
    /**
     * intervalFrom/intervalTo and intervalOrigin/intervalEnd describe the latest movement step,
     * letting sampleHitbox place samples between the two positions.
     */
    private double intervalFrom;
    private double intervalTo;
    /**
     * Body yaw captured when an action begins; root motion, facing and hitbox transforms are all
     * relative to it.
     */
    private float anchorYaw;
    /**
     * Read from the saved tag before program.restore, because a restored beginAction takes its
     * anchor yaw from here.
     */
    private float restoreAnchorYaw;
    private Vec3 intervalOrigin = Vec3.f_82478_;
    private Vec3 intervalEnd = Vec3.f_82478_;
    /**
     * Per target: hits already landed by one hitbox and the age of the latest hit.
     */
    private record Budget(int hits, double age) {}
    /**
     * Keyed by hitbox id, then target UUID; a hitbox begin event creates the inner map, its end
     * event removes it, and sampleHitbox refuses to run without one.
     */
    private final Map<String, Map<UUID, Budget>> budgets = new HashMap<>();
    private List<CreatureProgram.Candidate> decisions = List.of();

    /**
     * A missing program resource leaves program and collision null, so available() is false; a
     * present asset that fails to read or whose hash differs throws instead.
     */
    public AknosomProgramHost(AknosomEntity entity) {
        this.entity = entity;
        InputStream source = AknosomProgramHost.class.getResourceAsStream("/data/mhr/creature_programs/aknosom.json");
        if (source == null) {
            program = null;
            collision = null;
            return;
        }
        try (InputStreamReader programReader = new InputStreamReader(source, StandardCharsets.UTF_8);
             Reader collisionReader = AknosomAssets.reader("/data/mhr/native_collision/aknosom.json")) {
            program = CreatureProgram.read(programReader);
            collision = NativeCollisionAsset.read(collisionReader);
            if (!collision.modelHash().equals(AknosomAssets.MODEL_SHA256))
                throw new IllegalStateException("Aknosom program collision/model mismatch");
        } catch (Exception error) {
            throw new IllegalStateException("Aknosom compiled program cannot be enabled", error);
        }
    }
    public boolean available() { return program != null; }
    public boolean controlled() { return runner != null; }
    public List<CreatureProgram.Candidate> decisions() { return decisions; }
    /**
     * Returns false when the program is unavailable or either entity check fails, and true without
     * restarting when a runner already exists.
     */
    public boolean start() {
        if (!available() || entity.m_9236_().f_46443_ || !entity.m_6084_()) return false;
        if (runner != null) return true;
        beginning = true;
        // The finally block resets beginning even when program.start throws.
        try { runner = program.start(this, AknosomAssets.MODEL_SHA256, entity.m_9236_().m_46467_()); }
        finally { beginning = false; }
        return true;
    }
    /**
     * An action set from outside the runner hands control back by stopping the program.
     */
    public void actionChanged() { if (!beginning && runner != null) stop(); }
    /**
     * runner is cleared before old.stop(), so any call back into this host during it finds no
     * runner.
     */
    public void stop() {
        CreatureProgram.Runner old = runner;
        runner = null;
        if (old != null) old.stop();
        clear();
        entity.clearProgramControl();
    }
    /**
     * Returns false whenever no program is in control, including when this tick ends it.
     */
    public boolean tick() {
        if (runner == null) return false;
        if (runner.stopped()) {
            stop();
            return false;
        }
        // Any of these entity states ends program control for this tick and afterwards.
        if (!entity.m_6084_() || entity.m_21525_() || entity.previewPaused()
                || entity.rideState() != 0 || entity.ailmentOwned() || entity.hudCaptured()
                || entity.hunt.trapped()) {
            stop();
            return false;
        }
        // The interval is set before the runner advances, so hitbox samples taken during advance
        // map ages onto this tick's movement.
        double age = entity.actionAge(0.0f);
        intervalFrom = movementAge;
        intervalTo = age;
        intervalOrigin = entity.m_20182_();
        Vector3f delta = AknosomAssets.get(entity.action()).clip().rootDelta((float) movementAge, (float) age);
        // Root motion from model space into world space, turned to the anchor yaw.
        new Matrix4f().rotationY((float) Math.toRadians(180.0f - anchorYaw))
                .scale(0.08667541f).transformDirection(delta);
        entity.m_6478_(MoverType.SELF, new Vec3(delta.x, delta.y, delta.z));
        // The body turns by the clip's root heading at this age, measured from the anchor yaw.
        entity.face(anchorYaw - heading((float) age));
        intervalEnd = entity.m_20182_();
        // Advancing movementAge means the next tick applies only motion it has not applied yet.
        movementAge = age;
        LivingEntity target = entity.m_5448_();
        boolean valid = entity.validAttackTarget(target);
        // health_fraction is always sent; distance and angle are added only for a valid target.
        var metrics = new HashMap<String, Double>();
        metrics.put("health_fraction", (double) entity.m_21223_() / entity.m_21233_());
        if (valid) {
            metrics.put("target_distance_blocks", entity.m_20182_().m_82554_(target.m_20182_()));
            metrics.put("target_angle_degrees", (double) Mth.m_14177_(entity.yawTo(target)
                    - entity.f_20883_));
        }
        // Same guard as in start, covering actions the runner begins while advancing.
        beginning = true;
        try {
            runner.advance(entity.m_9236_().m_46467_(), metrics, Map.of(
                    "target_valid", valid, "enraged", entity.enraged(), "tired", entity.fatigued(),
                    "grounded", entity.m_20096_()), entity.m_217043_().m_188500_());
        } finally { beginning = false; }
        return true;
    }
    /**
     * The interval collapses to zero length at the current position, so hitbox samples taken
     * before the next tick use where the entity stands.
     */
    @Override public void beginAction(String action, double age, boolean restored) {
        entity.m_21573_().m_26573_();
        anchorYaw = restored ? restoreAnchorYaw : entity.f_20883_;
        entity.setProgramAction(action, (float) age);
        movementAge = age;
        intervalTo = age;
        intervalFrom = age;
        intervalOrigin = intervalEnd = entity.m_20182_();
    }
    /**
     * Rotates +Z by the Root bone rotation and returns its yaw in degrees from atan2(x, z); a
     * forward of (1, 0, 0) gives 90.
     */
    private float heading(float age) {
        Vector3f forward = AknosomAssets.get(entity.action()).clip().rotation("Root", age)
                .transform(new Vector3f(0.0f, 0.0f, 1.0f));
        return (float) Math.toDegrees(Math.atan2(forward.x, forward.z));
    }
    /**
     * Hitbox events open or close hit budgets; other kinds act only on begin and resolve a binding
     * through the program.
     */
    @Override public void event(JsonObject key, boolean begin) {
        String kind = key.get("kind").getAsString();
        if (kind.equals("hitbox")) {
            if (begin) budgets.put(key.get("id").getAsString(), new HashMap<>());
            else budgets.remove(key.get("id").getAsString());
            return;
        }
        // Events carrying a non-null end are rejected.
        if (key.has("end") && !key.get("end").isJsonNull())
            throw new IllegalStateException("Aknosom sustained audio/VFX needs a registered stoppable binding");
        if (!begin) return;
        JsonObject binding = program.eventBinding(kind, key.get("ref").getAsString());
        ResourceLocation id = new ResourceLocation(binding.get("resource").getAsString());
        Vec3 at = binding.has("bone") ? entity.bonePoint(binding.get("bone").getAsString(), 0.0f)
                : entity.m_20182_();
        if (kind.equals("sound")) {
            // A resource such as mhr:aknosom/trigger_roar is played through AknosomSounds under
            // the suffix roar.
            if (id.m_135827_().equals("mhr") && id.m_135815_().startsWith("aknosom/trigger_")) {
                AknosomSounds.play(entity, id.m_135815_().substring("aknosom/trigger_".length()), at, 1.0f);
                return;
            }
            // Any other sound must be in the Forge registry, or the event throws.
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(id);
            if (sound == null) throw new IllegalStateException("Unregistered Aknosom sound " + id);
            entity.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound,
                    SoundSource.HOSTILE, 1.0f, 1.0f);
            return;
        }
        // Every non-sound kind is treated as one-shot VFX, and it throws when Effects.emit reports
        // no emission.
        if (!Effects.emit(entity.m_9236_(), id, at))
            throw new IllegalStateException("Unregistered Aknosom one-shot VFX " + id);
    }
    /**
     * Needs an open budget for this hitbox id and the source_frame_discrete policy, otherwise it
     * throws.
     */
    @Override public void sampleHitbox(JsonObject hitbox, double from, double to) {
        Map<UUID, Budget> entityBudget = budgets.get(hitbox.get("id").getAsString());
        if (entityBudget == null || !(hitbox.has("sampling_policy") && hitbox.get("sampling_policy")
                .getAsString().equals("source_frame_discrete")))
            throw new IllegalStateException("Aknosom attack sampling policy has not been established");
        // At least one step, and the loop is inclusive: from 2.0 to 2.5 gives ceil(1.5) = 2 steps,
        // so samples fall at 2.0, 2.25 and 2.5.
        int frameSamples = Math.max(1, (int) Math.ceil((to - from) * 3.0));
        for (int configuredSample = 0; configuredSample <= frameSamples; configuredSample++) {
            double age = from + (to - from) * configuredSample / frameSamples;
            // Places the age within the last movement interval, clamped to 0..1; interval 10 to 12
            // at age 11 gives 0.5, and a zero-length interval gives 1.
            double sourceT = intervalTo > intervalFrom
                    ? Mth.m_14008_((age - intervalFrom) / (intervalTo - intervalFrom), 0.0, 1.0)
                    : 1.0;
            Vec3 sourceOffset = intervalOrigin.m_165921_(intervalEnd, sourceT);
            SkeletonPose.WorldPose pose = entity.programPose((float) age).solve();
            List<NativeCollisionAsset.Sample> collisionSamples = collision.sampleCandidate(
                    hitbox.get("ref").getAsString(), AknosomAssets.MODEL_SHA256, boneId -> {
                // Each bone matrix gets the same yaw turn and scale as the root motion, plus the
                // clip heading at this sample's age.
                Matrix4f world = new Matrix4f().rotationY((float) Math.toRadians(180.0f - anchorYaw
                        + heading((float) age))).scale(0.08667541f).mul(pose.matrix(boneId));
                float[] row = world.get(new float[16]);
                double[] matrix = new double[16];
                // JOML writes the matrix column-major, so indices 12 to 14 hold the translation
                // that receives the interpolated offset.
                for (int i = 0; i < matrix.length; i++) matrix[i] = row[i];
                matrix[12] += sourceOffset.f_82479_;
                matrix[13] += sourceOffset.f_82480_;
                matrix[14] += sourceOffset.f_82481_;
                return matrix;
            });
            for (NativeCollisionAsset.Sample sampledCollision : collisionSamples) {
                if (sampledCollision.nativeKind().equals("continuous_capsule"))
                    throw new IllegalStateException("Original continuous capsule execution is not implemented");
                NativeCollisionGeometry.Capsule collisionCapsule = sampledCollision.volume();
                Vec3 start = new Vec3(collisionCapsule.start().x(),
                        collisionCapsule.start().y(), collisionCapsule.start().z());
                Vec3 end = new Vec3(collisionCapsule.end().x(), collisionCapsule.end().y(),
                        collisionCapsule.end().z());
                // Candidates come from the box spanning both capsule ends, grown by the radius and
                // filtered by validAttackTarget.
                for (LivingEntity candidate : CombatQueries.candidates(entity.m_9236_(),
                        new AABB(start, end).m_82400_(collisionCapsule.radius()),
                        entity::validAttackTarget)) {
                    Budget previous = entityBudget.get(candidate.m_20148_());
                    // With max_hits 2 and hit_interval 0.5, a hit at age 3.0 skips a sample at 3.3
                    // but allows one at 3.6, after which the target is skipped.
                    if (previous != null && (previous.hits >= hitbox.get("max_hits").getAsInt()
                            || age - previous.age < hitbox.get("hit_interval").getAsDouble())) continue;
                    Optional<CombatQueries.SweepContact> contact = CombatQueries.sweep(candidate, start, end,
                            collisionCapsule.radius());
                    // The budget counts only hits whose hurt call returned true, and knockback
                    // follows only those hits.
                    if (contact.isPresent() && entity.m_21574_().m_148306_(candidate) && contact.get().hurt(candidate, entity.m_269291_()
                            .m_269333_(entity), hitbox.get("damage").getAsFloat())) {
                        entityBudget.put(candidate.m_20148_(),
                                new Budget(previous == null ? 1 : previous.hits + 1, age));
                        candidate.m_147240_(hitbox.get("knockback").getAsDouble(),
                                entity.m_20185_() - candidate.m_20185_(),
                                entity.m_20189_() - candidate.m_20189_());
                    }
                }
            }
        }
    }
    /**
     * Keeps an unmodifiable copy of the candidates for decisions().
     */
    @Override public void decision(String state, String chosen, List<CreatureProgram.Candidate> candidates) {
        decisions = List.copyOf(candidates);
    }
    /**
     * Dropping all budgets means any hitbox must be begun again before it can be sampled.
     */
    @Override public void clear() {
        budgets.clear();
        entity.m_21573_().m_26573_();
        entity.m_7910_(0.0f);
        entity.m_21564_(0.0f);
        entity.m_21570_(0.0f);
    }
    /**
     * Writes nothing when no program is in control.
     */
    public void save(CompoundTag tag) {
        if (runner == null) return;
        tag.m_128359_("AknosomProgramState", runner.state());
        tag.m_128347_("AknosomProgramAge", runner.age());
        tag.m_128359_("AknosomProgramModel", AknosomAssets.MODEL_SHA256);
        tag.m_128350_("AknosomProgramAnchorYaw", anchorYaw);
    }
    /**
     * Always ends current control first, then restores only when a state was saved under the same
     * model hash.
     */
    public void restore(CompoundTag tag) {
        stop();
        if (!available() || !tag.m_128441_("AknosomProgramState")) return;
        if (!AknosomAssets.MODEL_SHA256.equals(tag.m_128461_("AknosomProgramModel"))) return;
        beginning = true;
        restoreAnchorYaw = tag.m_128457_("AknosomProgramAnchorYaw");
        try { runner = program.restore(this, AknosomAssets.MODEL_SHA256,
                tag.m_128461_("AknosomProgramState"), tag.m_128459_("AknosomProgramAge"),
                entity.m_9236_().m_46467_()); }
        finally { beginning = false; }
    }
}
