// Stand-in for the host's net.minecraftforge.eventbus.EventBus (the IEventBus implementation).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /**
     * type is null for a lambda whose event type shows only in the cast at its boundary; accepts
     * then remembers, per event class, whether that cast passed.
     */
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> action,
            Map<Class<?>, Boolean> accepts) {
        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> action) {
            this(priority, receiveCanceled, type, action, type == null ? new ConcurrentHashMap<>() : null);
        }
    }

    /** Sorted by priority, stable in registration order; replaced whole on each addition. */
    private volatile List<Listener> listeners = List.of();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method method : owner.getMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method needs one Event parameter: " + method);
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            add(new Listener(sub.priority(), sub.receiveCanceled(), params[0], event -> invoke(method, receiver, event)));
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        add(new Listener(priority, false, null, (Consumer<Event>) consumer));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> consumer) {
        add(new Listener(priority, receiveCanceled, type, (Consumer<Event>) consumer));
    }

    private synchronized void add(Listener listener) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(listener);
        next.sort(Comparator.comparing(Listener::priority));
        listeners = List.copyOf(next);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (event.isCanceled() && !listener.receiveCanceled()) continue;
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) listener.action().accept(event);
                continue;
            }
            if (listener.accepts().get(event.getClass()) == Boolean.FALSE) continue;
            try {
                listener.action().accept(event);
                listener.accepts().putIfAbsent(event.getClass(), Boolean.TRUE);
            } catch (ClassCastException e) {
                // A lambda listener of another event type fails its parameter cast before its body runs.
                if (!atBoundary(e)) throw e;
                listener.accepts().put(event.getClass(), Boolean.FALSE);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    private static boolean atBoundary(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        int i = 0;
        while (i < trace.length && trace[i].getClassName().contains("$$Lambda")) i++;
        return i < trace.length && trace[i].getClassName().equals(EventBus.class.getName())
                && trace[i].getMethodName().equals("post");
    }
}
