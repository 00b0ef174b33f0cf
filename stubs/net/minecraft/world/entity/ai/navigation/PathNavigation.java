// Stand-in for the host's net.minecraft.world.entity.ai.navigation.PathNavigation.
// No path search runs in the stand-in: a created path is the straight line to the target, followed node by node.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob f_26494_;
    private final Level level;
    @Nullable
    protected Path f_26496_;
    protected double f_26497_;
    protected NodeEvaluator f_26508_;
    @Nullable
    private Entity followed;

    public PathNavigation(Mob mob, Level level) {
        f_26494_ = mob;
        this.level = level;
        // The host sizes the search at sixteen times the follow range and keeps the finder it
        // gets; here the count is fixed and the result is dropped.
        m_5532_(768);
    }

    protected abstract PathFinder m_5532_(int maxVisited);

    @Nullable
    public Path m_7864_(BlockPos pos, int accuracy) {
        return new Path(List.of(new Node(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())), pos, true);
    }

    @Nullable
    public Path m_26524_(double x, double y, double z, int accuracy) {
        return m_7864_(BlockPos.m_274561_(x, y, z), accuracy);
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_26524_(x, y, z, 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        boolean moving = m_26536_(m_7864_(entity.m_20183_(), 1), speed);
        // The host's navigation keeps no followed entity, so re-pathing to a moved entity during
        // tick happens only in this stub.
        if (moving) followed = entity;
        return moving;
    }

    public boolean m_26536_(@Nullable Path path, double speed) {
        followed = null;
        if (path == null || path.m_77392_()) {
            f_26496_ = null;
            return false;
        }
        f_26496_ = path;
        f_26497_ = speed;
        return true;
    }

    @Nullable
    public Path m_26570_() {
        return f_26496_;
    }

    @Nullable
    public BlockPos m_26567_() {
        return f_26496_ == null ? null : f_26496_.m_77406_();
    }

    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    public void m_26573_() {
        f_26496_ = null;
        followed = null;
    }

    public boolean m_6342_(BlockPos pos) {
        return level.m_8055_(pos.m_7495_()).m_280296_();
    }

    public void m_7638_() {
        if (followed != null) {
            if (!followed.m_6084_()) {
                m_26573_();
                return;
            }
            if (f_26496_ != null && !followed.m_20183_().equals(f_26496_.m_77406_())) {
                Entity target = followed;
                m_5624_(target, f_26497_);
            }
        }
        if (m_26571_()) return;
        Vec3 next = f_26496_.m_77380_(f_26494_);
        double dx = next.f_82479_ - f_26494_.m_20185_(), dz = next.f_82481_ - f_26494_.m_20189_();
        double reach = Math.max(0.5, f_26494_.m_20205_() / 2.0);
        // No stuck detection runs here, unlike the host's.
        if (dx * dx + dz * dz < reach * reach && Math.abs(next.f_82480_ - f_26494_.m_20186_()) < 1.0) {
            f_26496_.m_77374_();
            if (f_26496_.m_77392_()) return;
            next = f_26496_.m_77380_(f_26494_);
        }
        f_26494_.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, f_26497_);
    }
}
