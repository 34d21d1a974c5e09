// Stand-in for Forge's net.minecraftforge.network.PacketDistributor: picks the players a server-to-client message goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /**
     * PLAYER is the only target defined in this stub; Forge's class also offers others, such as
     * ALL and TRACKING_ENTITY.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);

    private final Function<T, List<ServerPlayer>> targets;

    private PacketDistributor(Function<T, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(targets.apply(input.get()));
    }

    public static final class PacketTarget {
        private final List<ServerPlayer> players;

        private PacketTarget(List<ServerPlayer> players) {
            this.players = players;
        }

        public List<ServerPlayer> getPlayers() {
            return players;
        }
    }
}
