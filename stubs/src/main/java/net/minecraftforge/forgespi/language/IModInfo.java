// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo: a loaded mod's id and display name.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** For the host, which builds its mod list from mods.toml and its own list. */
    static IModInfo of(String modId, String displayName) {
        return new IModInfo() {
            public String getModId() {
                return modId;
            }

            public String getDisplayName() {
                return displayName;
            }
        };
    }
}
