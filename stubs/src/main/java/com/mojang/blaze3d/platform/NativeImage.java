// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: a decoded PNG that keeps only its size.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException { // read
        byte[] bytes = stream.readAllBytes();
        if (bytes.length < PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(bytes, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            throw new IOException("Not a PNG image");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("Unreadable PNG image");
        }
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    public int m_84982_() { // getWidth
        return width;
    }

    public int m_85084_() { // getHeight
        return height;
    }

    /**
     * Frees nothing; Minecraft's NativeImage releases its native pixel memory on close.
     */
    @Override
    public void close() {
    }
}
