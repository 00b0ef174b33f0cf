// Stand-in for the host's net.minecraft.world.level.pathfinder.Path.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public void m_77374_() {
        nextNodeIndex++;
    }

    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public Vec3 m_77380_(Entity entity) {
        Node node = nodes.get(nextNodeIndex);
        double offset = (int) (entity.m_20205_() + 1.0F) * 0.5D;
        return new Vec3(node.f_77271_ + offset, node.f_77272_, node.f_77273_ + offset);
    }

    public BlockPos m_77406_() {
        return target;
    }

    public boolean m_77403_() {
        return reached;
    }
}
