// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: the dist this process runs as, set by the host.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
