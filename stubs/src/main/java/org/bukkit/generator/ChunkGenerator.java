// Stand-in for the Bukkit server API, which no registry here serves: fills the chunks of a world.
package org.bukkit.generator;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;

public abstract class ChunkGenerator {

    /** The blocks of one 16 x 16 chunk, by chunk-local position; air where none was set. */
    public static class ChunkData {
        private final Map<Integer, Material> blocks = new HashMap<>();

        public void setBlock(int x, int y, int z, Material material) {
            blocks.put((y << 8) | (x << 4) | z, material);
        }

        public Material getType(int x, int y, int z) {
            return blocks.getOrDefault((y << 8) | (x << 4) | z, Material.AIR);
        }
    }

    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public boolean shouldGenerateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return false;
    }

    public boolean shouldGenerateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return false;
    }

    public boolean shouldGenerateDecorations(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return false;
    }

    public boolean shouldGenerateMobs(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return false;
    }

    public boolean shouldGenerateStructures(WorldInfo worldInfo, Random random, int chunkX, int chunkZ) {
        return false;
    }

    public BiomeProvider getDefaultBiomeProvider(WorldInfo worldInfo) {
        return null;
    }
}
