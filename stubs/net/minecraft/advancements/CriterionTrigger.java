// Stand-in for the host's net.minecraft.advancements.CriterionTrigger.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;

public interface CriterionTrigger<T> {
    ResourceLocation m_7295_();

    void m_6467_(PlayerAdvancements advancements, Listener<T> listener);

    void m_6468_(PlayerAdvancements advancements, Listener<T> listener);

    T m_5868_(JsonObject json, DeserializationContext context);

    /** A criterion of an advancement a player has not yet made, waiting for its trigger. */
    record Listener<T>(T m_13685_, Advancement advancement, String criterion) {
        public void m_13686_(PlayerAdvancements advancements) {
            advancements.m_135988_(advancement, criterion);
        }
    }
}
