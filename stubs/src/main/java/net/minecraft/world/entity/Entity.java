// Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, rotation, UUID, flags, names, persistent data and NBT save/load in a Level (no physics).
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private UUID uuid = UUID.randomUUID();
    private Component customName;
    private boolean customNameVisible, silent, noGravity, invulnerable, glowing, shiftKeyDown, removed;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;

    public boolean f_19794_; // noPhysics
    public int f_19797_; // tickCount
    public float f_19789_; // fallDistance
    protected final RandomSource f_19796_ = RandomSource.m_216327_(); // random
    protected final SynchedEntityData f_19804_ = new SynchedEntityData(); // entityData

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        m_8097_();
    }

    protected abstract void m_8097_(); // defineSynchedData

    protected abstract void m_7378_(CompoundTag tag); // readAdditionalSaveData

    protected abstract void m_7380_(CompoundTag tag); // addAdditionalSaveData

    /**
     * Only the tick counter advances here; Minecraft's base tick also updates fire, air and portal
     * state.
     */
    public void m_8119_() { // tick
        f_19797_++;
    }

    public EntityType<?> m_6095_() { // getType
        return type;
    }

    public Level m_9236_() { // level
        return level;
    }

    /** Moves this entity into another level (teleports); the level's own entity list is the level's business. */
    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID m_20148_() { // getUUID
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public double m_20185_() { return x; } // getX

    public double m_20186_() { return y; } // getY

    public double m_20189_() { return z; } // getZ

    public Vec3 m_20182_() { // position
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() { // blockPosition
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) { // moveTo
        setPos(x, y, z);
        m_146922_(yRot);
        setXRot(xRot);
    }

    public float m_146908_() { return yRot; } // getYRot

    public float m_146909_() { return xRot; } // getXRot

    public void m_146922_(float yRot) { // setYRot
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void m_20256_(Vec3 motion) { // setDeltaMovement: no physics here, so motion is not kept
    }

    public Vec3 m_20154_() { // getLookAngle
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Direction m_6350_() { // getDirection
        return Direction.m_122364_(yRot);
    }

    public float m_20205_() { return type.width(); } // getBbWidth

    public float m_20206_() { return type.height(); } // getBbHeight

    public AABB m_20191_() { // getBoundingBox
        double half = m_20205_() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    public double m_20238_(Vec3 pos) { // distanceToSqr
        double dx = x - pos.f_82479_, dy = y - pos.f_82480_, dz = z - pos.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) { // distanceToSqr
        return m_20238_(other.m_20182_());
    }

    public boolean m_20159_() { // isPassenger (entities never ride here)
        return false;
    }

    public boolean m_6144_() { // isShiftKeyDown
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean m_20310_(int level) { // hasPermissions: only players have any
        return false;
    }

    public boolean m_6084_() { // isAlive
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void m_146870_() { // discard
        removed = true;
    }

    public boolean m_6087_() { // isPickable
        return false;
    }

    public boolean m_6094_() { // isPushable
        return false;
    }

    public boolean m_6469_(DamageSource source, float amount) { // hurt
        return false;
    }

    /**
     * Unlike Minecraft, a removed entity is not invulnerable here and fire immunity is ignored;
     * only these two damage keys get through the flag, not every type in the bypass tag, and a
     * creative player's damage does not either.
     */
    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        return invulnerable && !source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.GENERIC_KILL);
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) { // interact
        return InteractionResult.PASS;
    }

    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; } // setInvulnerable

    public void m_20225_(boolean silent) { this.silent = silent; } // setSilent

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; } // setNoGravity

    public void m_146915_(boolean glowing) { this.glowing = glowing; } // setGlowingTag

    public boolean m_142038_() { return glowing; } // isCurrentlyGlowing

    public void m_6593_(Component name) { this.customName = name; } // setCustomName

    public Component getCustomName() { return customName; }

    public void m_20340_(boolean visible) { this.customNameVisible = visible; } // setCustomNameVisible

    public boolean m_6052_() { // shouldShowName
        return customNameVisible && customName != null;
    }

    /**
     * Returns the bare name, without the team formatting and hover event that Minecraft adds.
     */
    public Component m_5446_() { // getDisplayName
        return customName != null ? customName : type.m_20676_();
    }

    public Set<String> getTags() {
        return tags;
    }

    /** Forge's per-entity data that the mod owns; saved under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean m_20223_(CompoundTag tag) { // saveAsPassenger: id + data, false when this entity is not saved
        if (removed || m_20159_() || !type.canSerialize()) return false;
        tag.m_128359_("id", BuiltInRegistries.f_256780_.m_7981_(type).toString());
        m_20240_(tag);
        return true;
    }

    /**
     * Unlike Minecraft, this writes no Motion, Air, Fire or OnGround entries.
     */
    public CompoundTag m_20240_(CompoundTag tag) { // saveWithoutId
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.m_128365_("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.toJson(customName).toString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        tag.m_128379_("Invulnerable", invulnerable);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String name : tags) list.add(StringTag.m_129297_(name));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) { // load
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        // A Pos list that is not exactly three long leaves the position unchanged, where Minecraft
        // reads zeros for the missing values.
        if (pos.size() == 3) setPos(number(pos, 0), number(pos, 1), number(pos, 2));
        ListTag rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            m_146922_((float) number(rotation, 0));
            setXRot((float) number(rotation, 1));
        }
        f_19789_ = tag.m_128457_("FallDistance");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        // Malformed JSON throws here, where Minecraft logs it and skips it. A missing key clears
        // the name, where Minecraft keeps it.
        customName = tag.m_128425_("CustomName", Tag.TAG_STRING) ? Component.Serializer.fromJson(JsonParser.parseString(tag.m_128461_("CustomName"))) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        invulnerable = tag.m_128471_("Invulnerable");
        // Tags are cleared even when the key is absent; Minecraft clears them only when a Tags
        // list is present.
        tags.clear();
        ListTag list = tag.m_128437_("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (tag.m_128425_("ForgeData", Tag.TAG_COMPOUND)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    private static double number(ListTag list, int index) {
        return ((NumericTag) list.get(index)).getAsDouble();
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[" + BuiltInRegistries.f_256780_.m_7981_(type) + " " + uuid + " @ " + x + ", " + y + ", " + z + "]";
    }
}
