package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Stand-in for the Facebook SDK's CallbackManager: the SDK pieces (login, share and invite
 * dialogs) register a handler under their request code, and the activity hands its results on.
 */
public interface CallbackManager {

    interface ResultHandler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    void register(int requestCode, ResultHandler handler);

    void unregister(int requestCode);

    /**
     * Hands the result to the handler of its request code; false when none is registered.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    boolean dispatchResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final SparseArray<ResultHandler> handlers = new SparseArray<ResultHandler>();

                @Override
                public synchronized void register(int requestCode, ResultHandler handler) {
                    handlers.put(requestCode, handler);
                }

                @Override
                public synchronized void unregister(int requestCode) {
                    handlers.remove(requestCode);
                }

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler;
                    synchronized (this) {
                        handler = handlers.get(requestCode);
                    }
                    return handler != null && handler.onActivityResult(resultCode, data);
                }

                @Override
                public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
                    return onActivityResult(requestCode, resultCode, data);
                }
            };
        }
    }
}
