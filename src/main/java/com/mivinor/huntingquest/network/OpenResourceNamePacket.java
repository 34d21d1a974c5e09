package com.mivinor.huntingquest.network;

import com.mivinor.huntingquest.client.editor.screen.QuestResourceNameScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty server-to-client order to open the name prompt for the selected resource area. The
 * selection stays on the server's tool stack, so the prompt sends back only the name.
 */
public record OpenResourceNamePacket() {
    public static void encode(OpenResourceNamePacket packet, FriendlyByteBuf buffer) {}
    public static OpenResourceNamePacket decode(FriendlyByteBuf buffer) { return new OpenResourceNamePacket(); }
    public static void handle(OpenResourceNamePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested lambdas keep client-only classes from being touched when this runs on a
        // dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                Minecraft.m_91087_().m_91152_(new QuestResourceNameScreen())));
        context.setPacketHandled(true);
    }
}
