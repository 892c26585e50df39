package com.draviza.sdk.event;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A receiver attaches itself when created and stays attached until detach(). Its @Subscribe
 * methods, declared in its class and any superclass below BaseReceiver, are collected on the first
 * event it is visited with. Handlers run on the publishing thread.
 */
public class BaseReceiver {
    private static final String TAG = BaseReceiver.class.getSimpleName();

    private static final List<BaseReceiver> RECEIVERS = new CopyOnWriteArrayList<>();

    private final List<Method> subscribers = new ArrayList<>();
    private boolean scaned;

    public BaseReceiver() {
        RECEIVERS.add(this);
    }

    public void detach() {
        RECEIVERS.remove(this);
    }

    /**
     * Visits every attached receiver. The list is iterated as a snapshot, so a receiver created or
     * detached by a handler does not change this round.
     */
    public static void accept(Visitor<BaseReceiver> visitor, int event, Object... args) {
        for (BaseReceiver receiver : RECEIVERS) {
            visitor.visit(receiver, event, args);
        }
    }

    boolean hasScaned() {
        return scaned;
    }

    void scanSubscriber(BaseReceiver target) {
        Class<?> clazz = target.getClass();
        while (clazz != null && clazz != BaseReceiver.class) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    // Handlers are often package-private methods of anonymous classes elsewhere.
                    method.setAccessible(true);
                    subscribers.add(method);
                }
            }
            clazz = clazz.getSuperclass();
        }
        scaned = true;
    }

    /**
     * Calls each method subscribed to the event. A method with n parameters gets the first n
     * arguments, padded with null when fewer were published; a failing handler is logged and the
     * rest still run.
     */
    void handle(int event, Object... args) {
        for (Method method : subscribers) {
            if (method.getAnnotation(Subscribe.class).event() != event) {
                continue;
            }
            Object[] params = new Object[method.getParameterTypes().length];
            if (args != null) {
                System.arraycopy(args, 0, params, 0, Math.min(args.length, params.length));
            }
            try {
                method.invoke(this, params);
            } catch (Exception e) {
                Log.e(TAG, "event " + event + " handler " + method.getName() + " failed", e);
            }
        }
    }

    public interface Visitor<T> {
        void visit(T obj, int event, Object... args);
    }
}
