// Stand-in for the host's net.minecraft.world.level.storage.loot.LootParams.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** What a loot table is rolled with: the level, whose random it uses, and the luck. */
public class LootParams {
    final ServerLevel level;
    final float luck;

    private LootParams(ServerLevel level, float luck) {
        this.level = level;
        this.luck = luck;
    }

    public static class Builder {
        private final ServerLevel level;
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            return this;
        }

        public Builder m_287239_(float luck) {
            this.luck = luck;
            return this;
        }

        public LootParams m_287235_(LootContextParamSet set) {
            return new LootParams(level, luck);
        }
    }
}
