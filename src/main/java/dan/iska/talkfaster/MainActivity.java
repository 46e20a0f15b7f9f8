/*
 * Has no layout of its own: onCreate builds a SpeedDialog from the launching intent, listens for
 * its dismissal and shows it, so every way of closing the dialog ends in onDismiss.
 */
package dan.iska.talkfaster;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import ui.player.SpeedDialog;

/**
 * Opens the speed dialog for the shared voice message; closing the dialog releases the player
 * and ends the activity.
 */
public final class MainActivity extends Activity implements DialogInterface.OnDismissListener {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpeedDialog dialog = new SpeedDialog(this, getIntent());
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The static player may be null here.
        if (SpeedDialog.player != null) {
            SpeedDialog.releasePlayer();
        }
        finish();
    }
}
