package host;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Host stand-in for the device's media player under Robolectric: the player's duration comes from
 * the audio file's own header, and the playback params that the app sets are kept.
 */
@Implements(MediaPlayer.class)
public class ShadowVoicePlayer extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) throws IOException {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(uri.getPath()));
            int duration = (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
            addMediaInfo(DataSource.toDataSource(context, uri), new MediaInfo(duration, 0));
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
        super.setDataSource(context, uri);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        // Only stored and handed back by getPlaybackParams; unlike Android's MediaPlayer, this
        // never changes the playback speed.
        this.params = params;
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return this.params;
    }
}
