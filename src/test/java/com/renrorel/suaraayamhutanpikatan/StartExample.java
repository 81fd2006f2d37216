/*
 * Starts the whole app as a launch would: first the cache service so that the activity binds to
 * it, then the activity and the services it started. It prints the track titles, taps the first
 * track and prints the dialog shown once the track loads.
 */
package com.renrorel.suaraayamhutanpikatan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, as the launcher would open it (an example, not a test that CI
 * runs): the README's command serves stubs/sounds/ on localhost:8000 and runs it. It prints the
 * listed track titles, then taps the first track and prints dialog 2's text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        AndroidHost.startCacheService();
        Audio273992 activity = Robolectric.buildActivity(Audio273992.class).setup().get();
        AndroidHost.runStartedServices();

        ListView trackList = activity.findViewById(R.id.tracks);
        ListAdapter tracks = trackList.getAdapter();
        for (int i = 0; i < tracks.getCount(); i++) {
            // Tracks are numbered from 1 for printing.
            System.out.println("Track " + (i + 1) + ": " + tracks.getItem(i));
        }

        trackList.performItemClick(null, 0, 0);
        // Polls for up to 10 s while the track downloads, then reads the latest dialog.
        AndroidHost.until(() -> activity.loaded);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog 2: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
    }
}
