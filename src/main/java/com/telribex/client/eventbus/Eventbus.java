/*
 * Delivers events to subscribers. Subscribers live in one synchronized list per process. post
 * copies that list, finds each subscriber's public @Subscribe methods with one parameter that
 * accepts the event, and wraps each call in a Runnable that runs on the thread the mode chooses. A
 * subscriber method that throws is logged and does not stop delivery to the others.
 */
package com.telribex.client.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide event bus. Registered objects receive each posted event in their one-parameter
 * methods that carry {@link Subscribe} and accept the event's type, on the thread that the
 * annotation's {@link ThreadMode} names.
 */
public class Eventbus {

    private static final String TAG = "Eventbus";

    private static class InstanceHolder {
        private static final Eventbus INSTANCE = new Eventbus();
    }

    private final List<Object> subscribers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public static Eventbus getDefault() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void register(Object subscriber) {
        // Registering the same object twice keeps a single entry, so each event reaches it once.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(final Object event) {
        List<Object> targets;
        synchronized (this) {
            // Takes a snapshot, so subscribers that register or unregister during delivery affect
            // only later posts.
            targets = new ArrayList<>(subscribers);
        }
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        for (final Object subscriber : targets) {
            // getMethods sees only public methods, including inherited ones.
            for (final Method method : subscriber.getClass().getMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null || method.getParameterTypes().length != 1
                        || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                Runnable delivery = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            method.invoke(subscriber, event);
                        } catch (Exception e) {
                            Log.error(TAG, "deliver " + method.getName() + " failed: " + e);
                        }
                    }
                };
                // MainThread runs inline when posted from the main thread and is otherwise queued
                // on the main handler. BackgroundThread does the reverse, using one shared thread,
                // so its deliveries posted from main stay in order. Async always goes to
                // TaskExecutor, and any other mode runs on the posting thread.
                switch (subscribe.threadMode()) {
                    case MainThread:
                        if (onMain) delivery.run(); else mainHandler.post(delivery);
                        break;
                    case BackgroundThread:
                        if (onMain) background.execute(delivery); else delivery.run();
                        break;
                    case Async:
                        TaskExecutor.getInstance().execute(delivery);
                        break;
                    default:
                        delivery.run();
                }
            }
        }
    }
}
