// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: a few vanilla effects registered under their real ids, so dialogue "effect <id>" entries resolve.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    static {
        for (String id : new String[]{"speed", "slowness", "haste", "strength", "instant_health", "jump_boost", "regeneration",
                "resistance", "fire_resistance", "water_breathing", "invisibility", "night_vision", "glowing", "luck"}) {
            BuiltInRegistries.MOB_EFFECT.register(new ResourceLocation(id), new MobEffect());
        }
    }

    private MobEffects() {}
}
