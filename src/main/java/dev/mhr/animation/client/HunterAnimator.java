/*
 * Chooses which registered pose handler owns an entity's render pose. Handlers are kept in an
 * immutable list sorted by descending priority, then by id. owner returns the first one whose
 * predicate accepts the entity, or NONE when none does or when HunterAnimationConfig is disabled.
 * apply runs the chosen handler's pose function on the model.
 */
package dev.mhr.animation.client;

import dev.mhr.animation.HunterAnimationConfig;
import dev.mhr.dodge.client.RollPose;
import dev.mhr.weapon.action.client.ActionPose;
import dev.mhr.weapon.dual.client.DualPose;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.client.model.HumanoidModel;

/** Small deterministic render ownership arbitration for pose handlers. */
public final class HunterAnimator {
	public record Owner(
		String id, int priority, Predicate<net.minecraft.world.entity.LivingEntity> active,
		BiConsumer<HumanoidModel<?>, net.minecraft.world.entity.LivingEntity> apply) {
		public static final Owner NONE = new Owner("none", Integer.MIN_VALUE, entity -> false, (model, entity) -> {});
	}

	/**
	 * Replaced as a whole on each register and never changed in place, so owner iterates a
	 * complete list while registration swaps in a new one.
	 */
	private static volatile List<Owner> providers = List.of();

	public static synchronized void register(
		String id, int priority,
		Predicate<net.minecraft.world.entity.LivingEntity> active,
		BiConsumer<HumanoidModel<?>, net.minecraft.world.entity.LivingEntity> apply) {
		// A null predicate or pose function fails with NullPointerException, and a null, blank or
		// already used id fails with IllegalArgumentException, leaving the list unchanged in both
		// cases.
		Objects.requireNonNull(active); Objects.requireNonNull(apply);
		if (id == null || id.isBlank() || providers.stream().anyMatch(p -> p.id.equals(id)))
			throw new IllegalArgumentException("Duplicate/empty animation provider: " + id);
		var next = new ArrayList<>(providers);
		next.add(new Owner(id, priority, active, apply));
		// Example: roll 100, hunter_actions 60 and dual 50 sort to roll, hunter_actions, dual, and
		// equal priorities fall back to id order.
		next.sort(Comparator.comparingInt(Owner::priority).reversed().thenComparing(Owner::id));
		providers = List.copyOf(next);
	}

	public static Owner owner(net.minecraft.world.entity.LivingEntity entity) {
		if (!HunterAnimationConfig.enabled()) return Owner.NONE;
		// The first match wins, so an active handler with higher priority hides every lower one.
		for (Owner provider : providers) if (provider.active.test(entity)) return provider;
		return Owner.NONE;
	}

	public static void apply(
		HumanoidModel<?> model, net.minecraft.world.entity.LivingEntity entity, Owner owner) {
		owner.apply.accept(model, entity);
	}

	static {
		// Runs after providers is initialised above; the call order here does not matter because
		// register sorts the list again each time.
		register("mhr:roll", 100, RollPose::active, RollPose::apply);
		register("mhr:dual", 50, DualPose::active, DualPose::apply);
		register("mhr:hunter_actions", 60, ActionPose::active, ActionPose::apply);
	}

	private HunterAnimator() {}
}
