/*
 * Declares the Tigrex hunt reward profile, a LootHuntProfile keyed by mhr:tigrex.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.hunting.HuntRewards;
import dev.mhr.hunting.LootHuntProfile;

public final class TigrexHunt {
    public static final HuntRewards.Profile REWARDS = new LootHuntProfile(
            "mhr:tigrex", 3, true);

    private TigrexHunt() {}
}
