/*
 * Tracks hunting advancements on the server through one custom criterion trigger identified by
 * mhr:hunting. A player tick handler fires discover for nearby living MonsterCombatant entities,
 * and complete fires carve or capture. Each fire tests the player's criteria through
 * Instance.matches. install must be called so the tick handler is on the game bus and the trigger
 * is initialized.
 */
package dev.mhr.progression;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.mhr.combat.CombatQueries;
import dev.mhr.combat.MonsterCombatant;

import java.util.Set;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.critereon.AbstractCriterionTriggerInstance;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.advancements.critereon.SerializationContext;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Server-side hunted-species advancement progress. */
public final class HuntProgress {
    /**
     * Shared by Trigger and every Instance, so advancement JSON must name this id to use the
     * trigger.
     */
    public static final ResourceLocation ID = new ResourceLocation("mhr", "hunting");
    /**
     * Registered once when the class initializes. Calling install(), which also puts this class's
     * handlers on the game bus, forces that to happen.
     */
    public static final Trigger TRIGGER = CriteriaTriggers.m_10595_(new Trigger());

    public static void install() { MinecraftForge.EVENT_BUS.register(HuntProgress.class); }
    private HuntProgress() { }

    /**
     * A null species is ignored; capture selects the capture event, otherwise carve is fired.
     */
    public static void complete(ServerPlayer p, ResourceLocation species, boolean capture) {
        if (species != null) TRIGGER.fire(p, species, capture ? "capture" : "carve");
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) {
        // Only the END phase for a server player counts, and f_19797_ % 20 limits the scan to one
        // tick in twenty; m_6084_ and m_5833_ further gate the player.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)
                || p.f_19797_ % 20 != 0 || !p.m_6084_() || p.m_5833_()) return;
        // Candidates come from the box given by m_20191_ enlarged by 32.0, kept only when they are
        // MonsterCombatant and pass m_6084_.
        for (LivingEntity m : CombatQueries.candidates(p.m_9236_(), p.m_20191_().m_82400_(32.0),
                e2 -> e2 instanceof MonsterCombatant && e2.m_6084_())) {
            // Fires on every scan for each entity that passes m_142582_; the species is that
            // entity type's registry key.
            if (p.m_142582_(m)) TRIGGER.fire(p, ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_()), "discover");
        }
    }

    public static final class Trigger extends SimpleCriterionTrigger<Instance> {
        public ResourceLocation m_7295_() { return ID; }
        protected Instance m_7214_(JsonObject json, ContextAwarePredicate player,
                                   DeserializationContext ctx) {
            // Both event and species are required strings; an event outside the four names fails
            // parsing, and hunt is accepted here because matches maps carve and capture onto it.
            String event = GsonHelper.m_13906_(json, "event");
            if (!(Set.of("discover", "hunt", "carve", "capture").contains(event)))
                throw new JsonParseException("Unknown hunting event: " + event);
            return new Instance(player, new ResourceLocation(
                    GsonHelper.m_13906_(json, "species")), event);
        }
        public void fire(ServerPlayer p, ResourceLocation species, String event) {
            // The predicate is the only filter: a criterion with species X and event hunt is
            // satisfied by fire(p, X, "carve"), while one with event discover needs exactly
            // discover for X.
            this.m_66234_(p, i -> i.matches(species, event));
        }
    }

    public static final class Instance extends AbstractCriterionTriggerInstance {
        private final ResourceLocation species; private final String event;
        public Instance(ContextAwarePredicate p, ResourceLocation species, String event) {
            super(ID, p); this.species = species; this.event = event;
        }
        public boolean matches(ResourceLocation species, String event) {
            // A carve or a capture also satisfies the broader outcome-agnostic hunt.
            return this.species.equals(species) && (this.event.equals(event)
                    || this.event.equals("hunt") && ((event.equals("carve") || event.equals("capture"))));
        }
        public JsonObject m_7683_(SerializationContext ctx) {
            // Writes the same two keys that m_7214_ reads, so a serialized instance parses back to
            // an equal criterion.
            JsonObject json = super.m_7683_(ctx); json.addProperty("species", species.toString());
            json.addProperty("event", event); return json;
        }
    }
}
