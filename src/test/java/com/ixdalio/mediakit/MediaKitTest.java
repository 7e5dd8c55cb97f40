/*
 * Robolectric tests of MediaKit's stored state. They cover playback progress kept per prefix and
 * URL, and the picture-in-picture and media-log settings that MediaSettingsActivity edits and
 * config reads back. defaults resets the in-memory flags, so a value seen after a later config
 * must have come from storage.
 */
package com.ixdalio.mediakit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CompoundButton;

import com.ixdalio.mediakit.storage.ProgressStoreKt;
import com.ixdalio.mediakit.ui.MediaSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaKitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Running before and after each test keeps a flag set here from reaching other tests.
     */
    @Before
    @After
    public void defaults() {
        MediaKit.setEnablePictureInPicture(false);
        MediaKit.setShowMediaLog(false);
    }

    @Test
    public void progressIsKeptPerPrefixAndPathUntilTheRecordIsCleared() {
        MediaKit.config(app);
        // An unknown key reads as 0 before anything is saved.
        assertEquals(0, ProgressStoreKt.getProgress("p1c1", "http://video.example/1.mp4"));
        ProgressStoreKt.saveProgress("p1c1", "http://video.example/1.mp4", 42);
        // The same URL under another prefix is a separate record.
        ProgressStoreKt.saveProgress("p1c2", "http://video.example/1.mp4", 7);

        assertEquals(42, ProgressStoreKt.getProgress("p1c1", "http://video.example/1.mp4"));
        assertEquals(7, ProgressStoreKt.getProgress("p1c2", "http://video.example/1.mp4"));
        assertEquals(0, ProgressStoreKt.getProgress("p1c1", "http://video.example/2.mp4"));

        // Clearing drops every prefix, not just one.
        MediaKit.clearProgressRecord();
        assertEquals(0, ProgressStoreKt.getProgress("p1c1", "http://video.example/1.mp4"));
        assertEquals(0, ProgressStoreKt.getProgress("p1c2", "http://video.example/1.mp4"));
    }

    @Test
    public void settingsApplyAtOnceAndAreRestoredByConfigAtTheNextStart() {
        MediaKit.config(app);
        MediaSettingsActivity activity = Robolectric.buildActivity(MediaSettingsActivity.class).setup().get();
        CompoundButton pip = activity.findViewById(R.id.media_settings_picture_in_picture);
        CompoundButton log = activity.findViewById(R.id.media_settings_show_media_log);
        assertFalse(pip.isChecked() || log.isChecked());

        pip.performClick();
        log.performClick();
        assertTrue(MediaKit.getEnablePictureInPicture());
        assertTrue(MediaKit.getShowMediaLog());

        // Resetting memory and then calling config shows that both switches were persisted.
        defaults();
        MediaKit.config(app);
        assertTrue(MediaKit.getEnablePictureInPicture());
        assertTrue(MediaKit.getShowMediaLog());
        activity = Robolectric.buildActivity(MediaSettingsActivity.class).setup().get();
        assertTrue(((CompoundButton) activity.findViewById(R.id.media_settings_picture_in_picture)).isChecked());

        ((CompoundButton) activity.findViewById(R.id.media_settings_picture_in_picture)).performClick();
        // The click just before this unchecked picture-in-picture, so config must restore false
        // from storage.
        defaults();
        MediaKit.setShowMediaLog(false);
        MediaKit.config(app);
        assertFalse(MediaKit.getEnablePictureInPicture());
    }
}
