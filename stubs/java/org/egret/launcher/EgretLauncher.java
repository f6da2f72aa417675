package org.egret.launcher;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game engine (the launcher) that runs the game's script in MainActivity and
 * passes calls both ways. It is not the engine: it runs no script and draws nothing in its view.
 * The game's calls reach the callbacks registered by name through callNative, which is what the
 * engine does when the script calls the native side; each event sent to the game with
 * callExternalInterface is kept and logged, for whoever plays the game's part.
 */
public class EgretLauncher {

    /** A native call the game can make: it takes the one message string. */
    public interface ExternalInterface {
        void callback(String message);
    }

    private final FrameLayout rootView;
    private final Map<String, ExternalInterface> externalInterfaces = new ConcurrentHashMap<>();
    private final List<String> events = new ArrayList<>();

    public EgretLauncher(Context context) {
        rootView = new FrameLayout(context);
    }

    /** The view the game is shown in. */
    public View getRootView() {
        return rootView;
    }

    public void setExternalInterface(String name, ExternalInterface callback) {
        externalInterfaces.put(name, callback);
    }

    /** The game calls the native side; false when nothing is registered under that name. */
    public boolean callNative(String name, String message) {
        ExternalInterface callback = externalInterfaces.get(name);
        if (callback == null) {
            return false;
        }
        callback.callback(message);
        return true;
    }

    /** Delivers an event to the game, as "name value". Callable from any thread. */
    public void callExternalInterface(String name, String value) {
        Log.i("EgretLauncher", name + " " + value);
        synchronized (events) {
            events.add(name + " " + value);
        }
    }

    /** The events delivered to the game so far, oldest first. */
    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
