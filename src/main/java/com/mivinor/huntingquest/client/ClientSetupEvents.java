package com.mivinor.huntingquest.client;

import com.mivinor.huntingquest.HuntingQuest;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the client pieces the game asks for once at start: entity renderers, the quest HUD
 * overlay and the blueprint shader. It lives in the client package because the shader setter on
 * QuestEntityPreviewRenderer is package-private.
 */
@Mod.EventBusSubscriber(modid = "hunting_quest", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientSetupEvents {
    private ClientSetupEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Without a renderer the client cannot show these entity types at all.
        event.registerEntityRenderer(HuntingQuest.GUILD_NPC.get(), GuildNpcRenderer::new);
        event.registerEntityRenderer(HuntingQuest.QUEST_BOARD.get(), QuestBoardRenderer::new);
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // Above all other layers, so the notice, countdown, arrow and cinematic are not covered
        // by the vanilla HUD.
        event.registerAboveAll("quest_hud",
                (gui, graphics, partialTick, width, height) -> ClientQuestHud.render(graphics, width, height));
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // Loads assets/hunting_quest/shaders/core/blueprint.json. The preview draws position and
        // texture only, so the vertex format is POSITION_TEX. The shader reaches the preview only
        // once loaded; a missing file fails here rather than leaving the preview blank.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation(HuntingQuest.MOD_ID, "blueprint"), DefaultVertexFormat.f_85817_),
                QuestEntityPreviewRenderer::setBlueprintShader);
    }
}
