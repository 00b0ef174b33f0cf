// Stand-in for the host's net.minecraft.world.phys.shapes.BooleanOp.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp OR = (a, b) -> a || b;

    boolean m_82701_(boolean a, boolean b);
}
