// Stand-in for Minecraft's net.minecraft.client.Minecraft: one player's client; the host sets which client is being served.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final int WINDOW_WIDTH = 854;
    private static final int WINDOW_HEIGHT = 480;
    public static final boolean f_91002_ = false; // ON_OSX
    private static Minecraft current;

    public final Font f_91062_ = new Font(); // font
    // The host serves a client from the player's and level's own objects, so these are the
    // common types rather than client-only copies.
    public Player f_91074_; // player
    public Level f_91073_; // level
    public Screen f_91080_; // screen
    private final Window window = new Window(WINDOW_WIDTH, WINDOW_HEIGHT, 2.0);
    private final RenderTarget mainTarget = new TextureTarget(WINDOW_WIDTH, WINDOW_HEIGHT, true, f_91002_);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();

    public static Minecraft m_91087_() { // getInstance
        return current;
    }

    /** Host: makes this the client that m_91087_ answers. */
    public static void setInstance(Minecraft client) {
        current = client;
    }

    public void m_91152_(Screen screen) { // setScreen
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, window.m_85445_(), window.m_85446_());
        }
    }

    public SoundManager m_91106_() { // getSoundManager
        return soundManager;
    }

    public MusicManager m_91397_() { // getMusicManager
        return musicManager;
    }

    public TextureManager m_91097_() { // getTextureManager
        return textureManager;
    }

    public Window m_91268_() { // getWindow
        return window;
    }

    public RenderTarget m_91385_() { // getMainRenderTarget
        return mainTarget;
    }

    public RenderBuffers m_91269_() { // renderBuffers
        return renderBuffers;
    }

    public BlockRenderDispatcher m_91289_() { // getBlockRenderer
        return blockRenderer;
    }
}
