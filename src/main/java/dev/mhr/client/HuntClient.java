/*
 * Sends the local rider's controls to the server and handles mounting, camera and HUD while
 * riding. The keys are read straight from their live state rather than from click queues. tick
 * runs at the end of each client tick: it follows mount and dismount, switches the camera, drains
 * queued clicks on the ride keys and forces one input packet. frame polls again each rendered
 * frame and sends only on change. Both go through pollInput, which samples buttons into the latch
 * and then calls send. key and click turn presses and clicks on a target into mount requests, and
 * click also blocks attacks while carving or riding. Setup registers the five key mappings on the
 * mod bus.
 */
package dev.mhr.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import dev.mhr.CommonEvents;
import dev.mhr.CreatureOnlyRuntime;
import dev.mhr.Mhr;
import dev.mhr.dodge.HunterRoll;
import dev.mhr.endemic.EndemicEntity;
import dev.mhr.hunting.HuntNetwork;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.hunting.RideInputLatch;
import dev.mhr.wirebug.Wirebugs;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class HuntClient {

    /**
     * Set only when tick switched the view to third person itself, so dismounting restores first
     * person only then and keeps any view the player picked.
     */
    private static boolean cameraChanged;
    /**
     * Mounted state from the previous client tick; comparing it with the current state finds the
     * mount and dismount edges.
     */
    private static boolean wasMounted;
    /**
     * Vehicle the latch was last sampled for; a different vehicle suspends the latch and forces a
     * fresh movement packet.
     */
    private static Entity inputVehicle;
    /**
     * Last movement sent, stored with sequence 0; null makes the next send go out no matter what
     * changed.
     */
    private static HuntNetwork.Input lastMovement;
    /**
     * Turns the five sampled button states into the sequence number handed to send; suspended
     * whenever input stops or the vehicle changes.
     */
    private static final RideInputLatch buttons = new RideInputLatch();

    /**
     * Default keys are given as raw codes; Setup registers all five mappings, so players can
     * rebind them.
     */
    public static final KeyMapping MOVE = new KeyMapping("key.mhr.ride_move", 340, "key.categories.mhr");
    public static final KeyMapping EVADE = new KeyMapping("key.mhr.ride_evade", 32, "key.categories.mhr");
    public static final KeyMapping LAUNCH = new KeyMapping("key.mhr.ride_launch_rise", 67, "key.categories.mhr");
    public static final KeyMapping DISMOUNT = new KeyMapping("key.mhr.ride_dismount", 88, "key.categories.mhr");
    public static final KeyMapping MOUNT = new KeyMapping("key.mhr.ride_mount", 70, "key.categories.mhr");

    /**
     * True when there is a local player and RideControllers recognises its vehicle.
     */
    private static boolean mounted() {
        return Minecraft.m_91087_().f_91074_ != null
                && RideControllers.of(Minecraft.m_91087_().f_91074_.m_20202_()) != null;
    }

    // Reads the physical key or mouse button state straight from GLFW instead of the mapping's
    // press queue; only while no screen is open and the window has focus.
    private static boolean down(KeyMapping mapping) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Unbound mappings, and mappings whose conflict context or modifier is inactive, read as
        // released.
        if (minecraft.f_91080_ != null || !minecraft.m_91302_() || mapping.m_90862_() || !mapping.isConflictContextAndModifierActive()) {
            return false;
        }
        InputConstants.Key key = mapping.getKey();
        long window = minecraft.m_91268_().m_85439_();
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            return InputConstants.m_84830_(window, key.m_84873_());
        }
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, key.m_84873_()) == 1;
        }
        // Any other key type falls back to the mapping's own pressed flag.
        return mapping.m_90857_();
    }

    private static void send(int sequence, boolean force) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        // Each axis is -1, 0 or 1 from a pair of opposing keys: holding forward and left gives
        // forward 1 and side 1, and holding forward and back together cancels to 0.
        float forward = (down(minecraft.f_91066_.f_92085_) ? 1 : 0) - (down(minecraft.f_91066_.f_92087_) ? 1 : 0);
        float side = (down(minecraft.f_91066_.f_92086_) ? 1 : 0) - (down(minecraft.f_91066_.f_92088_) ? 1 : 0);
        boolean move = down(MOVE);
        HuntNetwork.Input current = new HuntNetwork.Input(0, forward, side, player.m_146908_(), move);
        // Sends when the latch produced a sequence, when forced, or when the axes, yaw or move
        // flag changed; the stored copy has sequence 0 while the packet carries the real one.
        if (sequence != 0 || force || !current.equals(lastMovement)) {
            lastMovement = current;
            HuntNetwork.CHANNEL.sendToServer(new HuntNetwork.Input(sequence, forward, side, player.m_146908_(), move));
            // Trace logging needs the mhr.rideTrace system property and fires only on player ticks
            // divisible by 20.
            if (Boolean.getBoolean("mhr.rideTrace") && player.f_19797_ % 20 == 0) {
                RideController ride = RideControllers.of(player.m_20202_());
                LogUtils.getLogger().info(
                        "MHR ride client entity={} f={} s={} move={} mappedMove={} yaw={} starting={} focused={}",
                        player.m_20202_() == null ? -1 : player.m_20202_().m_19879_(),
                        forward,
                        side,
                        move,
                        MOVE.m_90857_(),
                        player.m_146908_(),
                        ride != null && ride.starting(),
                        minecraft.m_91302_()
                );
            }
        }
    }

    // While mounted, vanilla jump and sneak input is cleared so the rider does not act on foot.
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent e) {
        if (e.getEntity() == Minecraft.m_91087_().f_91074_ && mounted()) {
            e.getInput().f_108573_ = false;
            e.getInput().f_108572_ = false;
        }
    }

    /**
     * After this the next poll restarts the latch and always sends, because lastMovement is null.
     */
    private static void resetButtons() {
        buttons.suspend();
        inputVehicle = null;
        lastMovement = null;
    }

    /**
     * Called per frame with force false and per client tick with force true, so a mounted player
     * sends at least one packet every tick.
     */
    private static void pollInput(boolean force) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !mounted()) {
            return;
        }
        // With a screen open, the game paused or the window unfocused, a forced call sends neutral
        // input that keeps the current yaw, and the latch is reset.
        if (minecraft.f_91080_ != null || minecraft.m_91104_() || !minecraft.m_91302_()) {
            if (force) {
                HuntNetwork.CHANNEL.sendToServer(new HuntNetwork.Input(0, 0F, 0F, minecraft.f_91074_.m_146908_(), false));
            }
            resetButtons();
            return;
        }
        // Mounting a different vehicle restarts the latch so that button state from the old ride
        // is not carried over.
        if (inputVehicle != minecraft.f_91074_.m_20202_()) {
            buttons.suspend();
            inputVehicle = minecraft.f_91074_.m_20202_();
            lastMovement = null;
        }
        // The two vanilla key mappings and the three ride keys are passed in a fixed order.
        int sequence = buttons.sample(
                down(minecraft.f_91066_.f_92096_),
                down(minecraft.f_91066_.f_92095_),
                down(EVADE),
                down(LAUNCH),
                down(DISMOUNT));
        send(sequence, force);
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent e) {
        // Polls at the start of each rendered frame so that changes go out faster than the tick
        // rate.
        if (e.phase != TickEvent.Phase.START || !mounted()) {
            return;
        }
        pollInput(false);
    }

    /**
     * Sends a mount request for the entity under the crosshair, with a multipart piece resolved to
     * its parent. It refuses while a screen is open, while already riding, or while the player is
     * disabled, rolling or busy with a wirebug, and returns true only when a request was sent.
     */
    public static boolean tryMountTarget() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91080_ != null || player.m_20159_() || CommonEvents.disabled(player) || HunterRoll.active(player) || Wirebugs.busy(player)) {
            return false;
        }
        if (minecraft.f_91077_ instanceof EntityHitResult hit) {
            Entity target = hit.m_82443_() instanceof PartEntity<?> part ? part.getParent() : hit.m_82443_();
            RideController ride = RideControllers.of(target);
            if (ride == null || !ride.ready()) {
                return false;
            }
            HuntNetwork.CHANNEL.sendToServer(new HuntNetwork.Mount(target.m_19879_()));
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void key(InputEvent.Key e) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Reacts only to an action-1 event for the MOUNT key with no screen open and a player
        // present.
        if (e.getAction() != 1 || minecraft.f_91080_ != null || minecraft.f_91074_ == null
                || !MOUNT.m_90832_(e.getKey(), e.getScanCode())) {
            return;
        }
        if (minecraft.f_91077_ instanceof EntityHitResult hit) {
            Entity target = hit.m_82443_();
            if (target instanceof PartEntity<?> part) {
                target = part.getParent();
            }
            RideController ride = RideControllers.of(target);
            // Unless creature-only mode is on, endemic entities are mounted without a
            // ride-controller check; every other target needs a controller that reports ready.
            if (!CreatureOnlyRuntime.ENABLED && target instanceof EndemicEntity) {
                // Drop queued clicks so the mount key does not also trigger the offhand swap.
                while (minecraft.f_91066_.f_92093_.m_90859_()) {
                }
                while (MOUNT.m_90859_()) {
                }
                HuntNetwork.CHANNEL.sendToServer(new HuntNetwork.Mount(target.m_19879_()));
                return;
            }
            if (ride != null && ride.ready()) {
                while (minecraft.f_91066_.f_92093_.m_90859_()) {
                }
                while (MOUNT.m_90859_()) {
                }
                HuntNetwork.CHANNEL.sendToServer(new HuntNetwork.Mount(target.m_19879_()));
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            // With no player or level, the view is restored only if this class changed it and it
            // is still third-person back, and then all ride state is cleared.
            if (cameraChanged && minecraft.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
                minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            }
            wasMounted = false;
            cameraChanged = false;
            resetButtons();
            RidingCamera.reset();
            return;
        }
        boolean riding = mounted();
        // Switch to third person on mounting and back to first person on dismounting.
        if (riding && !wasMounted && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_() == CameraType.FIRST_PERSON) {
            // Only when the camera follows the player itself and is in first person; cameraChanged
            // records that the switch was made here.
            minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            cameraChanged = true;
        }
        // On the dismount edge the view goes back only if it is still the one set here; the riding
        // camera is reset either way.
        if (!riding && wasMounted) {
            if (cameraChanged && minecraft.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
                minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            }
            cameraChanged = false;
            RidingCamera.reset();
        }
        wasMounted = riding;
        if (!riding) {
            resetButtons();
            return;
        }
        // Ride keys are polled directly, so their queued clicks are discarded.
        while (EVADE.m_90859_()) {
        }
        while (LAUNCH.m_90859_()) {
        }
        while (MOVE.m_90859_()) {
        }
        while (DISMOUNT.m_90859_()) {
        }
        // The forced poll guarantees one packet per tick even when nothing changed.
        pollInput(true);
    }

    /**
     * Runs first and also receives events already cancelled, so the checks below apply whatever
     * other handlers did.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void click(InputEvent.InteractionKeyMappingTriggered e) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The order is fixed: a successful mount attempt on attack or use wins, then the carving
        // block, then the riding block. Each branch cancels the action and suppresses the hand
        // swing.
        if ((e.isAttack() || e.isUseItem()) && tryMountTarget()) {
            e.setCanceled(true);
            e.setSwingHand(false);
        } else if (player != null && player.m_21023_(Mhr.CARVING.get())) {
            // No attacking or using items while carving.
            e.setCanceled(true);
            e.setSwingHand(false);
        } else if (mounted()) {
            // A stray click while riding must neither swing nor hit anything.
            e.setCanceled(true);
            e.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        if (!mounted()) {
            return;
        }
        // Nothing is drawn while the GUI is hidden.
        if (Minecraft.m_91087_().f_91066_.f_92062_) {
            return;
        }
        RidingHud.render(e.getGuiGraphics(), RideControllers.of(Minecraft.m_91087_().f_91074_.m_20202_()));
    }

    /**
     * Sits on the mod bus because registering key mappings is a mod-bus event, unlike the game-bus
     * handlers above.
     */
    @Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(MOVE);
            e.register(EVADE);
            e.register(LAUNCH);
            e.register(DISMOUNT);
            e.register(MOUNT);
        }
    }
}
