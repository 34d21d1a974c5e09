// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a logged-in player: game mode, permissions, respawn point, language, teleports, and the messages and boss bars its client would show.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /** Host wiring for Forge's PlayerChangedDimensionEvent: called after a teleport to another level, with the level left. */
    public static BiConsumer<ServerPlayer, ResourceKey<Level>> changedDimensionHook = (player, from) -> {};

    /** One line the player's client would show: in chat, or on the action bar. */
    public record ClientMessage(Component text, boolean actionBar) {
    }

    public final MinecraftServer f_8924_; // server
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(); // gameMode
    /** Messages sent to this player, oldest first; the host prints and clears them. */
    public final List<ClientMessage> messages = new ArrayList<>();
    /** Boss bars this player sees (kept by ServerBossEvent). */
    public final Set<ServerBossEvent> bossEvents = new LinkedHashSet<>();
    public int permissionLevel;
    public String language = "en_us";
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public MinecraftServer m_20194_() { // getServer
        return f_8924_;
    }

    public ServerLevel m_284548_() { // serverLevel
        return (ServerLevel) m_9236_();
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public boolean isCreative() {
        return f_8941_.gameType == GameType.CREATIVE;
    }

    public boolean m_143403_(GameType gameType) { // setGameMode: false when already in it
        if (f_8941_.gameType == gameType) return false;
        f_8941_.gameType = gameType;
        return true;
    }

    @Override
    public boolean m_20310_(int level) { // hasPermissions
        return permissionLevel >= level;
    }

    public CommandSourceStack m_20203_() { // createCommandSourceStack: replies go to this player's chat
        return new CommandSourceStack(this, f_8924_, permissionLevel, (message, failure) -> messages.add(new ClientMessage(message, false)));
    }

    public PlayerAdvancements m_8960_() { // getAdvancements
        return advancements;
    }

    public void m_5661_(Component message, boolean actionBar) { // displayClientMessage
        messages.add(new ClientMessage(message, actionBar));
    }

    /** Moves the player to (x, y, z) in level; across levels it leaves the old level's entity list and fires changedDimensionHook. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) { // teleportTo
        ServerLevel from = m_284548_();
        m_7678_(x, y, z, yRot, xRot);
        level.m_6325_((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4); // the destination chunk loads, as with Minecraft's teleport ticket
        if (level != from) {
            from.removeEntity(this);
            level.m_7967_(this);
            changedDimensionHook.accept(this, from.m_46472_());
        }
    }

    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) { // setRespawnPosition
        if (pos == null) {
            respawnDimension = Level.f_46428_;
            respawnPosition = null;
            respawnAngle = 0.0F;
            respawnForced = false;
            return;
        }
        respawnDimension = dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
    }

    public ResourceKey<Level> m_8963_() { // getRespawnDimension
        return respawnDimension;
    }

    public BlockPos m_8961_() { // getRespawnPosition: null when unset
        return respawnPosition;
    }

    public float m_8962_() { // getRespawnAngle
        return respawnAngle;
    }

    public boolean m_8964_() { // isRespawnForced
        return respawnForced;
    }

    // Saved with the player (the host reads "Dimension" to pick the level a returning player logs into).
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", f_8941_.gameType.ordinal());
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128350_("SpawnAngle", respawnAngle);
            tag.m_128379_("SpawnForced", respawnForced);
            tag.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString());
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_8941_.gameType = GameType.values()[Math.floorMod(tag.m_128451_("playerGameType"), GameType.values().length)];
        if (tag.m_128425_("SpawnX", 99)) {
            ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("SpawnDimension"));
            m_9158_(dimension == null ? Level.f_46428_ : ResourceKey.m_135785_(Registries.f_256858_, dimension),
                    new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ")),
                    tag.m_128457_("SpawnAngle"), tag.m_128471_("SpawnForced"), false);
        }
    }
}
