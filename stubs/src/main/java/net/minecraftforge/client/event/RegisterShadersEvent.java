// Stand-in for Forge's net.minecraftforge.client.event.RegisterShadersEvent: hands out a resource provider over the classpath's assets and passes each shader that loaded to its callback.
package net.minecraftforge.client.event;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {
    public ResourceProvider getResourceProvider() {
        return location -> {
            String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
            InputStream stream = RegisterShadersEvent.class.getClassLoader().getResourceAsStream(path);
            if (stream == null) throw new FileNotFoundException(path);
            return stream;
        };
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        onLoaded.accept(shader);
    }
}
