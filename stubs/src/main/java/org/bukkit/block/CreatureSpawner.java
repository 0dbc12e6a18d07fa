// Stand-in for the Paper 1.21.1 API: only what the plugin uses.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

// On Paper these members come through org.bukkit.spawner.Spawner / BaseSpawner.
public interface CreatureSpawner extends TileState {
    EntityType getSpawnedType();
    void setSpawnedType(EntityType type);
    void setMinSpawnDelay(int delay);
    int getMaxSpawnDelay();
    void setMaxSpawnDelay(int delay);
    int getSpawnCount();
    void setSpawnCount(int count);
    void setMaxNearbyEntities(int count);
    void setRequiredPlayerRange(int range);
    int getSpawnRange();
}
