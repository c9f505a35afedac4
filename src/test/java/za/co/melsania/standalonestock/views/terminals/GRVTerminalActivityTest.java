/*
 * Checks under Robolectric that GRVTerminalActivity turns system-bar insets sent to its R.id.main
 * view into that view's padding: the activity is built and set up, insets of 3, 24, 5 and 48
 * pixels are dispatched, and each side's padding must equal its inset.
 */
package za.co.melsania.standalonestock.views.terminals;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.melsania.standalonestock.R;

@RunWith(RobolectricTestRunner.class)
public class GRVTerminalActivityTest {

    @Test
    public void systemBarInsetsBecomeRootPadding() {
        GRVTerminalActivity activity = Robolectric.buildActivity(GRVTerminalActivity.class).setup().get();
        View root = activity.findViewById(R.id.main);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(3, 24, 5, 48))
                .build();
        // Each side has a different value, so a swapped or dropped side fails its own assertion.
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        assertEquals(3, root.getPaddingLeft());
        assertEquals(24, root.getPaddingTop());
        assertEquals(5, root.getPaddingRight());
        assertEquals(48, root.getPaddingBottom());
    }
}
