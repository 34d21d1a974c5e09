// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: how a template is placed (rotation, mirror, rotation pivot, whether its entities are left out).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    Rotation rotation = Rotation.NONE;
    Mirror mirror = Mirror.NONE;
    BlockPos pivot = BlockPos.f_121853_;
    boolean ignoreEntities;
    boolean keepLiquids = true;

    public StructurePlaceSettings m_74379_(Rotation rotation) { // setRotation
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings m_74377_(Mirror mirror) { // setMirror
        this.mirror = mirror;
        return this;
    }

    public StructurePlaceSettings m_74392_(boolean ignoreEntities) { // setIgnoreEntities
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public StructurePlaceSettings m_163782_(boolean keepLiquids) { // setKeepLiquids
        this.keepLiquids = keepLiquids;
        return this;
    }
}
