/*
 * Checks two ends of the setup. An address saved through MainActivity's field and button is the
 * one the service fetches from, which shows up in the fallback item's text. The packaged manifest
 * also resolves the service for the media browser action.
 */
package com.dratatec.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.media.MediaBrowserCompat;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void savedAddressIsTheOneTheServiceFetchesFrom() throws Exception {
        // Nothing listens on port 1, so the fetch fails and the fallback item names the address.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.server_url)).setText("http://127.0.0.1:1");
        // The click saves before the HeadUnit exists, so the service picks up this address.
        activity.findViewById(R.id.save).performClick();

        List<MediaBrowserCompat.MediaItem> items = new HeadUnit().browse("cat_favorites");
        assertEquals(1, items.size());
        assertEquals("fallback", items.get(0).getMediaId());
        assertTrue(items.get(0).getDescription().getSubtitle().toString().contains("http://127.0.0.1:1"));
    }

    @Test
    public void manifestOffersTheServiceToMediaBrowsers() {
        // The action media browsers bind with, limited to this package so that only this app's
        // manifest is searched.
        Intent browse = new Intent("android.media.browse.MediaBrowserService").setPackage("com.dratatec.music");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(browse, 0);
        assertEquals(DratatecMediaService.class.getName(), info.serviceInfo.name);
    }
}
