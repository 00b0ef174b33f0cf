/*
 * Exposes the creature through the RideController interface, with nearly every query forwarded to
 * the entity's hunt object, which holds the ride state. Wire anchors and binding points are found
 * on pose matrices cached per tick and partial, so repeated calls within one frame share one pose
 * computation. The camera queries pass this controller back to RideCameras.
 */
package dev.mhr.creature.khezu;

import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.hunting.RideCameras;
import dev.mhr.hunting.RideController;

import org.joml.Matrix4f;

public final class KhezuRideController implements RideController {
  private final KhezuEntity khezu;
  /**
   * Cache fields: the pose is valid only for the tick and partial that filled it.
   */
  private Matrix4f[] pose;
  private float posePartial = Float.NaN;
  private int poseTick = -1;

  public KhezuRideController(KhezuEntity khezu) {
    this.khezu = khezu;
  }

  private Matrix4f[] matrices(float partial) {
    // The partial is compared with exact float equality, so any other partial rebuilds the pose.
    if (pose == null || poseTick != khezu.f_19797_ || posePartial != partial) {
      pose = khezu.poseMatrices(partial);
      poseTick = khezu.f_19797_;
      posePartial = partial;
    }
    return pose;
  }

  @Override
  public net.minecraft.world.entity.LivingEntity entity() {
    return khezu;
  }

  @Override
  public boolean controlled() {
    return khezu.hunt.controlled();
  }

  @Override
  public boolean launching() {
    return khezu.hunt.launching();
  }

  @Override
  public boolean punishing() {
    return khezu.hunt.finishing();
  }

  @Override
  public boolean wallRecoveryLocked() {
    return khezu.hunt.wallRecoveryLocked();
  }

  @Override
  public int wallHits() {
    return khezu.hunt.wallHits();
  }

  @Override
  public boolean evading() {
    return khezu.hunt.evading();
  }

  @Override
  public boolean ready() {
    // Only hunt state 4 counts as ready.
    return khezu.hunt.state() == 4;
  }

  @Override
  public boolean interact(net.minecraft.server.level.ServerPlayer player) {
    return khezu.hunt.interact(player);
  }

  @Override
  public boolean tryReadyFromSpider() {
    return khezu.hunt.tryReadyFromSpider();
  }

  @Override
  public boolean tryReadyFromLaunch(net.minecraft.world.entity.LivingEntity attacker) {
    // A dead or already controlled creature cannot be readied; otherwise hunt takes 4500 damage
    // from a source built from the attacker, and the result says whether that reached the ready
    // state.
    if (!khezu.m_6084_() || controlled()) return false;
    khezu.hunt.damaged(khezu.m_269291_().m_269333_(attacker), 4500f);
    return ready();
  }

  @Override
  public void input(net.minecraft.server.level.ServerPlayer player, int action, float forward,
      float strafe, float yaw, boolean jump) {
    khezu.hunt.input(player, action, forward, strafe, yaw, jump);
  }

  @Override
  public int time() {
    return khezu.hunt.time();
  }

  @Override
  public int gauge() {
    return khezu.hunt.gauge();
  }

  @Override
  public int evadeStock() {
    return khezu.hunt.evadeStock();
  }

  @Override
  public int recoveryWindow() {
    return khezu.hunt.recoveryWindow();
  }

  @Override
  public int gesture() {
    return khezu.hunt.gesture();
  }

  @Override
  public float gestureTime(float partial) {
    return khezu.hunt.gestureTime(partial);
  }

  @Override
  public int gestureLength() {
    return khezu.hunt.gestureLength();
  }

  @Override
  public float steering() {
    return khezu.hunt.steering();
  }

  @Override
  public float mountProgress(float partial) {
    return khezu.hunt.mountProgress(partial);
  }

  @Override
  public net.minecraft.world.phys.Vec3 riderPosition(float partial) {
    return khezu.hunt.riderPosition(partial);
  }

  @Override
  public boolean moving() {
    return khezu.hunt.moving();
  }

  @Override
  public boolean starting() {
    // Mounting counts as starting, and so does the whole ride_start action.
    return mounting() || khezu.action().equals("ride_start");
  }

  @Override
  public net.minecraft.world.phys.Vec3 wireAnchor(int hand, int side, float partial) {
    // Side 0 anchors on the two neck bones and any other side on the shoulders, with hand 0 taking
    // the first of each pair.
    String bone = side == 0 ? hand == 0 ? "neck_00_skin" : "neck_01_skin"
        : hand == 0 ? "left_shoulder" : "right_shoulder";
    return RigPoseLibrary.upperSurface(matrices(partial),
        khezu.m_20318_(partial), khezu.f_20883_,
        khezu.surfaceAngle(partial), bone);
  }

  @Override
  public net.minecraft.world.phys.Vec3 bindingPoint(int strand, float slack, float partial) {
    String bone = strand < 2 ? "body" : "neck_00_skin";
    // Strands 0 and 1 bind to the body at u 0.30 and 0.72, and every higher strand binds to the
    // neck at 0.45.
    float baseU = strand == 0 ? .30f : strand == 1 ? .72f : .45f;
    // The wobble runs two full sine cycles along the slack range 0..1 and drifts 0.035 radians per
    // tick; for example slack 0.125 at time 0 gives sin(pi/2), moving u by +0.035.
    float amplitude = .035f * (float) Math.sin(slack * 3.141592653589793 * 4.0 + (khezu.f_19797_ + partial) * .035);
    return RigPoseLibrary.bindingPoint(matrices(partial),
        khezu.m_20318_(partial), khezu.f_20883_,
        khezu.surfaceAngle(partial), bone, baseU + amplitude, slack);
  }

  @Override
  public float bindingFade(float partial) {
    // During ride_ready_start the bindings fade in over 12 ticks, so 6 ticks gives 0.5; every
    // other action gives 1.
    return Math.min(1f, khezu.action().equals("ride_ready_start")
        ? (khezu.actionTicks() + partial) / 12f : 1f);
  }

  @Override
  public double cameraHeight() {
    return RideCameras.height(this);
  }

  @Override
  public double cameraDistance() {
    return RideCameras.distance(this);
  }
}
