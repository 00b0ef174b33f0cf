/*
 * Sweeps the configured attack windows of one action across the span of action age since the
 * previous call, and reports hits to a sink. begin arms the tracker for a profile, generation
 * token and action. advance must then be called with non-decreasing ages; a different profile,
 * token or action, or an age that goes backwards, calls stop instead. Within each window, sampled
 * volumes are subdivided in time where they move far. Candidate victims are then tested for
 * contact and line of sight, and per-victim hit budgets limit repeats.
 */
package dev.mhr.combat.rig;

import dev.mhr.combat.CombatBody;
import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.CombatVolume;
import dev.mhr.vfx.ground.GroundImpactEmitter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Server-side active-window sweep for configured attacks. */
public final class AttackWindows {
  /**
   * advance calls this at fractional ages produced by subdivision, at most once per distinct age
   * per window per call, and copies each result.
   */
  @FunctionalInterface
  public interface Sampler { List<CombatVolume> at(CombatRigProfile.Window window, float age); }

  @FunctionalInterface
  public interface HitSink {
    /**
     * Returning false counts the contact as rejected and leaves the victim's budget unchanged, so
     * the same victim is tried again at the next sampled age.
     */
    boolean hit(CombatRigProfile.Window w, LivingEntity victim, CombatQueries.Contact contact);
  }

  /**
   * Number of hits accepted so far for one victim in one window, and the age of the latest one.
   */
  private record Budget(int hits, float time) {}

  private CombatRigProfile profile;
  private int generation = Integer.MIN_VALUE;
  private String action = "";
  /**
   * Latest age advanced to; the next call sweeps from here up to its own age.
   */
  private float observed;
  private boolean stopped = true;
  /**
   * Window ids that are never swept for this action, filled by begin when it restores mid-action.
   */
  private final Set<String> skipped = new HashSet<>();
  /**
   * Maps window id to victim UUID to budget; cleared by begin and stop, so budgets last for one
   * action.
   */
  private final Map<String, Map<UUID, Budget>> budgets = new HashMap<>();
  /**
   * One emitter per window id, created only while ground power is positive and flushed at the end
   * of every advance.
   */
  private final Map<String, dev.mhr.vfx.ground.GroundImpactEmitter> groundImpacts = new HashMap<>();
  /**
   * Diagnostics counters are reset only by begin; samples is reset at the start of each advance.
   */
  private int samples, activeWindows, contacts, blocked, rejected, hits, budgetSkips;

  public record Diagnostics(int windows, int contacts, int blocked, int rejected,
                            int hits, int budgetSkips) {}
  public Diagnostics diagnostics() {
    return new Diagnostics(activeWindows, contacts, blocked, rejected, hits, budgetSkips);
  }

  /**
   * With restored true, every window whose start is at or before age is skipped for the whole
   * action, so a resumed action does not sweep windows already under way.
   */
  public void begin(CombatRigProfile profile, int generation, String action, float age,
                    boolean restored) {
    this.profile = profile; this.generation = generation; this.action = action;
    this.observed = age; this.stopped = false; skipped.clear(); budgets.clear();
    samples = budgetSkips = hits = rejected = blocked = contacts = activeWindows = 0;
    groundImpacts.clear();
    if (restored) {
      for (var w : profile.windows(action)) if (w.start() <= age) skipped.add(w.id());
    }
  }
  /**
   * Counters are left intact, so diagnostics still describe the ended action.
   */
  public void stop() { stopped = true; budgets.clear(); skipped.clear(); groundImpacts.clear(); }
  public int lastSamples() { return samples; }

  /** Returns true when the sink accepted at least one hit. */
  public boolean advance(LivingEntity actor, CombatRigProfile current, int token, String action,
                         float age, Sampler sampler, Predicate<LivingEntity> valid, HitSink sink) {
    return advance(actor, current, token, action, age, sampler, valid, sink, false);
  }

  public boolean advance(LivingEntity actor, CombatRigProfile current, int token, String action,
                         float age, Sampler sampler, Predicate<LivingEntity> valid,
                         HitSink sink, boolean localOcclusion) {
    samples = 0;
    // A stopped tracker, or an actor failing either of the two checks, returns false without
    // changing any state.
    if (actor.m_9236_().f_46443_ || !actor.m_6084_() || stopped) return false;
    // Profiles are compared by identity; a different object ends tracking until begin is called
    // again.
    if (current != profile) { stop(); return false; }
    if (token != generation || !this.action.equals(action) || !Float.isFinite(age)
        || age < observed) { stop(); return false; }
    // Same age as last time leaves nothing to sweep, but tracking stays active.
    if (age == observed) return false;
    float from = observed; observed = age;

    boolean accepted = false;
    float groundPower = dev.mhr.vfx.ground.GroundImpactEmitter.strength(actor, action);
    for (var w : profile.windows(action)) {
      // Skips windows not yet started, and windows that ended before this span unless they run
      // until the action exits. Example: start 5, end 10, from 8, age 12 gives a = 8 and b just
      // below 10; with from 10 the window is skipped.
      if (skipped.contains(w.id()) || age < w.start()
          || (!w.untilActionExit() && from >= w.end())) continue;
      float a = Math.max(from, w.start());
      float b = w.untilActionExit() ? age : Math.min(age, Math.nextDown(w.end()));
      if (b < a) continue;
      activeWindows++;
      var groundImpact = groundPower > 0 ? groundImpacts.computeIfAbsent(
          w.id(), ignored -> new dev.mhr.vfx.ground.GroundImpactEmitter()) : null;
      // Memoizes sampler results by exact age for this window, so subdivision and the hit loop
      // share samples.
      Map<Float, List<CombatVolume>> cache = new HashMap<>();
      Function<Float, List<CombatVolume>> sample = t ->
          cache.computeIfAbsent(t, ignored -> List.copyOf(sampler.at(w, t)));
      // Sorted ages to test: both ends, plus the midpoints that subdivide adds where volumes move
      // far.
      TreeSet<Float> times = new TreeSet<>(); times.add(a); times.add(b);
      subdivide(a, b, sample, 0, times);
      Map<UUID, Budget> budget = budgets.computeIfAbsent(w.id(), ignored -> new HashMap<>());
      for (float t : times) {
        List<CombatVolume> volumes = sample.apply(t); samples++;
        if (volumes.isEmpty()) continue;
        if (groundImpact != null) groundImpact.sample(actor, volumes, groundPower);
        AABB broad = ConfiguredCombatBody.bounds(volumes, actor.m_20191_());
        for (LivingEntity victim : CombatQueries.candidates(actor.m_9236_(), broad.m_82400_(1.0e-4),
            e -> e != actor && valid.test(e))) {
          // A victim is skipped once its hits reach maxHits, or while less than hitInterval has
          // passed since its last accepted hit; with hitInterval 4, a hit at age 6 blocks that
          // victim until age 10.
          var spent = budget.get(victim.m_20148_());
          if (spent != null && (spent.hits() >= w.maxHits() || t - spent.time() < w.hitInterval())) {
            budgetSkips++; continue;
          }
          var contact = CombatQueries.contact(volumes, victim);
          // Each contact found is then checked for blocking terrain, and a contact that cannot be
          // seen counts as blocked.
          if (contact == null) continue; contacts++; var visible = visibleContact(actor,
              volumes, victim, contact, localOcclusion);
          if (visible == null) { blocked++; continue; }
          if (sink.hit(w, victim, visible)) {
            // Only accepted hits spend budget, recording the age of the sample that produced them.
            budget.put(victim.m_20148_(), new Budget(spent == null ? 1 : spent.hits() + 1, t));
            accepted = true; hits++;
          } else rejected++;
        }
      }
    }
    // Flushes every emitter created since begin, including those of windows not active in this
    // call.
    for (var groundImpact : groundImpacts.values()) groundImpact.flush(actor);
    return accepted;
  }

  /**
   * Traces block colliders, ignoring fluids. The path counts as clear when nothing is hit, or when
   * the hit is no nearer to from than to is (within 1e-4), so a block at the target point itself
   * does not block.
   */
  private static boolean clear(LivingEntity actor, Vec3 from, Vec3 to) {
    BlockHitResult hit = actor.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, actor));
    return hit.m_6662_() == HitResult.Type.MISS
        || hit.m_82450_().m_82557_(from) + 1.0e-4 >= to.m_82557_(from);
  }

  /**
   * Without local occlusion, one trace from the actor's box reference point decides. With it, each
   * volume overlapping the victim's bounds (combat bounds for a CombatBody) is tried in order. The
   * first volume whose own contact point can be reached from that volume's box reference point is
   * returned in place of the original contact.
   */
  private static CombatQueries.Contact visibleContact(LivingEntity actor,
                                             List<CombatVolume> volumes, LivingEntity victim,
                                             CombatQueries.Contact contact, boolean local) {
    if (!local) return clear(actor, actor.m_20191_().m_82399_(), contact.point())
        ? contact : null;
    for (var volume : volumes) {
      if (!volume.bounds().m_82381_(victim instanceof CombatBody body
          ? body.combatBounds() : victim.m_20191_())) continue;
      var part = CombatQueries.contact(List.of(volume), victim);
      if (part != null && clear(actor, volume.bounds().m_82399_(), part.point())) return part;
    }
    return null;
  }

  /**
   * Bisects [a, b] while the volumes move more than 0.1 between an end and the midpoint, stopping
   * at depth 6 or at spans under 1e-4. Each call adds one midpoint, so one window per call samples
   * at most 63 midpoints plus both ends, 65 ages.
   */
  private static void subdivide(float a, float b, Function<Float, List<CombatVolume>> sample,
                                int depth, Set<Float> times) {
    if (depth >= 6 || b - a < 1.0e-4f) return;
    float m = (a + b) * 0.5f; var left = sample.apply(a); var mid = sample.apply(m);
    var right = sample.apply(b); times.add(m);
    if (travel(left, mid) > 0.1 || travel(mid, right) > 0.1) {
      subdivide(a, m, sample, depth + 1, times); subdivide(m, b, sample, depth + 1, times);
    }
  }

  /**
   * Largest world-space distance that any of the eight unit-cube corners moves between paired
   * volumes; lists of different length return infinity, so subdivision keeps going.
   */
  private static double travel(List<CombatVolume> a, List<CombatVolume> b) {
    if (a.size() != b.size()) return Double.POSITIVE_INFINITY;
    double max = 0; Vector3f av = new Vector3f(), bv = new Vector3f();
    for (int i = 0; i < a.size(); i++) {
      var x = a.get(i); var y = b.get(i);
      Matrix4f am = x.unitCubeToRelative(), bm = y.unitCubeToRelative();
      for (int k = 0; k < 8; k++) {
        // The bits of k pick each corner coordinate: k = 5 (binary 101) gives corner (1, 0, 1).
        am.transformPosition(av.set((k >> 2) & 1, (k >> 1) & 1, k & 1));
        bm.transformPosition(bv.set((k >> 2) & 1, (k >> 1) & 1, k & 1));
        double dx = x.worldOrigin().f_82479_ + av.x - y.worldOrigin().f_82479_ - bv.x;
        double dy = x.worldOrigin().f_82480_ + av.y - y.worldOrigin().f_82480_ - bv.y;
        double dz = x.worldOrigin().f_82481_ + av.z - y.worldOrigin().f_82481_ - bv.z;
        max = Math.max(max, dx * dx + dy * dy + dz * dz);
      }
    }
    return Math.sqrt(max);
  }
}
