// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: the serializers the mod uses.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>() {}; // STRING

    private EntityDataSerializers() {}
}
