// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a shader program whose uniforms and samplers accept values and do nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    public final Uniform f_173308_ = new Uniform(); // MODEL_VIEW_MATRIX
    public final Uniform f_173309_ = new Uniform(); // PROJECTION_MATRIX

    /** Loads shaders/core/<path>.json of the location's namespace; fails unless it and its vertex and fragment programs exist. */
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(provider.open(shaderFile(location.m_135827_(), location.m_135815_(), ".json")),
                StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("Invalid shader " + location, exception);
        }
        // Only checks that each program file opens; Minecraft also compiles and links the
        // programs.
        for (String[] program : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            if (!json.has(program[0])) throw new IOException("Shader " + location + " names no " + program[0] + " program");
            ResourceLocation name = new ResourceLocation(json.get(program[0]).getAsString());
            provider.open(shaderFile(name.m_135827_(), name.m_135815_(), program[1])).close();
        }
    }

    private static ResourceLocation shaderFile(String namespace, String path, String extension) {
        return new ResourceLocation(namespace, "shaders/core/" + path + extension);
    }

    public void m_173350_(String name, Object texture) { // setSampler
    }

    /**
     * Each call gives a fresh Uniform, so values set on it reach nothing, unlike Minecraft, which
     * returns the program's named uniform.
     */
    public Uniform m_173348_(String name) { // safeGetUniform
        return new Uniform();
    }

    public void m_173363_() { // apply
    }

    public void m_173362_() { // clear
    }
}
