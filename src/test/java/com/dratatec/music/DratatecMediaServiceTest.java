/*
 * Exercises the media browser service end to end under Robolectric, with no real network peer
 * beyond a local HTTP server. Each test binds that server to a free port, stores its address under
 * the preference key MainActivity writes, and then builds a HeadUnit that connects to the service.
 * The server answers from the answers map, logs each requested path into asked, and holds every
 * reply until gate opens. That lets a test keep a category fetch in flight while it sends
 * transport commands. Browsing goes through HeadUnit.browse and playback through its transport
 * controls, while HeadUnit.waitFor runs the main looper until the posted results land.
 */
package com.dratatec.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class DratatecMediaServiceTest {
    /**
     * Three tracks in the order a, b, c; the skip test depends on this order for next and
     * previous.
     */
    private static final String SONGS = "[" + song("a") + "," + song("b") + "," + song("c") + "]";

    /** What the test server answers, by path; any other path is a 404. */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Copy-on-write because the server's handler thread appends here while the test thread reads
     * and clears the list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /** Holds every answer until it is counted down. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Created fresh in setUp and stopped in tearDown, so no state carries between tests.
     */
    private HttpServer server;
    private String serverUrl;
    private HeadUnit unit;

    /**
     * For example, song("a") yields video_id "a", title "Title a", artist "Artist a" and an empty
     * thumbnail, which the assertions check word for word.
     */
    private static String song(String id) {
        return "{\"video_id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"artist\":\"Artist " + id + "\",\"thumbnail\":\"\"}";
    }

    /**
     * Keeps list order, so assertions compare order as well as membership.
     */
    private static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) ids.add(item.getMediaId());
        return ids;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the OS pick a free port, which is read back when serverUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before waiting on gate, so a test can see a request has arrived while its
            // reply is still held.
            asked.add(exchange.getRequestURI().getPath());
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            // Looked up by path alone, so a query string such as ?t=... plays no part and any
            // unlisted path gets a 404.
            String body = answers.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the JDK server to send no body, whereas 0 would mean chunked;
            // so both a 404 and an empty 200 close without a body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Same file and key that MainActivity uses; commit writes synchronously, so the value is
        // in place before the service is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("FamilyMusicPrefs", Context.MODE_PRIVATE)
                .edit().putString("server_url", serverUrl).commit();
        // Must come after the address is stored, since the HeadUnit constructor sets up and binds
        // the service.
        unit = new HeadUnit();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void rootListsTheFiveBrowsableCategories() {
        // The root answer comes from the service itself, with no HTTP request.
        List<MediaBrowserCompat.MediaItem> items = unit.browse("root");
        assertEquals(List.of("cat_favorites", "cat_top_hits", "cat_playlists", "cat_podcasts", "cat_audiobooks"), ids(items));
        for (MediaBrowserCompat.MediaItem item : items) assertTrue(item.isBrowsable());
    }

    @Test
    public void eachCategoryReadsItsEndpointsShape() {
        // Two sections of one track each; the assertions below show that only the first section's
        // tracks become children.
        String sections = "{\"sections\":[{\"title\":\"One\",\"tracks\":[" + song("s1") + "]},{\"title\":\"Two\",\"tracks\":[" + song("s2") + "]}]}";
        answers.put("/api/favorites", SONGS);
        answers.put("/api/podcasts", sections);
        answers.put("/api/audiobooks", sections);
        answers.put("/api/playlists", sections);
        answers.put("/api/home", "{\"top_hits\":[" + song("h1") + "]}");

        List<MediaBrowserCompat.MediaItem> favorites = unit.browse("cat_favorites");
        assertEquals(List.of("a", "b", "c"), ids(favorites));
        assertEquals("Title a", favorites.get(0).getDescription().getTitle().toString());
        assertEquals("Artist a", favorites.get(0).getDescription().getSubtitle().toString());
        assertTrue(favorites.get(0).isPlayable());
        assertEquals(List.of("s1"), ids(unit.browse("cat_podcasts")));
        assertEquals(List.of("s1"), ids(unit.browse("cat_audiobooks")));
        assertEquals(List.of("s1"), ids(unit.browse("cat_playlists")));
        assertEquals(List.of("h1"), ids(unit.browse("cat_top_hits")));
        // Cleared so that the next assertion sees only the request made for an unknown category,
        // which falls back to the home endpoint.
        asked.clear();
        unit.browse("cat_unknown");
        assertEquals(List.of("/api/home"), asked);
        // A second shape of the home answer, with the tracks nested under row_top_hits, must also
        // be read.
        answers.put("/api/home", "{\"row_top_hits\":{\"tracks\":[" + song("h2") + "]}}");
        assertEquals(List.of("h2"), ids(unit.browse("cat_top_hits")));
    }

    @Test
    public void failuresGiveOneFallbackItemNamingTheServer() {
        // Three kinds of failure: truncated JSON for top hits, a section with no tracks for
        // podcasts, and a 404 for favorites, since no answer is set for it.
        answers.put("/api/home", "{\"top_hits\":[");
        answers.put("/api/podcasts", "{\"sections\":[{\"title\":\"Empty\"}]}");
        for (String category : List.of("cat_favorites", "cat_top_hits", "cat_podcasts")) {
            List<MediaBrowserCompat.MediaItem> items = unit.browse(category);
            assertEquals(List.of("fallback"), ids(items));
            assertTrue(items.get(0).getDescription().getSubtitle().toString().contains(serverUrl));
        }
    }

    @Test
    public void playingAnIdStreamsItInTheForeground() {
        // Robolectric records the head unit's bind as a start; only what follows counts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The placeholder row starts nothing; the player's first URL is the next track's.
        unit.controls().playFromMediaId("fallback", null);
        // The space in the id must be percent-encoded in the stream path, and a numeric t
        // parameter follows it.
        unit.controls().playFromMediaId("a b", null);
        unit.waitForPlaying("/a%20b?");
        // Exactly one URL is recorded, which shows that the fallback pick created no player
        // source.
        assertEquals(1, unit.streamUrls.size());
        assertTrue(unit.streamUrl().matches(java.util.regex.Pattern.quote(serverUrl + "/api/stream/a%20b?t=") + "\\d+"));
        ShadowService service = shadowOf(unit.service);
        // The service must have entered the foreground with notification id 101 on this channel.
        assertEquals(101, service.getLastForegroundNotificationId());
        assertEquals("familymusic_playback_channel", service.getLastForegroundNotification().getChannelId());
        // Started, not only bound, so that the head unit unbinding does not end playback.
        assertEquals(DratatecMediaService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Two picks queued behind a category fetch: only the second one's player is left playing.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records every MediaPlayer created from here on, so the two picks' players can be
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A closed latch holds the favorites reply until countDown below.
        gate = new CountDownLatch(1);
        // Subscribed without waiting, so the category fetch stays pending while the picks are
        // sent.
        unit.browser.subscribe("cat_favorites", new MediaBrowserCompat.SubscriptionCallback() {});
        // Ensures the fetch has actually reached the server before the picks are queued behind it.
        HeadUnit.waitFor(() -> asked.contains("/api/favorites"));
        unit.controls().playFromMediaId("b", null);
        unit.controls().playFromMediaId("c", null);
        // A condition that is already true just idles the main looper once, delivering both queued
        // commands.
        HeadUnit.waitFor(() -> true);
        gate.countDown();
        unit.waitForPlaying("/c?");
        assertEquals(2, players.size());
        // The first pick's player must be released (END), leaving only c playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void pauseResumeAndAudioFocus() {
        unit.controls().playFromMediaId("a", null);
        unit.waitForPlaying("/a?");
        unit.controls().pause();
        HeadUnit.waitFor(() -> unit.state() == PlaybackStateCompat.STATE_PAUSED);
        unit.controls().play();
        HeadUnit.waitFor(() -> unit.state() == PlaybackStateCompat.STATE_PLAYING);

        AudioManager audio = unit.service.getSystemService(AudioManager.class);
        // Takes the listener from the last focus request that the shadow AudioManager recorded, so
        // focus changes can be fed in directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Asserted without waitFor, so the service must change state synchronously inside the
        // focus callback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, unit.state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, unit.state());
    }

    @Test
    public void skipsAndAdvancesThroughTheCategory() {
        // Browsing favorites first makes a, b, c the queue that next and previous walk through.
        answers.put("/api/favorites", SONGS);
        unit.browse("cat_favorites");
        unit.controls().playFromMediaId("a", null);
        unit.waitForPlaying("/a?");
        // Previous on the first track must keep playing a rather than stop or wrap.
        unit.controls().skipToPrevious();
        HeadUnit.waitFor(() -> true);
        assertTrue(unit.streamUrl().contains("/a?"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, unit.state());

        unit.controls().skipToNext();
        unit.waitForPlaying("/b?");
        unit.controls().skipToPrevious();
        unit.waitForPlaying("/a?");

        // A finished track moves on by itself; the last one stays where it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HeadUnit.TRACK_MS));
        unit.waitForPlaying("/b?");
        unit.controls().playFromMediaId("c", null);
        unit.waitForPlaying("/c?");
        // Next on the last track, c, must leave c playing.
        unit.controls().skipToNext();
        HeadUnit.waitFor(() -> true);
        assertTrue(unit.streamUrl().contains("/c?"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, unit.state());
    }

    @Test
    public void seekMovesThePosition() {
        unit.controls().playFromMediaId("a", null);
        unit.waitForPlaying("/a?");
        unit.controls().seekTo(4000);
        // The reported position must become exactly the requested 4000 ms while the state stays
        // PLAYING.
        HeadUnit.waitFor(() -> unit.controller.getPlaybackState().getPosition() == 4000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, unit.state());
    }

    @Test
    public void stopAndDestroyEndPlayback() {
        unit.controls().playFromMediaId("a", null);
        unit.waitForPlaying("/a?");
        // Stop must take the service out of the foreground and make it call stopSelf.
        unit.controls().stop();
        HeadUnit.waitFor(() -> unit.state() == PlaybackStateCompat.STATE_STOPPED);
        assertTrue(shadowOf(unit.service).isForegroundStopped());
        assertTrue(shadowOf(unit.service).isStoppedBySelf());

        // Playing again after a stop must bring the service back into the foreground.
        unit.controls().playFromMediaId("b", null);
        unit.waitForPlaying("/b?");
        assertFalse(shadowOf(unit.service).isForegroundStopped());
        // Called directly; destroying the service must also drop the foreground state.
        unit.service.onDestroy();
        assertTrue(shadowOf(unit.service).isForegroundStopped());
    }
}
