// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;
import org.bukkit.entity.EntityType;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<EntityType> ENTITY_TYPE = new SimpleRegistry<>(EntityType.class);

    T get(NamespacedKey key);

    final class SimpleRegistry<T extends Enum<T> & Keyed> implements Registry<T> {
        private final Class<T> type;

        SimpleRegistry(Class<T> type) {
            this.type = type;
        }

        @Override
        public T get(NamespacedKey key) {
            for (T t : type.getEnumConstants()) if (t.getKey().equals(key)) return t;
            return null;
        }

        @Override
        public Iterator<T> iterator() { return Arrays.asList(type.getEnumConstants()).iterator(); }
    }
}
