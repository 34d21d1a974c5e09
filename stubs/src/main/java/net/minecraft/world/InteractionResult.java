// Stand-in for Minecraft's net.minecraft.world.InteractionResult: the outcome of a use/interact.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public static InteractionResult m_19078_(boolean clientSide) { // sidedSuccess
        return clientSide ? SUCCESS : CONSUME;
    }
}
