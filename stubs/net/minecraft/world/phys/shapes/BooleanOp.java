// Stand-in for the host's net.minecraft.world.phys.shapes.BooleanOp.
package net.minecraft.world.phys.shapes;

public class BooleanOp {
}
