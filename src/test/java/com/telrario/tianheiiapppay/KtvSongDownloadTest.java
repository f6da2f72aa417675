/*
 * Checks TRTC's song-resource calls end to end against a local HTTP server whose responses the
 * test controls. Setup starts the server, makes a temporary cache, selects TRTC with sdkType 2 and
 * points initDownLoadPath at both. Each test joins a room of a given type, marks, sends a download
 * or play call, then checks event counts and the files written under the cache.
 */
package com.telrario.tianheiiapppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telrario.tianheiiapppay.TXRTC.TRTCSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.GameHost;

public class KtvSongDownloadTest extends AppHarness {
    private HttpServer server;
    private String url;
    private File cache;

    /** Serves /ktv/NAME as "NAME body"; a name with "missing" is not there, one with "slow" takes a second. */
    @Before
    public void serveSongFiles() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ktv/", exchange -> {
            // substring(5) drops "/ktv/", so "/ktv/a.vtt" gives "a.vtt".
            String name = exchange.getRequestURI().getPath().substring(5);
            if (name.contains("slow")) {
                // A "slow" name sleeps a second before any response; on interrupt, the flag is set
                // again.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = (name + " body").getBytes(StandardCharsets.UTF_8);
            // A "missing" name answers 404 but still sends the same body.
            exchange.sendResponseHeaders(name.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base URL ends in /ktv/; initDownLoadPath gets it with "index" appended, and the
        // cache path with a trailing slash.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ktv/";
        cache = Files.createTempDirectory("ktv").toFile();

        // sdkType 2 sends later voice calls to TRTC; the app id must be numeric because
        // MainActivity parses it as an int.
        call("initAgoraSDK", "{\"sdkType\":2,\"appId\":\"1400000001\"}");
        call("initDownLoadPath", "{\"baseCachePath\":\"" + cache + "/\",\"url\":\"" + url + "index\"}");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void join(String roomType) throws Exception {
        // Sent with callNative and no run, so each test chooses when to wait for the join event.
        activity.getLauncher().callNative("joinVoiceChannel", "{\"channelName\":\"k1\",\"token\":\"sig\",\"uidStr\":\"5\",\"cRoleStr\":\"2\",\"roomType\":\"" + roomType + "\"}");
    }

    private String song(String id, String lyric, String midi) {
        // One song is four comma-separated fields: id, token, lyric URL and midi URL; songs are
        // joined with ";". song("s1", "a.vtt", "a.mid") gives "s1,token-s1,<url>a.vtt,<url>a.mid".
        return id + ",token-" + id + "," + url + lyric + "," + url + midi;
    }

    private String downloadAll(String songs) {
        // Preload off; song and lyric/midi downloads on.
        return "{\"allSongInfo\":\"" + songs + "\",\"preloadFlg\":\"0\",\"songDownloadFlg\":\"1\",\"lyricMidiDownloadFlg\":\"1\"}";
    }

    private File cached(String name) {
        // Lyric and midi land here named by song id, as ID.vtt and ID.pitch.
        return new File(cache, "http/127.0.0.1#0A" + server.getAddress().getPort() + "/ktv/QiangGeResource/" + name);
    }

    @Test
    public void songsAreRefusedAndTheirLyricAndMidiFilesLandInTheCache() throws Exception {
        join("Ktv");
        await("music_join_channel_success_event");
        mark();
        call("startDownLoadSongResource", downloadAll(song("s1", "a.vtt", "a.mid") + ";" + song("s2", "b.vtt", "b.mid")));
        await("downLoadAllSongResourceComplete");
        // Each song is refused exactly once, yet its files are still saved; the bodies show
        // s1.pitch holds what was served as a.mid.
        assertEquals(1, count("ktvdownloadAllSongFailed preloadMusic songId:s1"));
        assertEquals(1, count("ktvdownloadAllSongFailed preloadMusic songId:s2"));
        assertEquals("a.vtt body", new String(Files.readAllBytes(cached("s1.vtt").toPath()), StandardCharsets.UTF_8));
        assertEquals("a.mid body", new String(Files.readAllBytes(cached("s1.pitch").toPath()), StandardCharsets.UTF_8));
        assertTrue(cached("s2.vtt").isFile());
        assertTrue(cached("s2.pitch").isFile());
    }

    @Test
    public void aFileTheServerLacksFailsTheBatchOnce() throws Exception {
        join("Ktv");
        await("music_join_channel_success_event");
        mark();
        call("startDownLoadSongResource", "{\"allSongInfo\":\"" + song("s3", "missing.vtt", "missing.mid")
                + "\",\"preloadFlg\":\"0\",\"songDownloadFlg\":\"0\",\"lyricMidiDownloadFlg\":\"1\"}");
        // Both files are missing, but after 300 ms more the batch has failed only once.
        await("ktvdownloadAllSongFailed lyric&midi:");
        GameHost.run(300);
        assertEquals(1, count("ktvdownloadAllSongFailed lyric&midi:Download data error!"));
    }

    @Test
    public void stopEndsABatchWithNoFurtherEvents() throws Exception {
        join("Ktv");
        await("music_join_channel_success_event");
        mark();
        // Start and stop are sent back to back; 1500 ms outlasts the server's one-second delay,
        // yet the game hears nothing.
        activity.getLauncher().callNative("startDownLoadSongResource", downloadAll(song("s4", "slow.vtt", "slow.mid")));
        activity.getLauncher().callNative("stopDownLoadSongResource", "");
        GameHost.run(1500);
        assertEquals("[]", events().toString());
    }

    @Test
    public void ktvSongDownloadsWaitForTheRoomAndTheLyricReachesTheAudience() throws Exception {
        join("Ktv");
        mark();
        // Sent before the join completes, the download produces nothing yet; after the join event,
        // the lyric is reported by its cache path and the song is refused.
        activity.getLauncher().callNative("startDownloadKtvSong", "{\"allSongInfo\":\"" + song("s5", "c.vtt", "c.mid") + "\",\"singerFlgStr\":\"0\"}");
        assertEquals("[]", events().toString());
        await("music_join_channel_success_event");
        assertEquals("ktvdownloadLyricComplete QiangGeResource/s5.vtt", await("ktvdownloadLyricComplete"));
        await("ktvdownloadAllSongFailed preloadMusic songId:s5");

        mark();
        // With the room ready, the lyric is reported first and the batch then completes.
        call("startDownloadKtvSong", "{\"allSongInfo\":\"" + song("s6", "d.vtt", "d.mid") + "\",\"singerFlgStr\":\"0\"}");
        assertEquals("ktvdownloadLyricComplete QiangGeResource/s6.vtt", await("ktvdownloadLyricComplete"));
        await("downLoadAllSongResourceComplete");
        GameHost.run(300);

        // A refused song plays nothing and tells no one.
        mark();
        // s6 was refused above, so playing it sends nothing and leaves playMusicStatus at the 0
        // that startApp set.
        call("startPlayKtvSong", "{\"songId\":\"s6\",\"songVolume\":50,\"manVolume\":50,\"originFlg\":\"1\",\"earMonitorFlg\":\"0\",\"earMonitorVolume\":\"0\"}");
        GameHost.run(200);
        assertEquals("[]", events().toString());
        assertEquals(0, TRTCSDK.playMusicStatus);
    }

    @Test
    public void aReplacedBatchThatFailsLeavesTheNewSongsDownloadsAlone() throws Exception {
        join("Ktv");
        await("music_join_channel_success_event");
        mark();
        // The server answers one request at a time: the first song's file fails after a second,
        // while the next song's files still wait their turn.
        activity.getLauncher().callNative("startDownloadKtvSong", "{\"allSongInfo\":\"" + song("s8", "slow-missing.vtt", "f.mid") + "\",\"singerFlgStr\":\"0\"}");
        activity.getLauncher().callNative("startDownloadKtvSong", "{\"allSongInfo\":\"" + song("s9", "slow-g.vtt", "g.mid") + "\",\"singerFlgStr\":\"0\"}");
        // Only s9's lyric is reported and its midi file lands; the later failure of s8's file must
        // reach the game as neither failure event.
        assertEquals("ktvdownloadLyricComplete QiangGeResource/s9.vtt", await("ktvdownloadLyricComplete"));
        waitUntil(() -> cached("s9.pitch").isFile());
        GameHost.run(200);
        assertNoEvent("ktvdownloadAllSongFailed lyric&midi");
        assertNoEvent("downLoadSongResourceFailed");
    }

    @Test
    public void aQiangGeRoomBuildsNoDownloadList() throws Exception {
        // In a QiangGe room the batch still completes, but no failure is reported and no file is
        // written.
        join("QiangGe");
        await("music_join_channel_success_event");
        mark();
        call("startDownLoadSongResource", downloadAll(song("s7", "e.vtt", "e.mid")));
        await("downLoadAllSongResourceComplete");
        GameHost.run(200);
        assertNoEvent("ktvdownloadAllSongFailed");
        assertTrue(!cached("s7.vtt").exists());
    }
}
