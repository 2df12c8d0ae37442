/*
 * Lets an activity's window draw under the status and navigation bars, then pads a root view by
 * the bars' sizes so content stays visible. enable changes the window and applyInsets installs an
 * insets listener. Both are needed, because enabling alone leaves content under the bars.
 */
package com.velrilor.sofileopener;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Draws a screen behind transparent system bars; applyInsets then keeps its content clear of them.
 */
public final class EdgeToEdgeSupport {
    private EdgeToEdgeSupport() {
    }

    /** Call before super.onCreate, while the window has no content yet. */
    public static void enable(Activity activity) {
        Window window = activity.getWindow();
        // false makes the decor stop padding for the system bars, which lets content reach the
        // screen edges.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    /** Pads the view by the system bars' insets on top of the padding its layout gives it. */
    public static void applyInsets(View view) {
        // The padding is captured once, before the listener exists, so each insets pass adds to
        // the layout's padding and not to padding grown by an earlier pass. For example, 16 px top
        // and a 24 px status bar always give 40, never 64 on a second call.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            // Returning the insets unconsumed lets child views see them too.
            return insets;
        });
    }
}
