// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command (entity, server, permission level) and where its replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    /** Where replies go (a player's chat, the console); failure marks error replies. */
    public interface Output {
        void send(Component message, boolean failure);
    }

    private final Entity entity;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final Output output;
    private final boolean silent;

    public CommandSourceStack(Entity entity, MinecraftServer server, int permissionLevel, Output output) {
        this(entity, server, permissionLevel, output, false);
    }

    private CommandSourceStack(Entity entity, MinecraftServer server, int permissionLevel, Output output, boolean silent) {
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.output = output;
        this.silent = silent;
    }

    public boolean m_6761_(int level) { // hasPermission
        return permissionLevel >= level;
    }

    /**
     * allowLogging is ignored; in Minecraft, true also tells operators and writes the server log.
     */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) { // sendSuccess
        if (!silent) {
            output.send(message.get(), false);
        }
    }

    public void m_81352_(Component message) { // sendFailure
        if (!silent) {
            output.send(message, true);
        }
    }

    public Entity m_81373_() { // getEntity: null for the console
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException { // getPlayerOrException
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public MinecraftServer m_81377_() { // getServer
        return server;
    }

    public CommandSourceStack m_81324_() { // withSuppressedOutput
        return new CommandSourceStack(entity, server, permissionLevel, output, true);
    }
}
