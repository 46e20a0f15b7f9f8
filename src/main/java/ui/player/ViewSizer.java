package ui.player;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class ViewSizer {
    // Scales a size given for a 1080x1920 screen to the current display
    public static void setScaledSize(Context context, View view, int width, int height) {
        // Integer math: a width of 150 on a 720-pixel-wide screen gives 720*150/1080 = 100 px.
        // LinearLayout params fit views whose parent is a LinearLayout.
        view.setLayoutParams(new LinearLayout.LayoutParams(context.getResources().getDisplayMetrics().widthPixels * width
                / 1080, context.getResources().getDisplayMetrics().heightPixels * height / 1920));
    }
}
