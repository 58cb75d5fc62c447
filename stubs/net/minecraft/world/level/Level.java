// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public final boolean isClientSide;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final RandomSource random = f_46441_;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new java.util.concurrent.ConcurrentHashMap<>();
    private DamageSources damageSources;
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    @Override public boolean m_5776_() { return isClientSide; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return m_46472_(); }
    public MinecraftServer m_7654_() { return null; }
    public RegistryAccess m_9598_() { return registryAccess; }
    public RegistryAccess registryAccess() { return m_9598_(); }
    public RandomSource m_213780_() { return f_46441_; }
    public RandomSource getRandom() { return m_213780_(); }
    public WorldBorder m_6857_() { return worldBorder; }
    public long m_46467_() { return gameTime; }
    public long getGameTime() { return m_46467_(); }
    /**
     * Sky darkening is always 0 here, where the game raises it at night and in rain or thunder.
     */
    public int m_7445_() { return 0; }
    /**
     * The position and time are ignored here, unlike the game, which scales local difficulty with
     * world age and how long the chunk has been inhabited.
     */
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(); }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    @Override public BlockState m_8055_(BlockPos pos) {
        synchronized (blocks) {
            return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
        }
    }
    /**
     * Only flag 16 is read: neighbour shapes are updated unless it is set, but no neighbour
     * notifications or client syncing follow. True comes back even when the state is unchanged,
     * where the game gives false.
     */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!m_46805_(pos)) return false;
        BlockPos key = pos.m_7949_();
        synchronized (blocks) {
            if (state.m_60795_()) blocks.remove(key);
            else blocks.put(key, state);
        }
        if ((flags & 16) == 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = key.m_121945_(direction);
                BlockState neighbor = m_8055_(neighborPos);
                BlockState updated = neighbor.m_60734_().m_7417_(neighbor, direction.m_122424_(), state, this, neighborPos, key);
                if (updated != neighbor) m_7731_(neighborPos, updated, flags);
            }
        }
        return true;
    }
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.m_142339_(this);
        BlockEntity old = blockEntities.put(blockEntity.m_58899_(), blockEntity);
        if (old != null && old != blockEntity) old.m_7651_();
    }
    public Map<BlockPos, BlockEntity> blockEntities() {
        blockEntities.values().removeIf(BlockEntity::m_58901_);
        return blockEntities;
    }
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /**
     * Block light here is the highest emission minus Manhattan distance over all stored blocks,
     * passing through solid blocks. Sky light is 15 with only air above and 0 otherwise. The game
     * spreads both kinds of light through the world and stops them at opaque blocks.
     */
    @Override public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return m_45527_(pos) ? 15 : 0;
        int light = 0;
        synchronized (blocks) {
            for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
                BlockPos p = entry.getKey();
                int distance = Math.abs(p.m_123341_() - pos.m_123341_()) + Math.abs(p.m_123342_() - pos.m_123342_()) + Math.abs(p.m_123343_() - pos.m_123343_());
                light = Math.max(light, entry.getValue().m_60791_() - distance);
            }
        }
        return light;
    }

    /**
     * Each block the context accepts is hit as a full cube, where the game tests the block's own
     * shape.
     */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_(), to = context.m_45693_();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            if (context.blocks(m_8055_(pos))) {
                AABB box = new AABB(pos);
                Vec3 hit = box.m_82371_(from, to).orElse(null);
                if (hit != null) return new BlockHitResult(hit, AABB.hitFace(box, hit), pos, false);
            }
            if (tMaxX > 1.0 && tMaxY > 1.0 && tMaxZ > 1.0) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.m_82426_(to, nearest(new Vec3(dx, dy, dz)), BlockPos.m_274446_(to));
    }
    public BlockHitResult clip(ClipContext context) { return m_45547_(context); }

    private static Direction nearest(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az) return v.x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return v.y > 0 ? Direction.UP : Direction.DOWN;
        return v.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    @Override public boolean m_7967_(Entity entity) {
        synchronized (entities) {
            if (entity.m_213877_() || entities.containsKey(entity.m_19879_())) return false;
        }
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) return false;
        synchronized (entities) {
            entities.put(entity.m_19879_(), entity);
        }
        entity.onAddedToWorld();
        return true;
    }
    public void removeEntity(Entity entity) {
        boolean removed;
        synchronized (entities) {
            removed = entities.remove(entity.m_19879_(), entity);
        }
        if (removed) leave(entity);
    }

    private void leave(Entity entity) {
        entity.onRemovedFromWorld();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityLeaveLevelEvent(entity, this));
    }
    public List<Entity> allEntities() {
        synchronized (entities) {
            List<Entity> live = new ArrayList<>();
            for (Entity entity : entities.values()) if (!entity.m_213877_()) live.add(entity);
            return live;
        }
    }
    public void tickEntities() {
        for (Entity entity : allEntities()) if (!entity.m_213877_()) entity.m_8119_();
        List<Entity> gone = new ArrayList<>();
        synchronized (entities) {
            entities.values().removeIf(entity -> entity.m_213877_() && gone.add(entity));
        }
        gone.forEach(this::leave);
        gameTime++;
    }

    public Entity m_6815_(int id) {
        synchronized (entities) {
            Entity entity = entities.get(id);
            return entity == null || entity.m_213877_() ? null : entity;
        }
    }
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : allEntities()) if (entity instanceof Player player) players.add(player);
        return players;
    }
    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) if (player.m_20148_().equals(uuid)) return player;
        return null;
    }
    public Player m_45930_(Entity from, double distance) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : m_6907_()) {
            double d = player.m_20182_().m_82557_(from.m_20182_());
            if ((distance < 0 || d < distance * distance) && d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }
    public <T extends Entity> void m_260826_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> output, int limit) {
        for (Entity entity : allEntities()) {
            if (output.size() >= limit) return;
            T cast = test.m_141992_(entity);
            if (cast != null && entity.m_20191_().m_82381_(box) && filter.test(cast)) output.add(cast);
        }
    }

    /**
     * Only block full cubes are checked here; the game also counts colliding entities and the
     * world border.
     */
    public boolean m_45756_(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0E-7);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1.0E-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0E-7);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (m_8055_(pos).m_280296_() && new AABB(pos).m_82381_(box)) return false;
                }
        return true;
    }
    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }

    /**
     * Sounds are dropped here, where the game plays them on the client or broadcasts them from the
     * server.
     */
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, x, y, z, sound, source, volume, pitch);
    }
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }

    /**
     * The damage calculator is ignored here, where the game uses it to decide block resistance and
     * which blocks break.
     */
    public Explosion m_254877_(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                               double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, damageSource, x, y, z, radius, fire, interaction);
        explosion.explode();
        return explosion;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
