// Stand-in for the host's net.minecraft.client.OptionInstance.
package net.minecraft.client;

public final class OptionInstance<T> {
    /**
     * Fixed once built: the stub has no set, unlike the host.
     */
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T m_231551_() {
        return value;
    }
}
