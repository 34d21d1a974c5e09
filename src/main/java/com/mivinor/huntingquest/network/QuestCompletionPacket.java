package com.mivinor.huntingquest.network;

import com.mivinor.huntingquest.client.ClientQuestCinematic;
import com.mivinor.huntingquest.client.loading.ClientQuestLoading;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client notice that the receiving player's quest is complete. The title is the
 * finished task's title, shown under the completion banner.
 */
public record QuestCompletionPacket(Component title) {
    public static void encode(QuestCompletionPacket message, FriendlyByteBuf buffer) {
        buffer.m_130083_(message.title);
    }

    public static QuestCompletionPacket decode(FriendlyByteBuf buffer) {
        return new QuestCompletionPacket(buffer.m_130238_());
    }

    public static void handle(QuestCompletionPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The loading overlay counts down the same 600 ticks the server waits before the return
        // teleport, so it is started first; the cinematic then plays the completion banner over it.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientQuestLoading.startCompletion();
            ClientQuestCinematic.start(message.title);
        }));
        context.setPacketHandled(true);
    }
}
