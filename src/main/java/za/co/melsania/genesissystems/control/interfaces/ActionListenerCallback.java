/*
 * A callback pair: a finished action reports its coded response, and a failure reports the thrown
 * error instead.
 */
package za.co.melsania.genesissystems.control.interfaces;

import android.util.SparseArray;

/**
 * Result callback of the app's actions and dialogs. The response holds a status code at 0 ("0" is
 * success), a message at 1 and the value at 2.
 */
public interface ActionListenerCallback {
    void onActionComplete(SparseArray<String> Response);

    void onActionError(Throwable e);
}
