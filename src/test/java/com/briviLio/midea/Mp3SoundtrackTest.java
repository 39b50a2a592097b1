package com.briviLio.midea;

import android.media.MediaFormat;

import com.activity.AppRun;
import com.briviLio.lxEglView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** lxHwEncoder with an mp3 soundtrack (job 17), on the host's MediaExtractor, MediaCodec and MediaMuxer. */
@RunWith(RobolectricTestRunner.class)
public class Mp3SoundtrackTest {

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    /** A media file as the host's MediaExtractor reads it: the given tracks, each one sample. */
    private static String media(String name, MediaFormat... tracks) {
        String path = file(name).getPath();
        for (MediaFormat track : tracks) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), track, new byte[40]);
        }
        return path;
    }

    private static MediaFormat mp3() {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 8000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 5000);
        return format;
    }

    /** Records through lxEglView with the soundtrack; returns the bytes the muxer wrote. */
    private static long record(String soundtrack, String name) {
        File out = file(name);
        lxEglView view = new lxEglView(RuntimeEnvironment.getApplication());
        assertEquals(0, view.startARecord(64, 48, soundtrack, out.getPath(), false, null));
        for (long end = System.currentTimeMillis() + 1000; out.length() == 0 && System.currentTimeMillis() < end; ) {
            AppRun.run(10);
        }
        view.stopRecord();
        assertEquals(0, view.getRecState());
        return out.length();
    }

    @Test
    public void theMp3sSamplesReachTheRecordingsAudioTrack() {
        String song = media("song.mp3", mp3());
        // The host's encoder gets no frames on its input surface, so the muxer's bytes are the
        // audio track's: the one 40-byte sample. (The host's readSampleData leaves the buffer's
        // position after the sample, so the bytes the app copies out are not the sample's.)
        // The encoder drops audio that comes before its muxer has both tracks (onAddTrack); the
        // host's one-sample soundtrack now and then comes that early, so up to three recordings.
        long written = 0;
        for (int i = 0; i < 3 && written == 0; i++) {
            written = record(song, "song" + i + ".mp4");
        }
        assertEquals(40, written);
    }

    @Test
    public void aFileWhoseFirstTrackIsNotAudioLeavesTheRecordingVideoOnly() {
        String clip = media("clip.mp4", MediaFormat.createVideoFormat("video/avc", 64, 48), mp3());
        assertEquals(-2, new lxMp3ToPcm().load(clip));

        File out = file("clip-rec.mp4");
        lxEglView view = new lxEglView(RuntimeEnvironment.getApplication());
        assertEquals(0, view.startARecord(64, 48, clip, out.getPath(), false, null));
        // The muxer starts on the video track alone; it would wait for an audio track otherwise.
        AppRun.until("the muxer started", 5000, () -> view.getRecState() == 2);
        view.stopRecord();
        assertEquals(0, out.length());
    }

    @Test
    public void aSoundtrackThatCannotPlayStillEndsTheRecording() {
        String song = media("mute.mp3", mp3());
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        try {
            lxEglView view = new lxEglView(RuntimeEnvironment.getApplication());
            assertEquals(0, view.startARecord(64, 48, song, file("mute.mp4").getPath(), false, null));
            // The video track comes; the audio one, which the muxer also waits for, never does.
            Object encoder = ReflectionHelpers.getField(view, "mHwEncoder");
            AppRun.until("the video track", 5000, () -> (int) ReflectionHelpers.getField(encoder, "mVTrackIndex") >= 0);
            view.stopRecord();
            assertEquals(0, view.getRecState());
        } finally {
            ShadowAudioTrack.enableIllegalStateOnPlay(false);
        }
    }

    @Test
    public void withoutAPathOrALoadedFileNothingPlays() {
        lxMp3ToPcm pcm = new lxMp3ToPcm();
        assertEquals(-1, pcm.load(null));
        assertEquals(-1, pcm.start(null));
        assertEquals(0, pcm.state());
    }
}
