// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the vanilla sounds the mod names, registered in BuiltInRegistries (they play nothing here).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11871_ = register("entity.experience_orb.pickup"); // EXPERIENCE_ORB_PICKUP
    public static final Holder<SoundEvent> f_12490_ = BuiltInRegistries.SOUND_EVENT.m_263177_(register("ui.button.click")); // UI_BUTTON_CLICK
    public static final SoundEvent f_184218_ = register("music.overworld.meadow"); // MUSIC_BIOME_MEADOW

    private SoundEvents() {}

    private static SoundEvent register(String id) {
        ResourceLocation location = new ResourceLocation(id);
        return BuiltInRegistries.SOUND_EVENT.register(location, SoundEvent.m_262824_(location));
    }
}
