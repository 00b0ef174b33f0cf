/*
 * Keeps at most capacity values per owner key, each stamped with the tick of its last acquire.
 * acquire refreshes or creates an entry and evicts the stalest one when full; prune drops entries
 * that fail valid, have idled past maxIdle or carry a tick ahead of now. Keys are held weakly, so
 * an entry can also disappear once its key is otherwise unreachable.
 */
package dev.mhr.vfx;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Tick-based bounded storage for per-owner effect state; evicts the least recently touched entry. */
public final class EffectStateStore<K, V> {
    private record Entry<V>(V value, long touched) {}

    private final Map<K, Entry<V>> entries = new WeakHashMap<>();
    private final int capacity;

    public EffectStateStore(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Empty VFX state capacity");
        this.capacity = capacity;
    }

    public V acquire(K key, long tick, Supplier<V> create) {
        Objects.requireNonNull(key);
        Entry<V> existing = entries.get(key);
        if (existing != null) {
            // A hit replaces the entry to record the new tick but keeps the value, and create is
            // not called.
            entries.put(key, new Entry<>(existing.value, tick));
            return existing.value;
        }
        if (entries.size() >= capacity) {
            // Eviction scans every entry for the lowest tick.
            K oldest = entries.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().touched))
                    .orElseThrow().getKey();
            entries.remove(oldest);
        }
        V value = create.get();
        entries.put(key, new Entry<>(value, tick));
        return value;
    }

    public void prune(long tick, long maxIdle, Predicate<K> valid) {
        entries.entrySet().removeIf(entry -> !valid.test(entry.getKey())
                || tick - entry.getValue().touched > maxIdle
                || tick < entry.getValue().touched);
    }

    public void remove(K key) { entries.remove(key); }
    public boolean contains(K key) { return entries.containsKey(key); }
    public void clear() { entries.clear(); }
    public int size() { return entries.size(); }
}
