/*
 * Builds void worlds where each chunk holds only a one-block-thick floor at Y=64, made of a block
 * type read from config when the generator is constructed. generateNoise lays that floor, every
 * shouldGenerate hook returns false so vanilla terrain steps add nothing on top, and the biome
 * provider reports the void biome everywhere.
 */
package com.zalrivex.sandboxed.utils;

import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Creates an empty void dimension.
 * Only a single floor layer is placed at Y=64 (configurable block, barrier by default)
 * to prevent players from instantly falling into the void.
 */
public class EmptyChunkGenerator extends ChunkGenerator {

    private final Material floorMaterial;

    public EmptyChunkGenerator() {
        String matName = ConfigHandler.getString("settings.limbo-floor-block", "BARRIER").toUpperCase();
        Material m = Material.getMaterial(matName);
        // Falls back to barrier when the configured name matches no Material or names a non-block
        // item. For example, "stone" is upper-cased to STONE and accepted, while STICK fails
        // isBlock and becomes BARRIER.
        this.floorMaterial = (m != null && m.isBlock()) ? m : Material.BARRIER;
    }

    @Override
    public void generateNoise(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {
        // Place a single floor layer at Y=64; everything else stays empty.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                chunkData.setBlock(x, 64, z, this.floorMaterial);
            }
        }
    }

    /**
     * These five false returns keep surface, caves, decorations, mobs and structures from being
     * generated.
     */
    @Override
    public boolean shouldGenerateSurface(@NotNull WorldInfo info, @NotNull Random rnd, int x, int z) {
        return false;
    }

    @Override
    public boolean shouldGenerateCaves(@NotNull WorldInfo info, @NotNull Random rnd, int x, int z) {
        return false;
    }

    @Override
    public boolean shouldGenerateDecorations(@NotNull WorldInfo info, @NotNull Random rnd, int x, int z) {
        return false;
    }

    @Override
    public boolean shouldGenerateMobs(@NotNull WorldInfo info, @NotNull Random rnd, int x, int z) {
        return false;
    }

    @Override
    public boolean shouldGenerateStructures(@NotNull WorldInfo info, @NotNull Random rnd, int x, int z) {
        return false;
    }

    @Override
    @NotNull
    public BiomeProvider getDefaultBiomeProvider(@NotNull WorldInfo worldInfo) {
        // Every position uses the void biome
        return new BiomeProvider() {
            @Override
            @NotNull
            public Biome getBiome(@NotNull WorldInfo info, int x, int y, int z) {
                return Biome.THE_VOID;
            }

            // Lists exactly the single biome that getBiome returns, keeping both methods
            // consistent.
            @Override
            @NotNull
            public List<Biome> getBiomes(@NotNull WorldInfo info) {
                return List.of(Biome.THE_VOID);
            }
        };
    }
}
