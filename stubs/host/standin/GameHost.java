package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.telrario.tianheiiapppay.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host here, standing in for Android and the game engine's script: Robolectric plays
 * Android, and this class does Android's part for what the app asks of it (it creates the service
 * the app starts and binds, and opens the activity the app starts with that intent) and plays the
 * game's part. It builds none of the app's classes by hand.
 *
 * As the start command it creates MainActivity as Android does, then reads the game's calls from
 * the file named by -Dcalls (default stubs/sample-calls.txt), one "name message" a line, hands each
 * to the callback MainActivity registered under that name, lets the app's main-thread and
 * background work run for a second, and prints every event the app sends the game as
 * "name value", one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static final List<ServiceConnection> connected = new ArrayList<>();
    private static int startId;
    public static final List<Activity> openedActivities = new ArrayList<>();

    @Test
    public void play() throws Exception {
        String calls = System.getProperty("calls", "");
        MainActivity activity = startApp().get();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(calls.isEmpty() ? "stubs/sample-calls.txt" : calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            if (!activity.getLauncher().callNative(name, space < 0 ? "" : line.substring(space + 1))) {
                System.out.println("# the app has no game call named " + name);
            }
            run(1000);
            List<String> events = activity.getLauncher().getEvents();
            for (; printed < events.size(); printed++) {
                System.out.println(events.get(printed));
            }
        }
    }

    /** Creates MainActivity as Android does, then serves what it asks for. */
    public static ActivityController<MainActivity> startApp() {
        services.clear();
        connected.clear();
        openedActivities.clear();
        // Android's media part: every media file the app opens plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        serve();
        return controller;
    }

    /**
     * Android's part: creates each service the app starts or binds and gives it its start
     * commands or its binder, and opens each activity the app starts. Robolectric records a bind
     * among the started services, after the starts made before it.
     */
    public static void serve() {
        ShadowApplication shadowApplication = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowApplication.getNextStartedService()) != null) {
            intents.add(intent);
        }
        List<ServiceConnection> binds = new ArrayList<>(shadowApplication.getBoundServiceConnections());
        binds.removeAll(connected);
        int starts = intents.size() - binds.size();
        for (int i = 0; i < intents.size(); i++) {
            Intent serviceIntent = intents.get(i);
            if (i < starts) {
                service(serviceIntent).onStartCommand(serviceIntent, 0, ++startId);
            } else {
                ServiceConnection connection = binds.get(i - starts);
                connected.add(connection);
                connection.onServiceConnected(serviceIntent.getComponent(), service(serviceIntent).onBind(serviceIntent));
            }
        }
        while ((intent = shadowApplication.getNextStartedActivity()) != null) {
            openedActivities.add(Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup().get());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Service service(Intent intent) {
        return services.computeIfAbsent(intent.getComponent(),
                name -> Robolectric.buildService(classOf(intent, Service.class), intent).create().get());
    }

    /** Lets the app's main-thread and background work run for about millis, in step with the clock. */
    public static void run(long millis) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (last < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            serve();
        }
    }
}
