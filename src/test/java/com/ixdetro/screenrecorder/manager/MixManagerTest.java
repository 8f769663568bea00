/*
 * Tests the mixing and splicing managers against Robolectric's shadow extractor. Each input is a
 * real temporary file whose bytes are also registered as the single sample of one track under the
 * same path, so a manager reads the tracks through the shadow and writes plain bytes out. The file
 * helper has to run before any manager is built, because a path that was never registered has no
 * tracks to find. Mixing should refuse a missing audio file or one without an audio track, and
 * splicing should join the samples in the order of the list.
 */
package com.ixdetro.screenrecorder.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MixManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the sample to a new file in the temporary folder and registers the same bytes as that
     * path's one track. A mime starting with video/ gets a 720x1440 video format; any other mime
     * gets an audio format at 44100 Hz with two channels.
     */
    private String file(String name, String mime, byte[] sample) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), sample);
        MediaFormat format = mime.startsWith("video/") ? MediaFormat.createVideoFormat(mime, 720, 1440)
                : MediaFormat.createAudioFormat(mime, 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, sample);
        return file.getPath();
    }

    @Test
    public void noMixWithoutBothInputsAndTheirTracks() throws Exception {
        String video = file("a.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, new byte[]{1, 2});
        String out = new File(folder.getRoot(), "out.mp4").getPath();
        // none.aac is never created or registered, so no mix manager comes back.
        assertNull(MixManager.createMixManager(video, new File(folder.getRoot(), "none.aac").getPath(), out));
        // A video where the audio should be has no audio track.
        String notAudio = file("b.aac", MediaFormat.MIMETYPE_VIDEO_AVC, new byte[]{3});
        assertNull(MixManager.createMixManager(video, notAudio, out));
        // Creation succeeds only once the second path holds an AAC-typed track.
        assertNotNull(MixManager.createMixManager(video, file("c.aac", MediaFormat.MIMETYPE_AUDIO_AAC, new byte[]{4}), out));
    }

    @Test
    public void spliceJoinsTheVideosInOrder() throws Exception {
        String first = file("1.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, new byte[]{1, 2});
        String second = file("2.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, new byte[]{3, 4, 5});
        File out = new File(folder.getRoot(), "joined.mp4");
        new SpliceManager(new ArrayList<>(Arrays.asList(first, second)), out.getPath()).spliceVideo();
        // The output is the two samples back to back, {1,2} then {3,4,5}, so the order of the list
        // sets the order of the bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(out.toPath()));
    }
}
