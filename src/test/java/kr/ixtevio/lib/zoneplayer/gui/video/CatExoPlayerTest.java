/*
 * Writes a silent 20-second WAV to a temp file, plays it through CatExoPlayer on the test clock,
 * and checks that the duration and position read from the player follow playback to the clip's end
 * and that the duration still reads the same after release. The listener forwards ExoPlayer's
 * state and isPlaying events to the player's patch hooks.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.galrolia.GalroliaTestRunner;
import com.galrolia.Steps;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(GalroliaTestRunner.class)
public class CatExoPlayerTest {

    /** A silent 16-bit mono PCM WAV of the given length. */
    private static File writeWav(long millis) throws Exception {
        int rate = 8000;
        // Two bytes per sample: 20000 ms at 8000 Hz gives 160000 samples, so 320000 bytes, all
        // left zero and so silent.
        int dataSize = (int) (rate * millis / 1000) * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte little-endian WAV header: the RIFF size counts all but its first 8 bytes (36
        // + dataSize), then a 16-byte fmt chunk with format 1 (PCM), one channel, the rate, byte
        // rate rate*2, block align 2 and 16 bits, then the data chunk's size.
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        File f = File.createTempFile("clip", ".wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    @Test
    public void cachesDurationAndPositionOfALocalClip() throws Exception {
        File clip = writeWav(20000);
        // A one-slot array lets the listener reach the player, which takes the listener in its
        // constructor and so doesn't exist yet when the listener is made.
        final CatExoPlayer[] holder = new CatExoPlayer[1];
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The hooks read holder[0], which is filled only once the constructor returns; an
                // event during construction would find the slot null.
                holder[0].patchonPlayerStateChanged(true, state);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                holder[0].patchonIsPlayingChanged(isPlaying);
            }
        };
        holder[0] = new CatExoPlayer(RuntimeEnvironment.getApplication(),
                new DefaultTrackSelector(RuntimeEnvironment.getApplication()), listener);
        CatExoPlayer player = holder[0];
        player.prepare(new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(RuntimeEnvironment.getApplication()))
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(clip))));
        // Before the clip is prepared and playing, no duration is known, so it reads 0.
        assertEquals(0, player.getDuration());
        player.setPlayWhenReady(true);

        // Polls until the position has reached the clip's 20000 ms and playWhenReady is false.
        Steps.await(100, () -> player.getCurrentPosition() >= 20000 && !player.getPlayWhenReady());
        // the clip has played to its end: the cached duration and position follow the player
        assertEquals(20000, player.getDuration());
        assertEquals(20000, player.getCurrentPosition());
        assertFalse(player.getPlayWhenReady());

        player.release();
        // The duration read after release is still the clip's length.
        assertEquals(20000, player.getDuration());
    }
}
