// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: listener registration and posting (implemented by EventBus).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is read from the consumer's parameter (method reference or lambda). */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    /** An instance registers its @SubscribeEvent instance methods; a Class registers its static ones. */
    void register(Object target);

    /** Runs every listener whose event type is the event's class or a superclass; returns whether the event ended canceled. */
    boolean post(Event event);
}
