/*
 * Replays a session with the app: the intent mimics sharing a WAV file, and each step after the
 * path is applied in order, then the looper is idled and one state line printed. print derives the
 * chosen speed, the play icon, the seek bar and the player's state from the dialog's views and the
 * static SpeedDialog.player. A run's output is thus a text trace of the dialog.
 */
package dan.iska.talkfaster;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ui.player.SpeedDialog;

/**
 * Starts the app in Robolectric as a share of the audio file in -Dargs, then runs the steps after
 * it: a view id to tap (playbtn, zero ... five, seekbar), seconds to let pass, back or error.
 * Surefire runs it only when named: mvn -q test -Dtest=Launch -Dargs="voice.wav playbtn 3 four"
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final String[] SPEEDS = {"zero", "one", "two", "three", "four", "five"};

    @Test
    public void run() {
        // Steps are split on runs of whitespace; args[0] is always the audio file path.
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("audio/wav")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(args[0]).getAbsoluteFile()));
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowMainLooper().idle();
        print("start", activity, dialog);
        for (int i = 1; i < args.length; i++) {
            String step = args[i];
            if (step.equals("back")) {
                back(dialog);
            } else if (step.equals("error")) {
                // Fires the error listener of whichever player is current, as the playback error
                // test does.
                shadowOf(SpeedDialog.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            } else if (step.matches("[0-9.]+")) {
                shadowMainLooper().idleFor(Duration.ofMillis((long) (Double.parseDouble(step) * 1000)));
            } else {
                // Any other step is a view id name resolved in the app package, so four becomes
                // R.id.four.
                tap(dialog.findViewById(activity.getResources().getIdentifier(step, "id", activity.getPackageName())));
            }
            shadowMainLooper().idle();
            print(step, activity, dialog);
        }
    }

    static void back(Dialog dialog) {
        // Both events are sent because the dialog acts on back only when the up event follows a
        // tracked down event.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowMainLooper().idle();
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    // A touch at the view's centre; what it posts (a click) runs before this returns
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowMainLooper().idle();
    }

    private static void print(String step, Activity activity, Dialog dialog) {
        String pressed = "none";
        for (String id : SPEEDS) {
            String shown = drawable(activity, dialog, id);
            // Only the pressed speed's drawable ends in _press; x1_25_press gives substring(1, 5)
            // = 1_25, then 1.25x.
            if (shown.endsWith("_press")) {
                pressed = shown.substring(1, 5).replace('_', '.') + "x";
            }
        }
        SeekBar seekBar = dialog.findViewById(R.id.seekbar);
        MediaPlayer player = SpeedDialog.player;
        // ?: binds looser than +, so a null player prints just none, else for example playing
        // 3000ms 1.75x.
        String state = player == null ? "none" : (player.isPlaying() ? "playing " : "paused ")
                + player.getCurrentPosition() + "ms " + player.getPlaybackParams().getSpeed() + "x";
        System.out.println(step + ": speed " + pressed + ", icon " + drawable(activity, dialog, "playbtn")
                + ", seekbar " + seekBar.getProgress() + "/" + seekBar.getMax() + ", player " + state
                + ", finished " + activity.isFinishing());
    }

    private static String drawable(Activity activity, Dialog dialog, String id) {
        ImageView view = dialog.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        int resId = shadowOf(view.getDrawable()).getCreatedFromResId();
        // Zero means the drawable was not made from a resource, and it prints as none.
        return resId == 0 ? "none" : activity.getResources().getResourceEntryName(resId);
    }
}
