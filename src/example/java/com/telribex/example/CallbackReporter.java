/*
 * Records every SDK callback as text. One dynamic proxy implements both callback interfaces, so
 * callback and appCallback are the same object. Each interface call becomes "name[args]", is
 * appended to calls and, when print is set, is echoed to standard output. find then scans that
 * shared list in arrival order.
 */
package com.telribex.example;

import com.telribex.client.api.TelriBexClient;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example app's TelriBexClient.Callback and AppCallback in one: every call the SDK makes is
 * printed as "name[arguments]" and kept in {@link #calls}.
 */
public class CallbackReporter {

    /**
     * Copy-on-write, because the SDK may call back from its own threads while the test thread
     * scans the list in find.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final TelriBexClient.Callback callback;
    public final TelriBexClient.Callback.AppCallback appCallback;
    private final boolean print;

    public CallbackReporter(boolean print) {
        this.print = print;
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TelriBexClient.Callback.class, TelriBexClient.Callback.AppCallback.class},
                (self, method, args) -> {
                    // Object's own methods are answered here so the proxy can be compared, hashed
                    // and logged. These calls are not recorded.
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals": return self == args[0];
                            case "hashCode": return System.identityHashCode(self);
                            default: return "CallbackReporter";
                        }
                    }
                    // A null args array means a no-argument method, so onStreamStarted() gives
                    // "onStreamStarted[]". deepToString also prints array arguments by their
                    // contents.
                    String call = method.getName() + Arrays.deepToString(args == null ? new Object[0] : args);
                    calls.add(call);
                    if (this.print) {
                        System.out.println("SDK -> " + call);
                    }
                    return null;
                });
        callback = (TelriBexClient.Callback) proxy;
        appCallback = (TelriBexClient.Callback.AppCallback) proxy;
    }

    /** The first recorded call whose text starts with the prefix, or null. */
    public String find(String prefix) {
        for (String call : calls) {
            if (call.startsWith(prefix)) {
                return call;
            }
        }
        return null;
    }
}
