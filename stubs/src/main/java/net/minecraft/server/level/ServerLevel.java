// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server dimension. New chunks are loaded from the level's region files or made with its ChunkGenerator; save writes changed chunks, the entities (players aside) and the saved data back.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    /**
     * Carving in createChunk is always seeded with this fixed 0, where Minecraft passes the
     * world's own seed.
     */
    private static final long SEED = 0L;

    private final MinecraftServer server;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager(this);
    private final ChunkGeneratorStructureState structureState = new ChunkGeneratorStructureState(randomState);
    private final DimensionDataStorage dataStorage;
    private final RegionFileStorage chunkStorage;
    private final RegionFileStorage entityStorage;

    /** A dimension of server stored in its world folder (dimensions/<namespace>/<path> for all but the overworld). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(dimension, server.m_206579_(), false, -64, 384);
        this.server = server;
        this.generator = generator;
        this.chunkSource = new ServerChunkCache(generator, randomState);
        Path root = server.m_129843_(LevelResource.f_78182_);
        Path folder = dimension.equals(Level.f_46428_) ? root
                : root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        this.chunkStorage = new RegionFileStorage(folder.resolve("region"));
        this.entityStorage = new RegionFileStorage(folder.resolve("entities"));
    }

    public MinecraftServer m_7654_() { // getServer
        return server;
    }

    public ServerChunkCache m_7726_() { // getChunkSource
        return chunkSource;
    }

    public StructureManager m_215010_() { // structureManager
        return structureManager;
    }

    /** Where world generation places structure starts (the host plans them). */
    public ChunkGeneratorStructureState structureState() {
        return structureState;
    }

    public DimensionDataStorage m_8895_() { // getDataStorage
        return dataStorage;
    }

    public void m_8615_(long dayTime) { // setDayTime
        this.dayTime = dayTime;
    }

    public DifficultyInstance m_6436_(BlockPos pos) { // getCurrentDifficultyAt
        // The position is ignored and a fresh DifficultyInstance is returned each time;
        // Minecraft's depends on the world difficulty, the day time, the chunk's inhabited time
        // and the moon.
        return new DifficultyInstance();
    }

    public boolean m_8624_(ServerPlayer player, ParticleOptions particle, boolean force, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) { // sendParticles: particles show nothing here
        // Always true here, while Minecraft returns false when the player is in another level or
        // too far away to be sent the particles.
        return true;
    }

    // Chunks

    @Override
    protected ChunkAccess createChunk(ChunkPos pos) {
        try {
            CompoundTag stored = chunkStorage.read(pos);
            if (stored != null) return ChunkAccess.load(stored, m_141937_(), m_141928_());
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to read chunk " + pos + " of " + m_46472_().m_135782_(), exception);
        }
        ChunkAccess chunk = new ChunkAccess(pos, m_141937_(), m_141928_());
        WorldGenRegion region = new WorldGenRegion(this, chunk);
        generator.m_255037_(m_9598_(), structureState, structureManager, chunk, server.m_236738_());
        generator.m_223076_(region, structureManager, chunk);
        // Noise runs on the calling thread through Runnable::run and join, so each chunk is
        // generated synchronously, not on Minecraft's worker threads.
        chunk = generator.m_213974_(Runnable::run, new Blender(), randomState, structureManager, chunk).join();
        generator.m_214194_(region, structureManager, randomState, chunk);
        generator.m_213679_(region, SEED, randomState, new BiomeManager(), structureManager, chunk, GenerationStep.Carving.AIR);
        // Generation stops after the features step: no light is computed and no initial mobs are
        // spawned, unlike Minecraft's chunk statuses.
        generator.m_213609_(region, chunk, structureManager);
        chunk.compact();
        chunk.markSaved();
        return chunk;
    }

    @Override
    protected void onChunkLoaded(ChunkAccess chunk) {
        try {
            CompoundTag stored = entityStorage.read(chunk.m_7697_());
            ListTag entities = stored == null ? new ListTag() : stored.m_128437_("entities", 10);
            for (int i = 0; i < entities.size(); i++) {
                Entity entity = EntityType.m_20645_(entities.m_128728_(i), this, loaded -> loaded);
                if (entity != null) m_7967_(entity);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to read entities of chunk " + chunk.m_7697_(), exception);
        }
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this));
    }

    /** Writes the chunks changed since they were made or loaded, the entities of every loaded chunk (players are saved with the player list) and the saved data. */
    public void save() {
        try {
            Map<ChunkPos, ListTag> entitiesByChunk = new HashMap<>();
            for (Entity entity : entityList()) {
                if (entity instanceof Player) continue;
                CompoundTag tag = new CompoundTag();
                if (!entity.m_20223_(tag)) continue;
                ChunkPos pos = new ChunkPos(entity.m_20183_());
                m_6325_(pos.f_45578_, pos.f_45579_);
                entitiesByChunk.computeIfAbsent(pos, key -> new ListTag()).add(tag);
            }
            for (ChunkAccess chunk : new ArrayList<>(loadedChunks())) {
                if (chunk.isUnsaved()) {
                    chunkStorage.write(chunk.m_7697_(), chunk.save());
                    chunk.markSaved();
                }
                CompoundTag entities = new CompoundTag();
                entities.m_128365_("entities", entitiesByChunk.getOrDefault(chunk.m_7697_(), new ListTag()));
                entityStorage.write(chunk.m_7697_(), entities);
            }
            chunkStorage.flush();
            entityStorage.flush();
            dataStorage.save();
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to save " + m_46472_().m_135782_(), exception);
        }
    }

    // Entities

    public List<ServerPlayer> m_6907_() { // players
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public Iterable<Entity> m_8583_() { // getAllEntities
        return entityList();
    }

    public boolean m_47205_(Entity entity) { // addWithUUID
        return m_7967_(entity);
    }

    // Biomes

    public Holder<Biome> m_204166_(BlockPos pos) { // getBiome
        // The biome source is sampled straight at the quarter coordinates (pos >> 2), without the
        // seed-based fuzzing between neighbouring cells that Minecraft's BiomeManager applies.
        return generator.m_62218_().m_203407_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2, randomState.m_224579_());
    }

    /** The nearest matching biome sampled on square rings every step blocks out to radius, at the origin's height; null when none. */
    public Pair<BlockPos, Holder<Biome>> m_215069_(Predicate<Holder<Biome>> filter, BlockPos origin, int radius, int horizontalStep,
            int verticalStep) { // findClosestBiome3d
        // verticalStep is never read; Minecraft's search also steps through heights around the
        // origin.
        if (generator.m_62218_().m_207840_().stream().noneMatch(filter)) return null;
        int step = Math.max(1, horizontalStep);
        for (int ring = 0; ring <= radius; ring += step) {
            for (int dx = -ring; dx <= ring; dx += step) {
                for (int dz = -ring; dz <= ring; dz += step) {
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                    BlockPos pos = origin.m_7918_(dx, 0, dz);
                    Holder<Biome> biome = m_204166_(pos);
                    if (filter.test(biome)) return Pair.of(pos, biome);
                }
            }
        }
        return null;
    }
}
