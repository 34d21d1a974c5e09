// Stand-in for Minecraft's net.minecraft.world.level.Level: a dimension's blocks (kept per chunk, a chunk made on first access), block entities, entities, clock and random. ServerLevel makes chunks with its generator; a plain Level's new chunks are empty.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ = key("overworld"); // OVERWORLD
    public static final ResourceKey<Level> f_46429_ = key("the_nether"); // NETHER
    public static final ResourceKey<Level> f_46430_ = key("the_end"); // END

    private static final FeatureFlagSet FEATURES = new FeatureFlagSet();

    public final boolean f_46443_; // isClientSide
    public final RandomSource f_46441_ = RandomSource.m_216327_(); // random
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final int minY;
    private final int height;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide, int minY, int height) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.f_46443_ = clientSide;
        this.minY = minY;
        this.height = height;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    public boolean m_5776_() { // isClientSide
        return f_46443_;
    }

    public FeatureFlagSet m_246046_() { // enabledFeatures: every feature is enabled here
        return FEATURES;
    }

    public ResourceKey<Level> m_46472_() { // dimension
        return dimension;
    }

    public RegistryAccess m_9598_() { // registryAccess
        return registryAccess;
    }

    public <T> Registry<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) { // holderLookup
        @SuppressWarnings("unchecked")
        ResourceKey<? extends Registry<T>> typed = (ResourceKey<? extends Registry<T>>) key;
        return registryAccess.m_255025_(typed);
    }

    public WorldBorder m_6857_() { // getWorldBorder
        return worldBorder;
    }

    @Override
    public int m_141937_() {
        return minY;
    }

    @Override
    public int m_141928_() {
        return height;
    }

    // Chunks and blocks

    private static long chunkKey(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public ChunkAccess m_6325_(int chunkX, int chunkZ) { // getChunk
        long key = chunkKey(chunkX, chunkZ);
        ChunkAccess chunk = chunks.get(key);
        if (chunk == null) {
            chunk = createChunk(new ChunkPos(chunkX, chunkZ));
            for (BlockEntity blockEntity : chunk.blockEntities()) blockEntity.setLevel(this);
            chunks.put(key, chunk);
            onChunkLoaded(chunk);
        }
        return chunk;
    }

    /** Makes a chunk not yet held: an empty one here; ServerLevel loads it from disk or generates it. */
    protected ChunkAccess createChunk(ChunkPos pos) {
        return new ChunkAccess(pos, minY, height);
    }

    protected void onChunkLoaded(ChunkAccess chunk) {
    }

    public Collection<ChunkAccess> loadedChunks() {
        return chunks.values();
    }

    private ChunkAccess chunkAt(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { // getBlockState
        if (pos.m_123342_() < minY || pos.m_123342_() >= minY + height) return Blocks.f_50016_.m_49966_();
        return chunkAt(pos).m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { // getBlockEntity
        if (pos.m_123342_() < minY || pos.m_123342_() >= minY + height) return null;
        return chunkAt(pos).m_7702_(pos);
    }

    /**
     * Sets a block. The old block's removal hook runs when the state changes; a block entity is made for a new block that has one.
     * Returns false when the position is outside the build range or already holds this state.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        if (pos.m_123342_() < minY || pos.m_123342_() >= minY + height) return false;
        BlockPos at = pos.m_7949_();
        ChunkAccess chunk = chunkAt(at);
        BlockState old = chunk.m_6978_(at, state, false);
        if (old == null) return false;
        old.m_60734_().m_6810_(old, this, at, state, false);
        if (state.m_155947_() && chunk.m_7702_(at) == null) {
            BlockEntity blockEntity = state.m_60734_().newBlockEntity(at, state);
            blockEntity.setLevel(this);
            chunk.setBlockEntity(blockEntity);
        }
        return true;
    }

    public boolean m_7471_(BlockPos pos, boolean isMoving) { // removeBlock: leaves the fluid that was there, else air
        BlockState left = m_6425_(pos).m_76178_() ? Blocks.f_50016_.m_49966_() : Blocks.WATER.m_49966_();
        return m_7731_(pos, left, 3);
    }

    public void removeBlockEntity(BlockPos pos) {
        chunkAt(pos).removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {
        chunkAt(pos).markUnsaved();
    }

    public int m_6924_(Heightmap.Types type, int x, int z) { // getHeight
        return m_6325_(x >> 4, z >> 4).m_5885_(type, x, z);
    }

    // Entities

    /** Adds an entity (any kind, players included); false when one with its UUID is already here. */
    public boolean m_7967_(Entity entity) { // addFreshEntity
        purgeRemoved();
        if (entities.containsKey(entity.m_20148_())) return false;
        m_6325_((int) Math.floor(entity.m_20185_()) >> 4, (int) Math.floor(entity.m_20189_()) >> 4);
        entity.setLevel(this);
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    /** Takes an entity out of this level (a player leaving, an entity moving to another level). */
    public void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_(), entity);
    }

    protected void purgeRemoved() {
        entities.values().removeIf(entity -> entity.isRemoved() || entity.m_9236_() != this);
    }

    protected List<Entity> entityList() {
        purgeRemoved();
        return new ArrayList<>(entities.values());
    }

    public Entity m_8791_(UUID id) { // getEntity
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) { // getEntities
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity != except && entity.m_20191_().intersects(area) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) { // getEntitiesOfClass
        List<T> found = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (type.isInstance(entity) && entity.m_20191_().intersects(area) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) { // getEntitiesOfClass
        return m_6443_(type, area, entity -> true);
    }

    public Player m_45930_(Entity from, double distance) { // getNearestPlayer: within distance (any distance when negative)
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : entityList()) {
            if (!(entity instanceof Player player) || entity == from) continue;
            double squared = entity.m_20280_(from);
            if ((distance < 0.0D || squared < distance * distance) && squared < best) {
                nearest = player;
                best = squared;
            }
        }
        return nearest;
    }

    // Time

    public long m_46467_() { // getGameTime
        return gameTime;
    }

    public long m_46468_() { // getDayTime
        return dayTime;
    }

    /** One tick: the clocks advance and every entity ticks (no AI or physics). */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : entityList()) {
            if (!entity.isRemoved() && entity.m_9236_() == this) entity.m_8119_();
        }
        purgeRemoved();
    }
}
