package com.pelvino.tritonsdk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** An OnMocaListener for the SDK's tests that keeps each call made on it, in order, with its arguments. */
final class ListenerLog {
    final List<String> calls = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    /**
     * Every listener call goes through this handler, so calls and args share indices.
     */
    final OnMocaListener listener = (OnMocaListener) Proxy.newProxyInstance(OnMocaListener.class.getClassLoader(),
            new Class<?>[]{OnMocaListener.class}, (proxy, method, a) -> {
                calls.add(method.getName());
                args.add(a);
                Class<?> r = method.getReturnType();
                // A default per return type: false for boolean, 0 for other primitives, null for
                // void and objects.
                return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? 0 : null;
            });

    /** The arguments of the first call of this method; fails if there was none. */
    Object[] first(String method) {
        return argsAt(calls.indexOf(method), method);
    }

    /** The arguments of the latest call of this method; fails if there was none. */
    Object[] last(String method) {
        return argsAt(calls.lastIndexOf(method), method);
    }

    private Object[] argsAt(int i, String method) {
        // Index -1 means the method was never called; the message lists the calls that were made.
        assertTrue(method + " not called; calls: " + calls, i >= 0);
        return args.get(i);
    }
}
