// Stand-in for the host's net.minecraft.core.Holder.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203565_(ResourceKey<T> key);

    boolean m_203656_(TagKey<T> tag);

    /** A value no registry names: it has no key and is in no tag. */
    record Direct<T>(T m_203334_) implements Holder<T> {
        @Override
        public boolean m_203565_(ResourceKey<T> key) {
            return false;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceLocation id;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        Reference(ResourceLocation id) {
            this.id = id;
        }

        void bind(T value) {
            this.value = value;
        }

        void bindTags(Set<TagKey<T>> tags) {
            this.tags = tags;
        }

        /**
         * An unbound value gives null in this stub, unlike the game, which throws.
         */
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
            return tags.contains(tag);
        }
    }
}
