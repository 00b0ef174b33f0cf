// Stand-in for the host's net.minecraft.core.Holder.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203565_(ResourceKey<T> key);

    boolean m_203656_(TagKey<T> tag);

    class Reference<T> implements Holder<T> {
        private final ResourceLocation id;
        private T value;

        Reference(ResourceLocation id) {
            this.id = id;
        }

        void bind(T value) {
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203565_(ResourceKey<T> other) {
            return id.equals(other.m_135782_());
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }
    }
}
