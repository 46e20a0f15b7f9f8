/*
 * Checks the speed dialog end to end through taps on its views, with playback simulated by
 * Robolectric's shadow media player and time by the looper's clock. Each test opens a fresh
 * activity over a new 5 s WAV. It reads the dialog state through drawable resource ids, seek bar
 * values and the static SpeedDialog.player. tearDown clears that static so no player leaks into
 * the next test.
 */
package dan.iska.talkfaster;

import static dan.iska.talkfaster.Launch.back;
import static dan.iska.talkfaster.Launch.tap;
import static dan.iska.talkfaster.Launch.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import ui.player.SpeedDialog;

@RunWith(RobolectricTestRunner.class)
public class SpeedDialogTest {
    /**
     * In button order; index i matches names[i] in assertSpeedShown.
     */
    private static final int[] SPEEDS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private Dialog dialog;
    private File wav;

    @After
    public void tearDown() {
        SpeedDialog.player = null;
    }

    @Test
    public void sharedMessageOpensTheDialog() throws Exception {
        open();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.title), ((TextView) dialog.findViewById(R.id.title)).getText());
        // The fastest button, x2_00, starts pressed.
        assertSpeedShown(R.id.five);
        assertEquals(R.drawable.play, shown(R.id.playbtn));
        assertEquals(0, ((SeekBar) dialog.findViewById(R.id.seekbar)).getProgress());
        // 320x470 px display: ViewSizer scales sizes given for 1080x1920
        assertSize(44, 19, R.id.zero);
        assertSize(41, 34, R.id.playbtn);
        assertSize(290, 183, R.id.layout_popup);
    }

    @Test
    public void playPausesAndResumes() throws Exception {
        open();
        tap(dialog.findViewById(R.id.playbtn));
        MediaPlayer player = SpeedDialog.player;
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause, shown(R.id.playbtn));
        idle(1500);
        tap(dialog.findViewById(R.id.playbtn));
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, shown(R.id.playbtn));
        idle(1000);
        tap(dialog.findViewById(R.id.playbtn));
        idle(500);
        // Resuming reuses the paused player rather than building a new one.
        assertSame(player, SpeedDialog.player);
        assertTrue(player.isPlaying());
        // 1500 ms played before the pause plus 500 after resuming; the 1000 ms idle while paused
        // adds nothing.
        assertEquals(2000, player.getCurrentPosition());
    }

    @Test
    public void speedButtonPlaysAgainFromTheStartAtThatSpeed() throws Exception {
        open();
        tap(dialog.findViewById(R.id.playbtn));
        MediaPlayer first = SpeedDialog.player;
        idle(1000);
        tap(dialog.findViewById(R.id.one));
        assertSpeedShown(R.id.one);
        // Changing speed ends the playing player and starts a fresh one from 0 at the new speed,
        // 1.0 for button one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(SpeedDialog.player.isPlaying());
        assertEquals(0, SpeedDialog.player.getCurrentPosition());
        assertEquals(1.0f, SpeedDialog.player.getPlaybackParams().getSpeed(), 0);
        MediaPlayer paused = SpeedDialog.player;
        tap(dialog.findViewById(R.id.playbtn));
        tap(dialog.findViewById(R.id.zero));
        // A paused player is ended by a speed change too.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
    }

    @Test
    public void unreadableMessageShowsPlayAgain() throws Exception {
        open();
        // The file is spoiled after the dialog opened, so only the attempt to play fails.
        Files.write(wav.toPath(), "not audio".getBytes());
        tap(dialog.findViewById(R.id.playbtn));
        // A failed start leaves no player and keeps the play icon.
        assertNull(SpeedDialog.player);
        assertEquals(R.drawable.play, shown(R.id.playbtn));
    }

    @Test
    public void seekBarFollowsPlaybackAndPausesWhileTouched() throws Exception {
        open();
        SeekBar seekBar = dialog.findViewById(R.id.seekbar);
        touch(seekBar, MotionEvent.ACTION_DOWN);
        touch(seekBar, MotionEvent.ACTION_UP);
        // Touching the seek bar before any playback creates no player.
        assertNull(SpeedDialog.player);
        tap(dialog.findViewById(R.id.playbtn));
        idle(2000);
        assertEquals(5, seekBar.getMax());
        // The bar counts whole seconds: the 5000 ms message gives max 5, and 2000 ms played gives
        // 2.
        assertEquals(2, seekBar.getProgress());
        touch(seekBar, MotionEvent.ACTION_DOWN);
        // Pressing the bar pauses playback and releasing it resumes there, at progress × 1000 ms.
        assertFalse(SpeedDialog.player.isPlaying());
        touch(seekBar, MotionEvent.ACTION_UP);
        assertTrue(SpeedDialog.player.isPlaying());
        assertEquals(seekBar.getProgress() * 1000, SpeedDialog.player.getCurrentPosition());
        idle(1000);
        tap(dialog.findViewById(R.id.playbtn));
        seekBar.setProgress(0);
        tap(seekBar);
        assertFalse(SpeedDialog.player.isPlaying());
        // Once paused by the play button, a tap on the bar still seeks to its progress but does
        // not resume.
        assertEquals(seekBar.getProgress() * 1000, SpeedDialog.player.getCurrentPosition());
    }

    @Test
    public void endOfMessageRewindsAndShowsPlay() throws Exception {
        open();
        tap(dialog.findViewById(R.id.playbtn));
        // 5500 ms is past the 5 s end, so completion has run.
        idle(5500);
        assertEquals(R.drawable.play, shown(R.id.playbtn));
        assertFalse(SpeedDialog.player.isPlaying());
        assertEquals(0, SpeedDialog.player.getCurrentPosition());
        tap(dialog.findViewById(R.id.playbtn));
        idle(1000);
        // Playing after the rewind starts from 0, so 1 s later the position is 1000.
        assertEquals(1000, SpeedDialog.player.getCurrentPosition());
    }

    @Test
    public void playbackErrorBuildsANewPlayer() throws Exception {
        open();
        // A speed button alone starts playback, here at 1.75x.
        tap(dialog.findViewById(R.id.four));
        MediaPlayer failed = SpeedDialog.player;
        idle(1000);
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The first error replaces the player with a new one that plays again.
        assertNotSame(failed, SpeedDialog.player);
        assertTrue(SpeedDialog.player.isPlaying());
        idle(100);
        // Checked after 100 ms, the retry plays at the chosen 1.75x.
        assertEquals(1.75f, SpeedDialog.player.getPlaybackParams().getSpeed(), 0);
        MediaPlayer retried = SpeedDialog.player;
        shadowOf(retried).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(retried).getState());
        // A second error gives up: both players are ended, none is kept and the play icon returns.
        assertNull(SpeedDialog.player);
        assertEquals(R.drawable.play, shown(R.id.playbtn));
    }

    @Test
    public void closingReleasesThePlayerAndFinishes() throws Exception {
        open();
        back(dialog);
        // Closing before anything played still finishes the activity.
        assertTrue(activity.isFinishing());
        // A second open builds a new activity and dialog, replacing the fields.
        open();
        tap(dialog.findViewById(R.id.playbtn));
        MediaPlayer player = SpeedDialog.player;
        back(dialog);
        assertFalse(dialog.isShowing());
        assertNull(SpeedDialog.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(activity.isFinishing());
    }

    /** Starts the app with a share of a 5 s WAV file. */
    private void open() throws Exception {
        wav = folder.newFile();
        // 8000 samples per second, 8-bit mono: 8000 × 5 bytes of zeros make 5 s of silence.
        byte[] silence = new byte[8000 * 5];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(8000, 8, 1, true, false),
                silence.length), AudioFileFormat.Type.WAVE, wav);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(wav));
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        // Runs what the dialog posted while showing, before a test inspects it.
        shadowMainLooper().idle();
    }

    private static void idle(long ms) {
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    private int shown(int id) {
        // The resource id the drawable was made from, or 0.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertSpeedShown(int pressed) {
        String[] names = {"x0_75", "x1_00", "x1_25", "x1_50", "x1_75", "x2_00"};
        for (int i = 0; i < SPEEDS.length; i++) {
            // With pressed R.id.four, index 4 expects x1_75_press and every other button its
            // _unpress drawable.
            String state = SPEEDS[i] == pressed ? "_press" : "_unpress";
            assertEquals(activity.getResources().getIdentifier(names[i] + state, "drawable", activity.getPackageName()), shown(SPEEDS[i]));
        }
    }

    private void assertSize(int width, int height, int id) {
        ViewGroup.LayoutParams params = dialog.findViewById(id).getLayoutParams();
        // Compared as one WxH string so a failure shows both numbers.
        assertEquals(width + "x" + height, params.width + "x" + params.height);
    }
}
