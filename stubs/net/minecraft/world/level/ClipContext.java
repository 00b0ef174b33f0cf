// Stand-in for the host's net.minecraft.world.level.ClipContext.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    /**
     * Unlike the host, the start block is still tested when from equals to, and the walk stops
     * after 4096 blocks instead of running to the end.
     */
    BlockHitResult clip(BlockGetter level) {
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dz);
        double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        for (int steps = 0; steps < 4096; steps++) {
            BlockHitResult hit = hitIn(level, new BlockPos(x, y, z));
            if (hit != null) return hit;
            if (Math.min(maxX, Math.min(maxY, maxZ)) >= 1.0D) break;
            if (maxX < maxY && maxX < maxZ) {
                x += stepX;
                maxX += deltaX;
            } else if (maxY < maxZ) {
                y += stepY;
                maxY += deltaY;
            } else {
                z += stepZ;
                maxZ += deltaZ;
            }
        }
        return miss();
    }

    private BlockHitResult hitIn(BlockGetter level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        VoxelShape shape = block == Block.COLLIDER ? state.m_60742_(level, pos, collisionContext)
                : state.m_60734_().m_5940_(state, level, pos, collisionContext);
        // With ANY, the fluid's height is merged into the block shape and one hit comes back,
        // where the host clips block and fluid apart and keeps the nearer hit.
        if (fluid == Fluid.ANY && !level.m_6425_(pos).m_76178_()) {
            shape = Shapes.m_83110_(shape, Shapes.m_83048_(0.0D, 0.0D, 0.0D, 1.0D, level.m_6425_(pos).m_76155_(level, pos), 1.0D));
        }
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB local : shape.m_83299_()) {
            AABB box = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (box.m_82390_(from)) return new BlockHitResult(from, nearest(from.m_82546_(to)), pos, true);
            Optional<Vec3> point = box.m_82371_(from, to);
            if (point.isPresent() && point.get().m_82557_(from) < bestDistance) {
                bestDistance = point.get().m_82557_(from);
                best = new BlockHitResult(point.get(), face(box, point.get()), pos, false);
            }
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 p) {
        double[] gaps = {Math.abs(p.f_82479_ - box.f_82288_), Math.abs(p.f_82479_ - box.f_82291_), Math.abs(p.f_82480_ - box.f_82289_),
                Math.abs(p.f_82480_ - box.f_82292_), Math.abs(p.f_82481_ - box.f_82290_), Math.abs(p.f_82481_ - box.f_82293_)};
        Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < gaps.length; i++) {
            if (gaps[i] < gaps[best]) best = i;
        }
        return faces[best];
    }

    private static Direction nearest(Vec3 d) {
        Direction nearest = Direction.NORTH;
        double best = -Double.MAX_VALUE;
        for (Direction dir : Direction.values()) {
            double dot = d.m_82526_(Vec3.m_82528_(dir.m_122436_()));
            if (dot > best) {
                best = dot;
                nearest = dir;
            }
        }
        return nearest;
    }

    BlockHitResult miss() {
        return BlockHitResult.m_82426_(to, nearest(from.m_82546_(to)), BlockPos.m_274446_(to));
    }

    /**
     * Only two shape modes here; the host has more.
     */
    public enum Block {
        COLLIDER, OUTLINE
    }

    /**
     * Only two fluid modes here; the host has more.
     */
    public enum Fluid {
        NONE, ANY
    }
}
