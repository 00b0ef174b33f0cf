// Stand-in for the host's net.minecraftforge.client.event.RegisterShadersEvent.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {
    private final ResourceManager resourceProvider;

    public RegisterShadersEvent(ResourceManager resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceManager getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        // Calls onLoaded at once; Forge queues it for later.
        onLoaded.accept(shader);
    }
}
