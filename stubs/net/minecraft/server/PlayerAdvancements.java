// Stand-in for the host's net.minecraft.server.PlayerAdvancements: a player's progress, kept for the session only.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Advancement, Set<String>> progress = new HashMap<>();

    /** Every criterion of an advancement not yet made listens to its trigger. */
    public PlayerAdvancements(ServerAdvancementManager manager, ServerPlayer player) {
        this.player = player;
        for (Advancement advancement : manager.m_136028_()) listen(advancement, true);
    }

    private void listen(Advancement advancement, boolean start) {
        advancement.criteria.forEach((name, criterion) -> criterion.listen(this, advancement, name, start));
    }

    /** Awards a criterion; once the requirements are met the advancement is made, its listeners stop and its loot is given. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        Set<String> done = progress.computeIfAbsent(advancement, k -> new HashSet<>());
        if (isDone(advancement) || !done.add(criterion)) return false;
        if (isDone(advancement)) {
            listen(advancement, false);
            LootParams params = new LootParams.Builder(player.m_284548_()).m_287286_(LootContextParams.f_81455_, player)
                    .m_287286_(LootContextParams.f_81460_, player.m_20182_()).m_287235_(LootContextParamSets.f_81416_);
            for (var table : advancement.loot) {
                player.f_8924_.m_278653_().m_278676_(table).m_287195_(params).forEach(stack -> {
                    if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
                });
            }
        }
        return true;
    }

    /** Whether the player has made the advancement. */
    public boolean isDone(Advancement advancement) {
        return advancement.done(progress.getOrDefault(advancement, Set.of()));
    }
}
