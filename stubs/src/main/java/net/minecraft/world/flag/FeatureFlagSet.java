// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: the enabled experimental features (every item is enabled here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
