// Stand-in for Minecraft's net.minecraft.world.level.levelgen.GenerationStep: the carving steps a generator is asked to run.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving {
        AIR, LIQUID
    }
}
