/*
 * Drives MainActivity through Robolectric and talks to its Flutter channels from the test side. A
 * test creates one Dart, sends method calls with call, collects event streams with listen, and
 * advances the main looper with idle while replies and events arrive. Each method reply lands in a
 * Reply, which the test polls through its done flag.
 */
package com.galviria.galviria;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Plays the Dart side: starts MainActivity and talks to its channels through the stand-in messenger. */
final class Dart {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final BinaryMessenger messenger;

    Dart() {
        // setup runs the activity through its start-up lifecycle, so the engine and its plugins
        // exist before the messenger is fetched.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * Returns at once, and the reply may be filled now or only after later looper turns, so
     * callers check done.
     */
    Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        // Error events are stored as their code string alone, in the same list as successful
        // events.
        messenger.listen(channel, null, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(event);
            }

            public void error(String code, String message, Object details) {
                events.add(code);
            }

            public void endOfStream() {
            }
        });
        return events;
    }

    /** Lets the main looper's clock run ms, and the player's own threads a moment of real time. */
    static void idle(long ms) {
        try {
            // The short real sleep gives background threads a chance to post their work before the
            // looper clock is advanced.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static final class Reply implements MethodChannel.Result {
        /**
         * Set by each of the three callbacks, so it tells an answered call apart from a pending
         * one.
         */
        boolean done;
        Object value;
        String code;
        boolean notImplemented;

        public void success(Object result) {
            done = true;
            value = result;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            done = true;
            code = errorCode;
        }

        public void notImplemented() {
            done = true;
            notImplemented = true;
        }
    }
}
