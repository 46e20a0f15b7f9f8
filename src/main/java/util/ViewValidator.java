/*
 * isShown also needs every ancestor visible, so a view under a GONE parent fails.
 */
package util;

import android.view.View;

public final class ViewValidator {
    // A view is valid when it exists and is shown on screen
    public static boolean isValid(View view) {
        return view != null && view.isShown();
    }
}
