/*
 * Acts as the Android Auto side of the tests by creating the real service with Robolectric, making
 * bindService return its binder, connecting a MediaBrowserCompat, and then building a
 * MediaControllerCompat from the browser's session token. The constructor's order matters. Command
 * forwarding must be patched in before the service creates its session, and the media info
 * provider must be installed before any player is prepared. Every command and subscription
 * completes through posts to the main looper, so callers pair them with waitFor, which idles that
 * looper until a condition holds.
 */
package com.dratatec.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android Auto's part for the tests and the example: binds a MediaBrowserCompat to the real
 * DratatecMediaService and drives the session through a MediaControllerCompat.
 */
final class HeadUnit {
    /**
     * Every source reports this duration, so a test that advances the clock by it makes the
     * current track finish.
     */
    static final int TRACK_MS = 10_000;

    final DratatecMediaService service;
    final MediaBrowserCompat browser;
    final MediaControllerCompat controller;
    /** The URLs the service handed to its MediaPlayer, in order. */
    final List<String> streamUrls = new CopyOnWriteArrayList<>();

    HeadUnit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        forwardTransportControls(app);
        // Robolectric's player refuses unknown sources; this one takes any URL and records it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Reads the shadow data source's private field to get the URL string the service
            // passed to the player.
            streamUrls.add(ReflectionHelpers.getField(source, "dataSource"));
            // Each source is TRACK_MS long with zero preparation delay, so playback can begin as
            // soon as prepare is called.
            return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        });
        // Runs the service's onCreate, which is where its session gets created through the patched
        // manager.
        service = Robolectric.setupService(DratatecMediaService.class);
        ComponentName component = new ComponentName(app, DratatecMediaService.class);
        // Makes a bindService for this component return the binder the service gives for the
        // browser interface action.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        AtomicReference<Boolean> connected = new AtomicReference<>(false);
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected.set(true);
            }
        }, null);
        browser.connect();
        // connect is asynchronous; waiting for onConnected is needed before the session token can
        // be read.
        waitFor(connected::get);
        controller = new MediaControllerCompat(app, browser.getSessionToken());
    }

    /**
     * Subscribes, waits for the first onChildrenLoaded and then unsubscribes, so each call to
     * browse triggers a fresh load even for the same id.
     */
    List<MediaBrowserCompat.MediaItem> browse(String parentId) {
        AtomicReference<List<MediaBrowserCompat.MediaItem>> children = new AtomicReference<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children.set(items);
            }
        });
        waitFor(() -> children.get() != null);
        browser.unsubscribe(parentId);
        return children.get();
    }

    MediaControllerCompat.TransportControls controls() {
        return controller.getTransportControls();
    }

    int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // Before the service publishes any playback state the controller returns null, which is
        // reported as STATE_NONE.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    String streamUrl() {
        // The most recent URL, or null before any player has been given a source.
        return streamUrls.isEmpty() ? null : streamUrls.get(streamUrls.size() - 1);
    }

    /** Waits until the player streams a URL holding {@code part} and the state is PLAYING. */
    void waitForPlaying(String part) {
        waitFor(() -> streamUrl() != null && streamUrl().contains(part)
                && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    /** Runs the main looper, where the service posts its results, until {@code done} holds. */
    static void waitFor(BooleanSupplier done) {
        // A ten-second wall-clock limit, because results can depend on the HTTP server's own
        // thread and not only on the looper.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs every task now due on the main looper before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                // The short sleep gives other threads, such as the test server, time to answer
                // between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric's session manager drops what a MediaController sends. This one hands each
     * controller call x(pkg, args...) to the session's callback as onX(pkg, pid, uid, args...).
     */
    private static void forwardTransportControls(Context context) throws Exception {
        MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        Object system = ReflectionHelpers.getField(manager, "mService");
        Class<?> sessionCallback = Class.forName("android.media.session.ISessionCallback");
        // Every call to the real service passes through unchanged; only the session that
        // createSession returns gets wrapped.
        ReflectionHelpers.setField(manager, "mService", wrap(system, (method, args) -> {
            Object session = method.invoke(system, args);
            if (!method.getName().equals("createSession")) return session;
            return wrap(session, (sessionMethod, sessionArgs) -> {
                Object controller = sessionMethod.invoke(session, sessionArgs);
                if (!sessionMethod.getName().equals("getController")) return controller;
                // The controller is wrapped so that each of its calls is turned into the matching
                // session callback method.
                return wrap(controller, (call, callArgs) -> {
                    // For example, play becomes onPlay and playFromMediaId becomes
                    // onPlayFromMediaId.
                    String name = "on" + Character.toUpperCase(call.getName().charAt(0)) + call.getName().substring(1);
                    for (Method on : sessionCallback.getMethods()) {
                        // The callback must take two more parameters than the controller call, for
                        // the pid and uid inserted after the caller package.
                        if (on.getName().equals(name) && on.getParameterCount() == callArgs.length + 2) {
                            Object[] onArgs = new Object[callArgs.length + 2];
                            onArgs[0] = callArgs[0];
                            onArgs[1] = Process.myPid();
                            onArgs[2] = Process.myUid();
                            // The rest of the arguments follow pid and uid, so x(pkg, a) becomes
                            // onX(pkg, pid, uid, a).
                            System.arraycopy(callArgs, 1, onArgs, 3, callArgs.length - 1);
                            // args are those of the createSession call; the one at index 1 is the
                            // session callback object that receives the call.
                            return on.invoke(args[1], onArgs);
                        }
                    }
                    // Calls with no matching callback method still go to the real controller.
                    return call.invoke(controller, callArgs);
                });
            });
        }));
    }

    private interface Call {
        Object invoke(Method method, Object[] args) throws Exception;
    }

    private static Object wrap(Object target, Call call) {
        Class<?> type = target.getClass().getInterfaces()[0];
        // No-argument methods give a null args array, which is replaced by an empty one so callers
        // can rely on its length.
        InvocationHandler handler = (proxy, method, args) -> call.invoke(method, args == null ? new Object[0] : args);
        // The proxy implements only the first interface of the target's class.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
