// Stand-in for the host's net.minecraft.world.level.pathfinder.PathFinder.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
    public PathFinder(NodeEvaluator evaluator, int maxVisitedNodes) {
    }
}
