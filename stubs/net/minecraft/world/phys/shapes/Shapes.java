// Stand-in for the host's net.minecraft.world.phys.shapes.Shapes.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
