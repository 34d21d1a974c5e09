/*
 * Holds one structure placement stored in a quest map, with sanitize normalising its fields before
 * it is kept.
 */
package com.mivinor.huntingquest.questmap;

import net.minecraft.resources.ResourceLocation;

public final class QuestMapStructurePlacement {
	public String structure = "minecraft:village_plains";
	public int x;
	public int y;
	public int z;
	public int rotation;
	public int sizeX = 1;
	public int sizeY = 1;
	public int sizeZ = 1;

	/**
	 * A null or unparseable id falls back to the default, the rotation is masked to 0..3, and each
	 * size is clamped to 1..512.
	 */
	public void sanitize() {
		ResourceLocation id = ResourceLocation.m_135820_(structure == null ? "" : structure.trim());
		structure = id == null ? "minecraft:village_plains" : id.toString();
		rotation &= 3;
		sizeX = Math.max(1, Math.min(512, sizeX));
		sizeY = Math.max(1, Math.min(512, sizeY));
		sizeZ = Math.max(1, Math.min(512, sizeZ));
	}
}
