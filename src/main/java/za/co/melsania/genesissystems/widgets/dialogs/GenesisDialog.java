/*
 * A Dialog that removes the title, clears the window background and sets the gravity at
 * construction, then reapplies the stored width and height each time content is set.
 */
package za.co.melsania.genesissystems.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The app's dialog: no title bar, a transparent frame (the layout draws its own card), placed at
 * the given gravity. Without a size it takes 90% of the screen width and the height of its
 * content; with one, the given width and height (layout params such as MATCH_PARENT).
 */
public class GenesisDialog extends Dialog {
    private final int width, height;

    public GenesisDialog(Context context, int gravity) {
        // Example: a screen 1080 px wide gives a width of 972 px; the int cast drops any fraction.
        this(context, gravity, (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public GenesisDialog(Context context, int gravity, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        // Must run before any content is added; Android rejects a window feature request made
        // after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(gravity);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        applySize();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applySize();
    }

    /**
     * Called from both setContentView overloads, so the size is set after the content is in place
     * whichever overload is used.
     */
    private void applySize() {
        Window window = getWindow();
        if (window != null) window.setLayout(width, height);
    }
}
