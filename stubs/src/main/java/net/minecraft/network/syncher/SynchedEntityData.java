// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's synced fields (define/get/set; ids per class hierarchy).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();
    private final Map<Integer, Object> values = new HashMap<>();

    /**
     * Ids have no cap here, unlike Minecraft, which throws past 254.
     */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<?> owner, EntityDataSerializer<T> serializer) { // defineId
        int id;
        if (LAST_ID_BY_CLASS.containsKey(owner)) {
            id = LAST_ID_BY_CLASS.get(owner) + 1;
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID_BY_CLASS.containsKey(c)) {
                    id = LAST_ID_BY_CLASS.get(c) + 1;
                    break;
                }
            }
        }
        LAST_ID_BY_CLASS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { // define
        if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id());
        values.put(key.id(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) { // get
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id());
        return (T) values.get(key.id());
    }

    /**
     * Only stores the value; Minecraft also marks it dirty and notifies the entity on change.
     */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { // set
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id());
        values.put(key.id(), value);
    }
}
