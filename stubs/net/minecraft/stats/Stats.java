// Stand-in for the host's net.minecraft.stats.Stats.
package net.minecraft.stats;

public class Stats {
}
