/*
 * Offers a fixed five-category browse tree and plays tracks streamed from a configurable HTTP
 * server through a media session that car and phone controllers drive. The root is answered at
 * once, while any other parent id is fetched and parsed on a single background executor and
 * delivered on the main thread, where the delivered list also replaces the skip queue. Picking an
 * item, skipping and track completion all lead into playTrack, which stops the current player,
 * takes audio focus and prepares a new MediaPlayer from a stream URL built from the saved server
 * address. Once the stream is prepared, the session is activated, its state and metadata published
 * and the service put in the foreground, and stopPlayback undoes those steps.
 */
package com.dratatec.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DratatecMediaService extends MediaBrowserServiceCompat {

    /**
     * Media ids of the browse tree: the root id is what onGetRoot hands out, and each category id
     * is both a root menu entry and a key that fetchCategoryItems maps to a server endpoint and a
     * JSON shape.
     */
    private static final String ROOT_ID = "root";
    private static final String CAT_FAVORITES = "cat_favorites";
    private static final String CAT_TOP_HITS = "cat_top_hits";
    private static final String CAT_PLAYLISTS = "cat_playlists";
    private static final String CAT_PODCASTS = "cat_podcasts";
    private static final String CAT_AUDIOBOOKS = "cat_audiobooks";

    /**
     * Shared by createNotificationChannel, buildNotification and the startForeground call, so the
     * ongoing notification always lands in this channel under one id.
     */
    private static final String CHANNEL_ID = "familymusic_playback_channel";
    private static final int NOTIFICATION_ID = 101;

    /**
     * Created in onCreate; mediaPlayer is null whenever nothing is loaded, is replaced by
     * playTrack and is released and cleared by stopPlayback.
     */
    private MediaSessionCompat mediaSession;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Replaced on every focus request, so stopPlayback abandons whichever request was made last.
     */
    private AudioFocusRequest audioFocusRequest;

    /**
     * One worker thread, so category fetches and player setup run off the main thread, one at a
     * time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries browse results, session updates and the error state back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The last category delivered to a browser, read by the skip handlers, with currentQueueIndex
     * pointing at the entry now playing (-1 when the playing id is not in it).
     */
    private final List<MediaDescriptionCompat> currentQueue = new ArrayList<>();
    /**
     * Starting at -1 means a skip to next before any pick plays entry 0, while a skip to previous
     * does nothing.
     */
    private int currentQueueIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Inicializar MediaSession
        mediaSession = new MediaSessionCompat(this, "DratatecMediaService");
        // Publishing the token lets each connected browser build a controller for this session.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(sessionCallback);

        // Actividad para abrir al tocar el icono en Android Auto / Status Bar
        Intent activityIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases;
        // FLAG_UPDATE_CURRENT reuses an existing intent with request code 0 and refreshes its
        // extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(pi);

        // Publishing STATE_NONE together with the action mask lets controllers see the supported
        // transport actions before anything plays.
        updatePlaybackState(PlaybackStateCompat.STATE_NONE, 0);
        // The channel has to exist before buildNotification posts into it during the first
        // playback.
        createNotificationChannel();
    }

    /**
     * The address is read again on every fetch and every playTrack, so a changed server_url
     * setting applies to the next request without restarting the service.
     */
    private String getServerUrl() {
        SharedPreferences prefs = getSharedPreferences("FamilyMusicPrefs", Context.MODE_PRIVATE);
        return prefs.getString("server_url", "https://media-server.example");
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root with no extras, whatever its package or uid.
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (ROOT_ID.equals(parentId)) {
            // Menú raíz
            List<MediaBrowserCompat.MediaItem> rootItems = new ArrayList<>();
            rootItems.add(createCategory(CAT_FAVORITES, "Canciones que te gustan", "Tus favoritas guardadas", "https://i.ytimg.com/vi/favorite.jpg"));
            rootItems.add(createCategory(CAT_TOP_HITS, "Éxitos del Momento", "Tendencias y éxitos globales", "https://i.ytimg.com/vi/tophits.jpg"));
            rootItems.add(createCategory(CAT_PLAYLISTS, "Tus Playlists", "Listas de reproducción", "https://i.ytimg.com/vi/playlists.jpg"));
            rootItems.add(createCategory(CAT_PODCASTS, "Podcasts", "Episodios y programas", "https://i.ytimg.com/vi/podcasts.jpg"));
            rootItems.add(createCategory(CAT_AUDIOBOOKS, "Audiolibros", "Historias y literatura", "https://i.ytimg.com/vi/audiobooks.jpg"));
            result.sendResult(rootItems);
        } else {
            // detach() lets this method return before the result exists; the posted runnable later
            // sends it exactly once.
            result.detach();
            executor.execute(() -> {
                List<MediaBrowserCompat.MediaItem> items = fetchCategoryItems(parentId);
                // sendResult is posted back to the main thread rather than called from the
                // executor thread that did the fetch; the delivered items become the queue.
                mainHandler.post(() -> {
                    currentQueue.clear();
                    for (MediaBrowserCompat.MediaItem item : items) currentQueue.add(item.getDescription());
                    result.sendResult(items);
                });
            });
        }
    }

    /**
     * Flagged browsable rather than playable, so a controller opens it and calls onLoadChildren
     * with its id instead of asking to play it.
     */
    private MediaBrowserCompat.MediaItem createCategory(String id, String title, String subtitle, String logoUrl) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIconUri(Uri.parse(logoUrl))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Runs on the executor thread. It picks an endpoint for the category, sends a GET with
     * five-second connect and read timeouts and parses the body by category shape. A non-200
     * response or any exception stops the work, keeping items parsed up to that point. An empty
     * list is then replaced by one fallback entry, so the result never comes back empty.
     */
    private List<MediaBrowserCompat.MediaItem> fetchCategoryItems(String categoryId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        String baseUrl = getServerUrl();

        try {
            String endpoint;
            if (CAT_FAVORITES.equals(categoryId)) {
                endpoint = "/api/favorites";
            } else if (CAT_TOP_HITS.equals(categoryId)) {
                endpoint = "/api/home";
            } else if (CAT_PODCASTS.equals(categoryId)) {
                endpoint = "/api/podcasts";
            } else if (CAT_AUDIOBOOKS.equals(categoryId)) {
                endpoint = "/api/audiobooks";
            } else if (CAT_PLAYLISTS.equals(categoryId)) {
                endpoint = "/api/playlists";
            } else {
                // An unknown id is fetched from the home endpoint, but none of the parse branches
                // below matches it, so its list ends up holding only the fallback entry.
                endpoint = "/api/home";
            }

            URL url = new URL(baseUrl + endpoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder builder = new StringBuilder();
                // Lines are joined without their breaks, which the JSON parser tolerates because
                // breaks between tokens are only whitespace.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }

                String json = builder.toString();
                if (CAT_FAVORITES.equals(categoryId)) {
                    // Favorites answer with a bare array of song objects.
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        items.add(parseSongItem(array.getJSONObject(i)));
                    }
                } else if (CAT_TOP_HITS.equals(categoryId)) {
                    JSONObject obj = new JSONObject(json);
                    // Top hits accept two shapes: a top-level top_hits array or, when that is
                    // absent or not an array, a row_top_hits object holding a tracks array. With
                    // neither, the list stays empty.
                    JSONArray tracksArray = obj.optJSONArray("top_hits");
                    if (tracksArray == null && obj.has("row_top_hits")) {
                        JSONObject rowObj = obj.getJSONObject("row_top_hits");
                        tracksArray = rowObj.optJSONArray("tracks");
                    }
                    if (tracksArray != null) {
                        for (int i = 0; i < tracksArray.length(); i++) {
                            items.add(parseSongItem(tracksArray.getJSONObject(i)));
                        }
                    }
                } else if (CAT_PODCASTS.equals(categoryId) || CAT_PLAYLISTS.equals(categoryId)) {
                    JSONObject obj = new JSONObject(json);
                    JSONArray sectionsArray = obj.optJSONArray("sections");
                    // Podcasts and playlists answer {"sections":[{"title", "tracks":[song, ...]}, ...]}.
                    // Only the first section's tracks are listed; later sections are ignored.
                    if (sectionsArray != null && sectionsArray.length() > 0) {
                        JSONObject firstSection = sectionsArray.getJSONObject(0);
                        JSONArray tracksArray = firstSection.optJSONArray("tracks");
                        if (tracksArray != null) {
                            for (int i = 0; i < tracksArray.length(); i++) {
                                items.add(parseSongItem(tracksArray.getJSONObject(i)));
                            }
                        }
                    }
                } else if (CAT_AUDIOBOOKS.equals(categoryId)) {
                    // Audiobooks use the same sections shape as podcasts and playlists and also
                    // list only the first section's tracks.
                    JSONObject obj = new JSONObject(json);
                    JSONArray sectionsArray = obj.optJSONArray("sections");
                    if (sectionsArray != null && sectionsArray.length() > 0) {
                        JSONObject firstSection = sectionsArray.getJSONObject(0);
                        JSONArray tracksArray = firstSection.optJSONArray("tracks");
                        if (tracksArray != null) {
                            for (int i = 0; i < tracksArray.length(); i++) {
                                items.add(parseSongItem(tracksArray.getJSONObject(i)));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (items.isEmpty()) {
            // Flagged playable so a controller shows it as a plain row whose subtitle names the
            // server address in use; playTrack ignores its id, so picking it does nothing.
            MediaDescriptionCompat fallback = new MediaDescriptionCompat.Builder()
                    .setMediaId("fallback")
                    .setTitle("FamilyMusic")
                    .setSubtitle("Conecta el servidor en tu PC (" + baseUrl + ")")
                    .build();
            items.add(new MediaBrowserCompat.MediaItem(fallback, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        return items;
    }

    /**
     * Missing keys fall back to defaults: an empty media id, placeholder title and artist, and an
     * empty icon URI. An item with an empty id is still listed, but playTrack returns at once when
     * it is picked.
     */
    private MediaBrowserCompat.MediaItem parseSongItem(JSONObject obj) {
        String videoId = obj.optString("video_id", "");
        String title = obj.optString("title", "Canción");
        String artist = obj.optString("artist", "Artista");
        String thumbnail = obj.optString("thumbnail", "");

        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(videoId)
                .setTitle(title)
                .setSubtitle(artist)
                .setIconUri(Uri.parse(thumbnail))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * The focus listener and the completion listener call these handlers too, so controller
     * buttons, focus changes and track ends share one path.
     */
    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            // Only resumes an existing player that is not playing; with no player, as before the
            // first pick or after a stop, it does nothing, and a refused focus request leaves
            // playback paused.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                if (requestAudioFocus()) {
                    mediaPlayer.start();
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.getCurrentPosition());
                    mediaSession.setActive(true);
                }
            }
        }

        @Override
        public void onPause() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlaybackState(PlaybackStateCompat.STATE_PAUSED, mediaPlayer.getCurrentPosition());
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Finds the picked id in the last delivered category so later skips move from it.
            // Example: with queue ids a, b, c, picking b gives index 1, so next plays c and
            // previous plays a; an id not in the queue leaves -1.
            currentQueueIndex = -1;
            for (int i = 0; i < currentQueue.size(); i++) {
                if (currentQueue.get(i).getMediaId().equals(mediaId)) {
                    currentQueueIndex = i;
                    break;
                }
            }
            playTrack(mediaId);
        }

        @Override
        public void onSkipToNext() {
            // At the last entry nothing happens, so when the last track completes, no new track is
            // started.
            if (!currentQueue.isEmpty() && currentQueueIndex + 1 < currentQueue.size()) {
                currentQueueIndex++;
                MediaDescriptionCompat next = currentQueue.get(currentQueueIndex);
                playTrack(next.getMediaId());
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (!currentQueue.isEmpty() && currentQueueIndex - 1 >= 0) {
                currentQueueIndex--;
                MediaDescriptionCompat prev = currentQueue.get(currentQueueIndex);
                playTrack(prev.getMediaId());
            }
        }

        @Override
        public void onSeekTo(long pos) {
            if (mediaPlayer != null) {
                // MediaPlayer.seekTo takes int milliseconds, and the requested position, not a
                // re-read one, is published with the current play or pause state.
                mediaPlayer.seekTo((int) pos);
                updatePlaybackState(mediaPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, pos);
            }
        }

        @Override
        public void onStop() {
            // stopSelf ends the started state that playTrack's startForegroundService call
            // creates, so a stop from a controller ends the service.
            stopPlayback();
            stopSelf();
        }
    };

    /**
     * Ignores null, empty and fallback ids. stopPlayback runs at once on the calling thread, and
     * the new player is then built on the executor. Uri.encode escapes the id for the path, and
     * the time query makes each stream URL differ from the last.
     */
    private void playTrack(String videoId) {
        if (videoId == null || videoId.isEmpty() || "fallback".equals(videoId)) return;
        stopPlayback();

        String baseUrl = getServerUrl();
        String streamUrl = baseUrl + "/api/stream/" + Uri.encode(videoId) + "?t=" + System.currentTimeMillis();

        executor.execute(() -> {
            try {
                // When focus is refused, no player is built and the session keeps the STOPPED
                // state that stopPlayback published.
                if (!requestAudioFocus()) return;

                // A player that an earlier pick set up after stopPlayback had already run.
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build());
                mediaPlayer.setDataSource(streamUrl);
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                    // Session, metadata and foreground updates go through the main handler.
                    // The service starts itself, so that it outlives the browser's unbind, and goes
                    // to the foreground only once the stream is prepared and playing.
                    mainHandler.post(() -> {
                        mediaSession.setActive(true);
                        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, 0);
                        // The duration is read from the prepared player in milliseconds, the unit
                        // METADATA_KEY_DURATION expects.
                        updateMetadata(videoId, mp.getDuration());
                        startForegroundService(new Intent(this, DratatecMediaService.class));
                        startForeground(NOTIFICATION_ID, buildNotification(videoId));
                    });
                });
                // Each finished track advances through the queue as if next had been pressed.
                mediaPlayer.setOnCompletionListener(mp -> sessionCallback.onSkipToNext());
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while setting up the player or its data source is reported to
                // controllers as STATE_ERROR with position 0.
                mainHandler.post(() -> updatePlaybackState(PlaybackStateCompat.STATE_ERROR, 0));
            }
        });
    }

    /**
     * Only the media id and duration come from the track; title and artist are fixed strings.
     */
    private void updateMetadata(String videoId, int durationMs) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, videoId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "FamilyMusic Auto")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "FamilyMusic")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        mediaSession.setMetadata(builder.build());
    }

    private void updatePlaybackState(int state, long position) {
        // Every state carries the same six actions, so controllers keep offering play, pause,
        // stop, skip and seek in any state. Speed 1.0 lets them advance the shown position from
        // the given one.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(state, position, 1.0f);
        mediaSession.setPlaybackState(builder.build());
    }

    private boolean requestAudioFocus() {
        // A new request is built on each call and replaces the stored one. True is returned only
        // when focus is granted at once, and any other result counts as refused.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setOnAudioFocusChangeListener(focusChange -> {
                    // A full loss pauses and a regain resumes; other focus changes are not acted
                    // on.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) sessionCallback.onPause();
                    else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) sessionCallback.onPlay();
                })
                .build();
        return audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void stopPlayback() {
        if (mediaPlayer != null) {
            // Exceptions from stop or release are ignored, and the field is cleared either way so
            // later calls see no player.
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        // The session is also marked inactive, audio focus given back and the notification removed
        // when no player existed.
        if (audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED, 0);
        mediaSession.setActive(false);
        // Passing true also removes the ongoing notification that startForeground posted.
        stopForeground(true);
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW keeps the playback notification silent. Creating a channel whose id
        // already exists only updates its name and description, so running this on every onCreate
        // leaves it in place.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "FamilyMusic Reproducción",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Control de música y reproducción en segundo plano y Android Auto");
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr != null) mgr.createNotificationChannel(channel);
    }

    private Notification buildNotification(String videoId) {
        // videoId is not shown; the content intent reuses the session activity, so tapping the
        // notification opens MainActivity.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("FamilyMusic")
                .setContentText("Reproduciendo en Android Auto / Móvil")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(mediaSession.getController().getSessionActivity())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Playback is stopped before the session is released because stopPlayback still publishes
        // state and deactivates the session.
        stopPlayback();
        if (mediaSession != null) {
            mediaSession.release();
        }
        // shutdownNow() drops tasks still queued, so none sets up a player after the release.
        executor.shutdownNow();
        super.onDestroy();
    }
}
