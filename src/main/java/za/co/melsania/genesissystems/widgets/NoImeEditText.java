/*
 * Extends the Material text field and turns off the soft keyboard on focus in every constructor.
 */
package za.co.melsania.genesissystems.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * An EditText that never brings up the soft keyboard: input comes from the app's own keyboards
 * (Utils.OpenFullKeyboard...) or a hardware scanner.
 */
public class NoImeEditText extends TextInputEditText {
    public NoImeEditText(Context context) {
        super(context);
        // Each constructor repeats the call because layout inflation uses the two-argument one,
        // while code may call any of them.
        setShowSoftInputOnFocus(false);
    }

    public NoImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    public NoImeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setShowSoftInputOnFocus(false);
    }
}
