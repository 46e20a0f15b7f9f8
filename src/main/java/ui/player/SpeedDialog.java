/*
 * Dialog that plays a stream at one of six speeds, from 0.75 to 2.0, with a seek bar and a
 * play/pause button, using the URI taken from the intent's EXTRA_STREAM. The MediaPlayer is a
 * static field shared by all instances. Choosing a speed releases it, and play builds a fresh one,
 * registering listeners that set the speed and seek range once it is prepared, rewind on
 * completion, and retry once on error. A once-per-second loop moves the seek bar while a player
 * exists.
 */
package ui.player;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import dan.iska.talkfaster.R;

import java.io.IOException;

public final class SpeedDialog extends Dialog implements View.OnClickListener {
    Intent intent;
    Context context;
    ImageView playButton, zeroButton, oneButton, twoButton, threeButton, fourButton, fiveButton;
    LinearLayout popupLayout, bottomLayout;
    /**
     * Static, so it outlives the dialog and is shared by all instances; null means there is no
     * player, and the play button then builds one.
     */
    public static MediaPlayer player = null;
    SeekBar seekBar;
    /**
     * Position in milliseconds recorded on pause; it is only logged, and completion resets it to 0
     * before rewinding.
     */
    public int position;
    TextView titleView;

    Handler uiHandler = new Handler();
    /**
     * Counts player errors over the dialog's lifetime; only the first one triggers a retry.
     */
    int counter = 0;
    public int selectedIndex = 0;
    private Handler progressHandler = new Handler();

    Uri mediaUri;
    String mediaUrl;

    /**
     * Reposts itself through updateProgress every second while a player exists.
     */
    Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            updateProgress();
        }
    };

    /**
     * Speed applied when the player is prepared; it starts at 2.0, matching the button shown
     * pressed in onCreate.
     */
    double speed = 2.0;

    public SpeedDialog(Context context, Intent intent) {
        super(context);
        this.intent = intent;
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.daniskaapps_dialog_faster);

        seekBar = findViewById(R.id.seekbar);

        playButton = findViewById(R.id.playbtn);
        zeroButton = findViewById(R.id.zero);
        oneButton = findViewById(R.id.one);
        twoButton = findViewById(R.id.two);
        threeButton = findViewById(R.id.three);
        fourButton = findViewById(R.id.four);
        fiveButton = findViewById(R.id.five);

        zeroButton.setOnClickListener(this);
        oneButton.setOnClickListener(this);
        twoButton.setOnClickListener(this);
        threeButton.setOnClickListener(this);
        fourButton.setOnClickListener(this);
        fiveButton.setOnClickListener(this);

        popupLayout = findViewById(R.id.layout_popup);
        bottomLayout = findViewById(R.id.layout_btm);
        titleView = findViewById(R.id.title);

        // Sizes are given for a 1080x1920 screen and scaled to the display: on a screen 720 pixels
        // wide, a width of 150 becomes 150*720/1080 = 100.
        ViewSizer.setScaledSize(context, zeroButton, 150, 80);
        ViewSizer.setScaledSize(context, oneButton, 150, 80);
        ViewSizer.setScaledSize(context, twoButton, 150, 80);
        ViewSizer.setScaledSize(context, threeButton, 150, 80);
        ViewSizer.setScaledSize(context, fourButton, 150, 80);
        ViewSizer.setScaledSize(context, fiveButton, 150, 80);

        ViewSizer.setScaledSize(context, playButton, 140, 140);

        ViewSizer.setScaledSize(context, bottomLayout, 980, 620);
        ViewSizer.setScaledSize(context, popupLayout, 980, 750);
        ViewSizer.setScaledSize(context, titleView, 980, 130);

        zeroButton.setImageResource(R.drawable.x0_75_unpress);
        oneButton.setImageResource(R.drawable.x1_00_unpress);
        twoButton.setImageResource(R.drawable.x1_25_unpress);
        threeButton.setImageResource(R.drawable.x1_50_unpress);
        fourButton.setImageResource(R.drawable.x1_75_unpress);
        fiveButton.setImageResource(R.drawable.x2_00_press);

        // Precondition: the intent must carry an EXTRA_STREAM URI.
        mediaUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        mediaUrl = mediaUri.toString();
        Log.e("ppp", mediaUrl);

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // With no player, build one for the stream, which also starts it; otherwise toggle
                // between pause and resume.
                if (player == null ){
                    playButton.setImageResource(R.drawable.pause);
                    play(mediaUrl);
                }
                else {

                    if(!player.isPlaying()) {
                        playButton.setImageResource(R.drawable.pause);
                        Log.e("start->", "" + position);
                        player.start();

                    }
                    else {
                        playButton.setImageResource(R.drawable.play);
                        player.pause();
                        // The position is recorded only for logging; start resumes from the
                        // player's own position.
                        position = player.getCurrentPosition();
                        Log.e("stop->", ""+position);
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean wasPlaying;

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, because the setProgress calls in updateProgress also fire
                // this callback. Progress is in seconds, so 90 seeks to 90000 ms.
                if (fromUser && player != null) {
                    player.seekTo(progress * 1000);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // Remembers whether playback was running, so that releasing the thumb resumes
                    // only a player that was playing.
                    wasPlaying = player.isPlaying();
                    player.pause();
                }
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null && wasPlaying) {
                    player.start();
                }
            }
        });
	}

    public final void updateProgress() {
        if (player != null) {
            // The seek bar counts whole seconds: 75400 ms shows as 75.
            seekBar.setProgress(player.getCurrentPosition() / 1000);
            // The loop goes on while the static player is non-null and stops at the first tick
            // after it is nulled.
            uiHandler.postDelayed(progressUpdater, 1000);
        }

    }

    /**
     * Replaces the static player with a new one for url at the current speed and starts it.
     * If setDataSource or prepare fails, the new player is released and play shows again.
     */
    public final void play(final String url) {
        // Callers release any previous player first, as the speed buttons and the error handler
        // do.
        player = new MediaPlayer();
        try {
            player.setDataSource(context, Uri.parse(url));
        } catch (IOException e) {
            e.printStackTrace();
            // On failure, the half-built player is released and the field nulled, so the play
            // button will build a new one.
            releasePlayer();
            playButton.setImageResource(R.drawable.play);
            return;
        }
        try {
            // prepare blocks until the stream is ready, so start below can run right away.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            releasePlayer();
            playButton.setImageResource(R.drawable.play);
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mp) {

                try {
                    // setPlaybackParams needs API 23; any exception here is logged and also skips
                    // setting the seek bar maximum.
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed((float) speed));
                    seekBar.setMax(player.getDuration()/1000);
                }
                catch (Exception e){
                    Log.e("JJ", e.toString());
                }

                updateProgress();
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public final void onCompletion(MediaPlayer mp) {
                playButton.setImageResource(R.drawable.play);
                // Completion rewinds to the start, so the next press of play restarts from the
                // beginning.
                position = 0;
                player.seekTo(position);
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                // The failed player is released. The dialog's first error tries the stream once
                // more; a later one drops the player and shows play again.
                mp.release();
                if (counter++ == 0) {
                    play(url);
                } else {
                    player = null;
                    playButton.setImageResource(R.drawable.play);
                }
                // Returning true marks the error as handled, so the completion listener is not
                // called for it.
                return true;
            }
        });

        player.start();
    }

    /**
     * Unlike releasePlayer, this leaves the static field pointing at the released player; play
     * then replaces it.
     */
    private static void stopPlayback() {
        // Stops and releases the player, playing, paused or at its end.
        if (player != null) {
            player.pause();
            player.stop();
            player.release();
        }
    }

    @Override
    public final void onClick(View v) {
        // The button shows pause before the switch because every speed case restarts playback; a
        // failed play sets it back.
        playButton.setImageResource(R.drawable.pause);
        // Each case releases the current player, marks only its own button as pressed, sets its
        // speed, and plays the stream again from the beginning.
        switch (v.getId()) {
            case R.id.five:
            {
                stopPlayback();
                zeroButton.setImageResource(R.drawable.x0_75_unpress);
                oneButton.setImageResource(R.drawable.x1_00_unpress);
                twoButton.setImageResource(R.drawable.x1_25_unpress);
                threeButton.setImageResource(R.drawable.x1_50_unpress);
                fourButton.setImageResource(R.drawable.x1_75_unpress);
                fiveButton.setImageResource(R.drawable.x2_00_press);

                speed = 2.0;
                play(mediaUrl);

                break;
            }
            case R.id.four:
            {
                stopPlayback();
                zeroButton.setImageResource(R.drawable.x0_75_unpress);
                oneButton.setImageResource(R.drawable.x1_00_unpress);
                twoButton.setImageResource(R.drawable.x1_25_unpress);
                threeButton.setImageResource(R.drawable.x1_50_unpress);
                fourButton.setImageResource(R.drawable.x1_75_press);
                fiveButton.setImageResource(R.drawable.x2_00_unpress);

                speed = 1.75;
                play(mediaUrl);
                break;
            }
            case R.id.three:
            {
                stopPlayback();
                zeroButton.setImageResource(R.drawable.x0_75_unpress);
                oneButton.setImageResource(R.drawable.x1_00_unpress);
                twoButton.setImageResource(R.drawable.x1_25_unpress);
                threeButton.setImageResource(R.drawable.x1_50_press);
                fourButton.setImageResource(R.drawable.x1_75_unpress);
                fiveButton.setImageResource(R.drawable.x2_00_unpress);

                speed = 1.5;
                play(mediaUrl);
                break;
            }
            case R.id.two:
            {
                stopPlayback();
                zeroButton.setImageResource(R.drawable.x0_75_unpress);
                oneButton.setImageResource(R.drawable.x1_00_unpress);
                twoButton.setImageResource(R.drawable.x1_25_press);
                threeButton.setImageResource(R.drawable.x1_50_unpress);
                fourButton.setImageResource(R.drawable.x1_75_unpress);
                fiveButton.setImageResource(R.drawable.x2_00_unpress);

                speed = 1.25;
                play(mediaUrl);
                break;
            }
            case R.id.one: {

                stopPlayback();
                zeroButton.setImageResource(R.drawable.x0_75_unpress);
                oneButton.setImageResource(R.drawable.x1_00_press);
                twoButton.setImageResource(R.drawable.x1_25_unpress);
                threeButton.setImageResource(R.drawable.x1_50_unpress);
                fourButton.setImageResource(R.drawable.x1_75_unpress);
                fiveButton.setImageResource(R.drawable.x2_00_unpress);

                speed = 1.0;
                play(mediaUrl);
                break;
            }
            case R.id.zero:
            {
                stopPlayback();
                zeroButton.setImageResource(R.drawable.x0_75_press);
                oneButton.setImageResource(R.drawable.x1_00_unpress);
                twoButton.setImageResource(R.drawable.x1_25_unpress);
                threeButton.setImageResource(R.drawable.x1_50_unpress);
                fourButton.setImageResource(R.drawable.x1_75_unpress);
                fiveButton.setImageResource(R.drawable.x2_00_unpress);

                speed = 0.75;
                play(mediaUrl);
                break;
            }

        }
    }

    /**
     * Expects a non-null player. It is released and the field cleared whether or not it was playing.
     */
    public static void releasePlayer(){
        // Only a playing player is paused and stopped first; a paused or finished one is released
        // directly.
        if(player.isPlaying()) {
            player.pause();
            player.stop();
        }
        player.release();
        // Clearing the field tells the play button and updateProgress that no player exists.
        player = null;
    }
}
