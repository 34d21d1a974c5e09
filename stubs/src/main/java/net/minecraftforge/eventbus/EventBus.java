// Stand-in for Forge's event bus implementation (net.minecraftforge.eventbus.EventBus): a real, single-threaded bus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> handler) {
    }

    // Kept sorted by priority; listeners of equal priority keep their registration order.
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Cannot tell the event type of listener " + consumer);
        }
        add(new Listener(type, priority, false, (Consumer<Event>) consumer));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = owner; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            // This scans getDeclaredMethods and calls setAccessible, so non-public @SubscribeEvent
            // methods are registered too. Forge's bus finds listeners with getMethods, which sees
            // only public ones.
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == statics) {
                    methods.add(m);
                }
            }
        }
        for (Method m : methods) {
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
            }
            m.setAccessible(true);
            SubscribeEvent info = m.getAnnotation(SubscribeEvent.class);
            Object instance = statics ? null : target;
            add(new Listener(m.getParameterTypes()[0], info.priority(), info.receiveCanceled(), event -> invoke(m, instance, event)));
        }
    }

    private static void invoke(Method method, Object instance, Event event) {
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void add(Listener listener) {
        int index = 0;
        while (index < listeners.size() && listeners.get(index).priority().ordinal() <= listener.priority().ordinal()) {
            index++;
        }
        listeners.add(index, listener);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event) && (!event.isCanceled() || listener.receiveCanceled())) {
                listener.handler().accept(event);
            }
        }
        return event.isCanceled();
    }
}
