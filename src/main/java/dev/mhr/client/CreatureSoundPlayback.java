/*
 * Plays creature sound cues that arrive from the network on the client, turning each cue into the
 * operations planned by a per-creature, per-species CreatureSoundRoutes built from a JSON routing
 * graph. Operations with no delay run at once; the rest wait in PENDING until their game tick,
 * when the END-phase client tick runs them earliest first. Playing sounds are tracked in PLAYING
 * so that stop operations, stopTrigger and reset can end them by owner, trigger or ancestor node.
 * All shared state is dropped whenever the client level changes, except the parsed graphs.
 */
package dev.mhr.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.combat.rig.ConfiguredCombatBody;
import dev.mhr.creature.runtime.CreatureSoundAttachment;
import dev.mhr.creature.runtime.CreatureSoundNetwork;
import dev.mhr.creature.runtime.CreatureSoundRoutes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Loads creature sound routing graphs on the client and plays network cues, running delayed operations on later ticks. */
@Mod.EventBusSubscriber(modid = "mhr", value = Dist.CLIENT)
public final class CreatureSoundPlayback {
    /**
     * An operation waiting for an absolute game tick, stored with its cue so execute can look up
     * the owner and switches again when it becomes due.
     */
    private record Pending(long tick, CreatureSoundNetwork.Cue cue, CreatureSoundRoutes.Operation operation) {}
    /**
     * Parsed routing graphs by species; synchronizeWorld does not clear this, so each graph is
     * read once per session.
     */
    private static final Map<String, JsonObject> GRAPHS = new HashMap<>();
    /**
     * One routes object per owner UUID and species, built lazily from the cached graph; tick drops
     * owners no longer present in the level.
     */
    private static final Map<UUID, Map<String, CreatureSoundRoutes>> ROUTES = new HashMap<>();
    private static final List<Pending> PENDING = new ArrayList<>();
    private static final List<OwnedSound> PLAYING = new ArrayList<>();
    /**
     * Compared by identity with the current client level, which may be null.
     */
    private static Object world;

    /**
     * Any change of level, including leaving one, stops every tracked sound and discards pending
     * work and routes, so nothing from the old level runs in the new one.
     */
    private static void synchronizeWorld() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (world == current) return;
        PLAYING.forEach(OwnedSound::finish);
        PLAYING.clear();
        PENDING.clear();
        ROUTES.clear();
        world = current;
    }

    private static JsonObject graph(String species) {
        // The species becomes part of a resource path, so only a lowercase letter followed by
        // lowercase letters, digits or underscores is accepted.
        if (!species.matches("[a-z][a-z0-9_]*")) throw new IllegalArgumentException("Invalid native audio species");
        return GRAPHS.computeIfAbsent(species, key -> {
            // Reads /data/mhr/<species>/sound-routing.json; a missing resource fails in
            // requireNonNull, and since computeIfAbsent stores nothing when the function throws, a
            // failed load is retried on the next cue.
            try (InputStream in = Objects.requireNonNull(CreatureSoundPlayback.class.getResourceAsStream("/data/"
                    + "mhr" + "/" + key + "/sound-routing.json"));
                    InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException error) { throw new IllegalStateException("Native audio graph " + key, error); }
        });
    }

    public static void receive(CreatureSoundNetwork.Cue cue) {
        synchronizeWorld();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A cue is ignored unless it is for the current dimension, its entity id still resolves to
        // an entity with the cue's owner UUID, and its volume is finite.
        if (level == null || !level.m_46472_().m_135782_().equals(cue.dimension())) return;
        Entity owner = level.m_6815_(cue.entity());
        if (owner == null || !owner.m_20148_().equals(cue.owner()) || !Float.isFinite(cue.volume())) return;
        CreatureSoundRoutes routes = ROUTES.computeIfAbsent(cue.owner(), unused -> new HashMap<>())
                .computeIfAbsent(cue.species(), key -> new CreatureSoundRoutes(graph(key)));
        // A continuous trigger is not planned again while the same owner and trigger still has a
        // loop operation pending, which keeps loops from stacking.
        if (routes.continuous(cue.trigger()) && PENDING.stream().anyMatch(pending -> pending.cue.owner()
                .equals(cue.owner()) && pending.cue.trigger().equals(cue.trigger()) && pending.operation.loop() != null)) return;
        for (CreatureSoundRoutes.Operation operation : routes.plan(cue.trigger(),
                owner.m_9236_().f_46441_, cue.switches())) {
            // Delays are in game ticks: a delay of 3 at game time 100 queues the operation for
            // tick 103.
            if (operation.delayTicks() == 0) execute(cue, operation);
            else PENDING.add(new Pending(level.m_46467_() + operation.delayTicks(), cue, operation));
        }
    }

    public static void stopTrigger(Entity owner, String species, String trigger) {
        synchronizeWorld();
        Minecraft client = Minecraft.m_91087_();
        // Drops queued operations for this owner, species and trigger, then stops matching sounds;
        // sounds are matched by entity identity, not UUID.
        PENDING.removeIf(p -> p.cue.owner().equals(owner.m_20148_()) && p.cue.species().equals(species)
                && p.cue.trigger().equals(trigger));
        for (OwnedSound sound : PLAYING) if (sound.owner == owner && sound.species.equals(species)
                && sound.trigger.equals(trigger)) { sound.finish(); client.m_91106_().m_120399_(sound); }
    }

    public static void reset(CreatureSoundNetwork.Reset reset) {
        synchronizeWorld();
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        if (level == null || !level.m_46472_().m_135782_().equals(reset.dimension())) return;
        Entity owner = level.m_6815_(reset.entity());
        if (owner == null || !owner.m_20148_().equals(reset.owner())) return;
        // Targets of the owner's pending loop operations are collected before the queue is
        // cleared, so sounds descended from those loops can still be found.
        HashSet<Long> loops = new HashSet<>();
        for (Pending pending : PENDING) if (pending.cue.owner().equals(reset.owner())
                && pending.operation.loop() != null) loops.add(pending.operation.target());
        PENDING.removeIf(pending -> pending.cue.owner().equals(reset.owner()));
        // An active reset stops every sound of the owner; otherwise only sounds whose ancestors
        // include one of the collected loop targets are stopped.
        for (OwnedSound sound : PLAYING) if (sound.owner == owner && (reset.active() || !Collections.disjoint(sound.ancestors, loops))) {
            sound.finish();
            client.m_91106_().m_120399_(sound);
        }
    }

    private static void execute(CreatureSoundNetwork.Cue cue, CreatureSoundRoutes.Operation operation) {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        if (level == null) return;
        Entity owner = level.m_6815_(cue.entity());
        // Delayed operations check the owner again because it may have been removed since the cue
        // arrived.
        if (owner == null || !owner.m_20148_().equals(cue.owner()) || owner.m_213877_()) return;
        // A loop operation resumes the routes at its loop point and schedules what they return
        // exactly as receive does; with no routes for this owner and species it does nothing.
        if (operation.loop() != null) {
            CreatureSoundRoutes routes = ROUTES.getOrDefault(cue.owner(), Map.of()).get(cue.species());
            if (routes == null) return;
            for (CreatureSoundRoutes.Operation next : routes.resume(operation.loop(),
                    owner.m_9236_().f_46441_, cue.switches(), operation.bone())) {
                if (next.delayTicks() == 0) execute(cue, next);
                else PENDING.add(new Pending(level.m_46467_() + next.delayTicks(), cue, next));
            }
        } else if (operation.stop()) {
            for (OwnedSound sound : PLAYING) if (sound.owner == owner && sound.ancestors.contains(operation.target())) {
                sound.finish();
                client.m_91106_().m_120399_(sound);
            }
            PENDING.removeIf(p -> p.cue.owner().equals(cue.owner()) && p.operation.ancestors().contains(operation.target()));
        } else {
            // The sound must be registered as mhr:<species>/<sound>; a missing registration throws
            // rather than playing silence.
            ResourceLocation id = new ResourceLocation("mhr", cue.species() + "/" + operation.sound());
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(id);
            if (sound == null) throw new IllegalStateException("Unregistered native audio " + cue.species() + "/" + operation.sound());
            OwnedSound instance = new OwnedSound(owner, cue, sound, operation);
            PLAYING.add(instance);
            client.m_91106_().m_120367_(instance);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        synchronizeWorld();
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.m_91104_()) return;
        // Each pass runs the earliest due operation; execute may queue more, and anything due by
        // the current tick also runs in this same tick.
        while (true) {
            Pending next = null;
            for (Pending pending : PENDING) if (pending.tick <= client.f_91073_.m_46467_()
                    && (next == null || pending.tick < next.tick)) next = pending;
            if (next == null) break;
            PENDING.remove(next);
            execute(next.cue, next.operation);
        }
        // Queued work whose entity is gone, removed or now has a different UUID is discarded.
        PENDING.removeIf(pending -> {
            Entity owner = client.f_91073_.m_6815_(pending.cue.entity());
            return owner == null || owner.m_213877_() || !owner.m_20148_().equals(pending.cue.owner());
        });
        // A sound is dropped once it has stopped, or once it is at least 20 ticks old and the
        // sound manager no longer reports it active; younger sounds are kept even when not yet
        // reported active.
        PLAYING.removeIf(sound -> sound.m_7801_() || client.f_91073_.m_46467_() - sound.started >= 20
                && !client.m_91106_().m_120403_(sound));
        HashSet<UUID> present = new HashSet<>();
        for (Entity entity : client.f_91073_.m_104735_()) present.add(entity.m_20148_());
        ROUTES.keySet().retainAll(present);
    }

    private static final class OwnedSound extends AbstractTickableSoundInstance {
        final Entity owner;
        final Set<Long> ancestors;
        final Vec3 offset;
        final String bone;
        final String species;
        final String trigger;
        final CreatureSoundRoutes.Fade fade;
        final float authoredVolume;
        final double durationMillis;
        final long started;
        OwnedSound(Entity owner, CreatureSoundNetwork.Cue cue, SoundEvent event,
                CreatureSoundRoutes.Operation operation) {
            super(event, SoundSource.HOSTILE, owner.m_9236_().f_46441_);
            this.owner = owner;
            this.ancestors = operation.ancestors();
            this.species = cue.species();
            this.trigger = cue.trigger();
            this.bone = operation.bone();
            // Offset from the owner at the moment the cue was made, so an unboned sound follows
            // the owner at that same relative position.
            this.offset = cue.point().m_82546_(owner.m_20182_());
            // Final volume is the cue volume times the operation volume, for example 0.8 × 0.5 =
            // 0.4.
            this.f_119573_ = cue.volume() * operation.volume();
            this.f_119574_ = operation.pitch();
            this.authoredVolume = f_119573_;
            this.fade = operation.fade();
            this.durationMillis = operation.durationMillis();
            this.started = owner.m_9236_().m_46467_();
            // Fade-in starts at a tiny positive volume, at least 0.0001, and the tick method
            // raises it toward the authored volume.
            if (fade != null && fade.fadeIn()) f_119573_ = Math.max(0.0001F, authoredVolume * 0.0001F);
            this.f_119578_ = false;
            updatePosition();
        }
        private void updatePosition() {
            // A bone name is resolved first through CreatureSoundAttachment, then through the
            // combat rig pose; an empty bone or an owner of neither type uses owner position plus
            // offset.
            Vec3 point = !bone.isEmpty() && owner instanceof CreatureSoundAttachment attachment
                    ? attachment.soundBonePosition(bone)
                    : !bone.isEmpty() && owner instanceof ConfiguredCombatBody body
                    ? body.combatRigPose(0.0F).bonePosition(bone)
                    : owner.m_20182_().m_82549_(offset);
            f_119575_ = point.f_82479_;
            f_119576_ = point.f_82480_;
            f_119577_ = point.f_82481_;
        }
        void finish() { m_119609_(); }
        @Override public void m_7788_() {
            // The sound ends itself when its owner is removed or no longer belongs to the client's
            // current level.
            if (owner.m_213877_() || owner.m_9236_() != Minecraft.m_91087_().f_91073_) finish();
            else {
                updatePosition();
                if (fade != null && fade.millis() > 0) {
                    // Ticks are converted at 50 ms each: with a 500 ms fade, 5 ticks gives 250 ms
                    // and an in factor of 0.5; with 2000 ms duration and 1750 ms elapsed the out
                    // factor is also 0.5.
                    double elapsed = (owner.m_9236_().m_46467_() - started) * 50L;
                    double inFactor = fade.fadeIn() ? Math.min(1.0D, elapsed / fade.millis()) : 1.0D;
                    double outFactor = fade.fadeOut() ? Math.min(1.0D, Math.max(0.0D, (durationMillis - elapsed) / fade.millis())) : 1.0D;
                    // Mode 2 shapes both factors with a quarter sine, so a factor of 0.5 becomes
                    // about 0.707; other modes multiply them linearly.
                    double factor = fade.mode() == 2 ? Math.sin(inFactor * Math.PI / 2.0D)
                            * Math.sin(outFactor * Math.PI / 2.0D) : inFactor * outFactor;
                    f_119573_ = authoredVolume * (float) factor;
                }
            }
        }
    }
    private CreatureSoundPlayback() {}
}
