/*
 * A chain of promises whose listeners run on the Android main thread. resolve or reject settles a
 * link, and then or error attaches its single listener and creates the next link. Each settle and
 * each attach dispatches a runnable that runs the listener when its type matches the settled
 * state, then passes the result on to the next link. The dispatching thread waits until that
 * runnable has finished. A listener that returns a Promise hands its outcome on through that
 * promise's last link.
 */
package com.dorrotro.android.client.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.Semaphore;

public class Promise {

    public interface Listener {
        Object onDone(Object value);
    }

    private enum Type {
        None,
        Then,
        Error
    }

    private final Handler handler;
    private Type state;
    private Object value;
    private Listener listener;
    private Type listenerType;
    private Promise next;
    private boolean handled;

    private class HandleListenerRunnable implements Runnable {
        private final Semaphore semaphore;
        public HandleListenerRunnable() {
            semaphore = new Semaphore(0, true);
        }
        @Override
        public void run() {
            try {
                Object val;
                Type type;
                Type lType;
                Listener l;
                Promise n;
                synchronized (Promise.this) {
                    // Once the link is settled and has a next link, only the first dispatch goes
                    // on. Both settle and attach dispatch, so a later run returns here and the
                    // listener is not called a second time.
                    if (state != Type.None && next != null) {
                        if (handled) {
                            return;
                        }
                        handled = true;
                    }
                    val = value;
                    type = state;
                    lType = listenerType;
                    l = listener;
                    n = next;
                }
                // When the types differ, the value goes on unchanged. For example, after
                // reject("x") with then(a).error(b), a is skipped, the next link is rejected with
                // "x", and b receives it.
                if (lType == type) {
                    val = l.onDone(val);
                    if (val instanceof Promise) {
                        chainTo((Promise)val);
                        return;
                    }
                }
                if (n != null) {
                    n.settle(type, val);
                }
            } finally {
                semaphore.release();
            }
        }
    }

    public Promise() {
        handler = new Handler(Looper.getMainLooper());
        state = Type.None;
    }
    public Promise error(Listener handler) {
        return attach(Type.Error, handler);
    }
    public void reject(Object error) {
        settle(Type.Error, error);
    }
    public void resolve(Object result) {
        settle(Type.Then, result);
    }
    public Promise then(Listener handler) {
        return attach(Type.Then, handler);
    }
    private Promise attach(Type type, Listener listener) {
        Promise result;
        synchronized (this) {
            if (this.next != null) {
                throw new IllegalStateException("Listener must be added at end of chain");
            }
            this.listener = listener;
            this.listenerType = type;
            next = new Promise();
            result = next;
        }
        dispatch();
        return result;
    }
    private void settle(Type type, Object value) {
        synchronized (this) {
            if (this.state != Type.None) {
                throw new IllegalStateException("Promise is already settled");
            }
            this.state = type;
            this.value = value;
        }
        dispatch();
    }
    private void dispatch() {
        final HandleListenerRunnable runnable = new HandleListenerRunnable();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
        try {
            // On the main thread the runnable has already released the permit. Elsewhere this
            // blocks until the main looper has run it.
            runnable.semaphore.acquire();
        } catch (InterruptedException e) {
            throw new IllegalStateException("Problem during wait", e);
        }
    }
    private void chainTo(Promise promise) {
        Objects.requireNonNull(promise);
        // attach throws unless it is called on the last link, so walk to the end first.
        while (promise.next != null) {
            promise = promise.next;
        }
        // we know 'promise' is the last in the chain, so attach everything to it/
        promise.then(value -> {
            next.resolve(value);
            return value;
        }).error(error -> {
            next.reject(error);
            return error;
        });
    }
}
