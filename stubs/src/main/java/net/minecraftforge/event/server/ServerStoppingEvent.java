// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent: posted on the Forge bus by the host's server.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
