package standin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Shared by the voice SDK stand-ins in stubs/ (Agora, NERtc, TRTC): the clock of one music track
 * that plays locally, and the main-looper posting by which those SDKs call back later. No sound is
 * decoded or played here. A track ends after the plays asked for when the file's length can be
 * read (a PCM WAV file); any other file plays on until it is stopped.
 */
public final class Playback {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long startMs;
    private final long lengthMs;
    private final int plays;
    private final Runnable end;
    private long startedAt;
    private long pausedAt = -1;
    private long pausedTotal;

    private Playback(long startMs, long lengthMs, int plays, Consumer<Playback> onEnd) {
        this.startMs = startMs;
        this.lengthMs = lengthMs;
        this.plays = plays;
        this.startedAt = SystemClock.elapsedRealtime();
        this.end = () -> onEnd.accept(this);
        scheduleEnd();
    }

    /**
     * A track from startMs into the file at path, or null when the file can't be read. It plays
     * the file plays times (0 or less: until stopped); then onEnd hears it, on the main looper.
     */
    public static Playback start(String path, long startMs, int plays, Consumer<Playback> onEnd) {
        return readable(path) ? new Playback(startMs, durationMs(path), plays, onEnd) : null;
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
            handler.removeCallbacks(end);
        }
    }

    public synchronized void resume() {
        if (pausedAt >= 0) {
            pausedTotal += SystemClock.elapsedRealtime() - pausedAt;
            pausedAt = -1;
            scheduleEnd();
        }
    }

    private void scheduleEnd() {
        if (lengthMs > 0 && plays > 0) {
            handler.postDelayed(end, Math.max(0, plays * lengthMs - startMs - playedMs()));
        }
    }

    private long playedMs() {
        long now = pausedAt >= 0 ? pausedAt : SystemClock.elapsedRealtime();
        return now - startedAt - pausedTotal;
    }

    /**
     * Milliseconds into the file: the start offset plus the time played, less the time paused. It
     * never passes the end of a file whose length is known.
     */
    public synchronized long positionMs() {
        long position = startMs + playedMs();
        if (lengthMs <= 0) {
            return position;
        }
        return plays > 0 && position >= plays * lengthMs ? lengthMs : position % lengthMs;
    }

    /** The file's length in milliseconds, or 0 when it can't be read. */
    public long lengthMs() {
        return lengthMs;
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
        postDelayed(callback, 0);
    }

    public static void postDelayed(Runnable callback, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(callback, delayMs);
    }
}
