// Stand-in for the host's net.minecraft.network.syncher.SynchedEntityData.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import org.joml.Vector3f;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> items = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** Ids continue from the nearest superclass that defined one, as in the host. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer last = LAST_IDS.get(c);
            if (last != null) {
                id = last + 1;
                break;
            }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_IDS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        items.put(key.m_135015_(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!items.containsKey(key.m_135015_())) throw new NullPointerException("Data item " + key + " was not defined for " + entity.getClass().getName());
        return (T) items.get(key.m_135015_());
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!Objects.equals(value, m_135370_(key))) {
            items.put(key.m_135015_(), value);
            entity.m_7350_(key);
        }
    }

    /** What the server's tracker sends the entity's copy on a client: each value that differs is set there, and the copy is told of it. */
    public void sendTo(SynchedEntityData copy) {
        // Sends every differing value on each call, rather than only the values marked dirty as
        // the host's tracker does.
        for (Map.Entry<Integer, Object> item : items.entrySet()) {
            if (Objects.equals(copy.items.get(item.getKey()), item.getValue())) continue;
            Object value = item.getValue();
            copy.items.put(item.getKey(), value instanceof CompoundTag tag ? tag.m_6426_() : value instanceof Vector3f v ? new Vector3f(v) : value);
            // The copy's entity gets an accessor with only the id and a null serializer; it still
            // equals the defined one, since equality here is by id alone.
            copy.entity.m_7350_(new EntityDataAccessor<>(item.getKey(), null));
        }
    }
}
