// Stand-in for the Bukkit server API, which no registry here serves: a loaded world. Its blocks come from its
// ChunkGenerator, one chunk at a time, and are air where there is none.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.block.Block;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.ChunkGenerator.ChunkData;
import org.bukkit.generator.WorldInfo;

public class World implements WorldInfo {
    private final String name;
    private final ChunkGenerator generator;
    private final Map<Long, ChunkData> chunks = new HashMap<>();
    private long time;
    private boolean storm, thundering;
    private int clearWeatherDuration;

    public World(String name, ChunkGenerator generator) {
        this.name = name;
        this.generator = generator;
    }

    @Override
    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        // Every world spawns at 0, 65, 0 here; Bukkit returns each world's own stored spawn point.
        return new Location(this, 0, 65, 0);
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public void setClearWeatherDuration(int ticks) {
        this.clearWeatherDuration = ticks;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        if (generator == null)
            return Material.AIR;
        int chunkX = x >> 4, chunkZ = z >> 4;
        ChunkData chunk = chunks.computeIfAbsent(((long) chunkX << 32) | (chunkZ & 0xffffffffL), key -> {
            ChunkData data = new ChunkData();
            // Only generateNoise runs; a real server also runs the generator's surface, bedrock
            // and cave stages.
            generator.generateNoise(this, new Random(key), chunkX, chunkZ, data);
            return data;
        });
        return chunk.getType(x & 15, y, z & 15);
    }

    @Override
    public String toString() {
        return name + " (time " + time + ", storm " + storm + ", thundering " + thundering
            + ", clear weather " + clearWeatherDuration + ")";
    }
}
