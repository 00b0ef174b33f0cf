// Stand-in for the host's net.minecraft.core.HolderSet.
package net.minecraft.core;

public interface HolderSet<T> {
    boolean m_203333_(Holder<T> holder);
}
