// Stand-in for the host's net.minecraft.world.phys.shapes.CollisionContext.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext m_82749_() {
        return Empty.INSTANCE;
    }

    /**
     * Unlike the real method, ignores the entity.
     */
    static CollisionContext m_82750_(Entity entity) {
        return Empty.INSTANCE;
    }

    final class Empty implements CollisionContext {
        private static final Empty INSTANCE = new Empty();
    }
}
