package standin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared by the voice SDK stand-ins in stubs/ (Agora, NERtc, TRTC): the clock of one music track
 * that plays locally, and the main-looper posting by which those SDKs call back later. No sound is
 * decoded or played here.
 */
public final class Playback {
    private final long startMs;
    private long startedAt;
    private long pausedAt = -1;
    private long pausedTotal;

    private Playback(long startMs) {
        this.startMs = startMs;
        this.startedAt = SystemClock.elapsedRealtime();
    }

    /** A track from startMs into the file at path, or null when the file can't be read. */
    public static Playback start(String path, long startMs) {
        return readable(path) ? new Playback(startMs) : null;
    }

    public static boolean readable(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canRead();
    }

    public synchronized boolean isPaused() {
        return pausedAt >= 0;
    }

    public synchronized void pause() {
        if (pausedAt < 0) {
            pausedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void resume() {
        if (pausedAt >= 0) {
            pausedTotal += SystemClock.elapsedRealtime() - pausedAt;
            pausedAt = -1;
        }
    }

    /** Milliseconds into the file: the start offset plus the time played, less the time paused. */
    public synchronized long positionMs() {
        long now = pausedAt >= 0 ? pausedAt : SystemClock.elapsedRealtime();
        return startMs + now - startedAt - pausedTotal;
    }

    /** Length of a PCM WAV file in milliseconds, or 0 for a file whose length can't be read. */
    public static long durationMs(String path) {
        if (!readable(path)) {
            return 0;
        }
        try (InputStream in = new FileInputStream(path)) {
            byte[] header = new byte[44];
            if (in.read(header) != 44 || !"RIFF".equals(new String(header, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
                return 0;
            }
            long byteRate = littleEndian(header, 28);
            long dataSize = new File(path).length() - 44;
            return byteRate > 0 ? dataSize * 1000 / byteRate : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    private static long littleEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8
                | (bytes[offset + 2] & 0xFFL) << 16 | (bytes[offset + 3] & 0xFFL) << 24;
    }

    /** Runs the callback later on the main looper, never inside the call that causes it. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
