/*
 * Drives the app as a user would. It saves the address given in the server.url system property
 * through MainActivity's own field and button, then lists every category and its items. It then
 * plays the first favorite and steps through next, previous, pause, resume, seek and stop,
 * printing the playback state after each step. Each step waits for the expected state before
 * printing, so every line reflects a settled state.
 */
package com.dratatec.music;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a user and Android Auto against a running server (stubs/MediaServer.java), printing
 * what they see. Run: mvn -B test -Dtest=HeadUnitExample -Dserver.url=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitExample {

    @Test
    public void driveTheApp() throws Exception {
        // setupActivity brings the activity up to resumed, so its views exist to be filled in and
        // clicked.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.server_url)).setText(System.getProperty("server.url"));
        activity.findViewById(R.id.save).performClick();
        System.out.println("Saved server address: " + System.getProperty("server.url"));

        // Created after saving, so the service reads the new address.
        HeadUnit unit = new HeadUnit();
        for (MediaBrowserCompat.MediaItem category : unit.browse("root")) {
            System.out.println(category.getMediaId() + ": " + category.getDescription().getTitle());
            // Each category is browsed in turn, and each browse fetches its list from the server.
            for (MediaBrowserCompat.MediaItem item : unit.browse(category.getMediaId())) {
                System.out.println("    " + item.getMediaId() + "  " + item.getDescription().getTitle()
                        + " - " + item.getDescription().getSubtitle());
            }
        }

        // The queue is the category browsed last: favorites.
        List<MediaBrowserCompat.MediaItem> favorites = unit.browse("cat_favorites");
        // Needs at least two favorites, since the second one's id is awaited after skipping to
        // next.
        unit.controls().playFromMediaId(favorites.get(0).getMediaId(), null);
        unit.waitForPlaying("/" + favorites.get(0).getMediaId() + "?");
        print("Play " + favorites.get(0).getMediaId(), unit);
        unit.controls().skipToNext();
        unit.waitForPlaying("/" + favorites.get(1).getMediaId() + "?");
        print("Next", unit);
        unit.controls().skipToPrevious();
        unit.waitForPlaying("/" + favorites.get(0).getMediaId() + "?");
        print("Previous", unit);
        unit.controls().pause();
        HeadUnit.waitFor(() -> unit.state() == PlaybackStateCompat.STATE_PAUSED);
        print("Pause", unit);
        unit.controls().play();
        HeadUnit.waitFor(() -> unit.state() == PlaybackStateCompat.STATE_PLAYING);
        print("Resume", unit);
        unit.controls().seekTo(1500);
        HeadUnit.waitFor(() -> unit.controller.getPlaybackState().getPosition() == 1500);
        print("Seek to 1500 ms", unit);
        unit.controls().stop();
        HeadUnit.waitFor(() -> unit.state() == PlaybackStateCompat.STATE_STOPPED);
        print("Stop", unit);
    }

    /**
     * The state prints as its integer constant and the position in milliseconds; the state is
     * non-null here because every caller first waits on it.
     */
    private static void print(String action, HeadUnit unit) {
        PlaybackStateCompat state = unit.controller.getPlaybackState();
        System.out.println(action + ": state " + state.getState() + ", position " + state.getPosition()
                + " ms, stream " + unit.streamUrl());
    }
}
