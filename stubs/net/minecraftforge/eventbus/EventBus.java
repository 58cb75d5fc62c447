// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.*;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Listeners run by priority, then in registration order; a canceled event skips listeners that do not receive canceled events. */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled, Consumer<Event> body) {
        boolean accepts(Event event) {
            if (!type.isInstance(event)) return false;
            return generic == null || !(event instanceof GenericEvent<?> g) || generic.equals(g.getGenericType());
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byType = new ConcurrentHashMap<>();

    /**
     * Walks getDeclaredMethods up the superclass chain and makes each annotated method accessible,
     * so private and package-private handlers are registered too, while Forge's bus looks only at
     * public methods and also scans interfaces.
     */
    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> owner = isClass ? (Class<?>) target : target.getClass();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || Modifier.isStatic(method.getModifiers()) != isClass) continue;
                if (!seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event argument");
                }
                Type generic = null;
                if (method.getGenericParameterTypes()[0] instanceof ParameterizedType p && GenericEvent.class.isAssignableFrom(params[0])) {
                    Type arg = p.getActualTypeArguments()[0];
                    generic = arg instanceof ParameterizedType pa ? pa.getRawType() : arg instanceof Class<?> ? arg : null;
                }
                method.setAccessible(true);
                Object instance = isClass ? null : target;
                add(new Listener(params[0], generic, subscribe.priority(), subscribe.receiveCanceled(), event -> invoke(method, instance, event)));
            }
        }
    }

    private static void invoke(Method method, Object instance, Event event) {
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The lambda's event type is erased, so an event the lambda cannot take (its own cast fails) is
     * skipped, and so are later events of that class. A cast failure without a stack trace (the JIT
     * drops traces of hot implicit exceptions) counts as such only for a class the lambda never took.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Consumer<Event> raw = (Consumer<Event>) consumer;
        Set<Class<?>> taken = ConcurrentHashMap.newKeySet(), refused = ConcurrentHashMap.newKeySet();
        // Forge instead resolves the lambda's event type when the listener is added and throws if
        // it cannot, rather than listening on Event and filtering by cast failures.
        add(new Listener(Event.class, null, EventPriority.NORMAL, false, event -> {
            if (refused.contains(event.getClass())) return;
            try {
                raw.accept(event);
                taken.add(event.getClass());
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                String top = trace.length == 0 ? "" : trace[0].getClassName();
                boolean ownCast = trace.length == 0 ? !taken.contains(event.getClass())
                        : top.equals(consumer.getClass().getName()) || top.equals(EventBus.class.getName());
                if (!ownCast) throw e;
                refused.add(event.getClass());
            }
        }));
    }

    private void add(Listener listener) {
        listeners.add(listener);
        byType.clear();
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = byType.computeIfAbsent(event.getClass(), type -> {
            List<Listener> list = new ArrayList<>();
            for (Listener l : listeners) if (l.type.isAssignableFrom(type)) list.add(l);
            list.sort(Comparator.comparing(Listener::priority));
            return list;
        });
        for (Listener listener : matching) {
            if (!listener.accepts(event)) continue;
            if (event.isCanceled() && !listener.receiveCanceled) continue;
            // An exception from a listener leaves post at once, while Forge's bus first hands it
            // to its exception handler and then rethrows.
            listener.body.accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }
}
