// Stand-in for Forge's net.minecraftforge.network.NetworkEvent: Context is what a message handler gets on the receiving side.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkEvent.class);

    public static class Context {
        private final ServerPlayer sender;

        /** The sender is the sending player for client-to-server messages, null for server-to-client ones. */
        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** The host delivers each message on its main thread, so the work runs at once; a failure is logged and goes no further. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            try {
                runnable.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LOGGER.error("Error handling a network message", e);
                return CompletableFuture.failedFuture(e);
            }
        }

        /** Every delivered message counts as handled here, so the flag is not kept. */
        public void setPacketHandled(boolean handled) {
        }
    }
}
