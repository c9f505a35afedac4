/*
 * Wraps the till system dialog layout: a button, a main image, eleven TextView labels and message
 * texts, all exposed as final typed fields. The two inflate methods load the layout and defer to
 * bind. Bind checks each required child in a fixed order and throws naming the first one absent;
 * only when all are present does the constructor record them. The binding keeps no other state, so
 * reading or changing the dialog means going through these fields.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.melsania.genesissystems.R;

public final class DlgTillSystemBinding implements ViewBinding {
  /**
   * Root of the tree; getRoot returns it, and dback aliases the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAutoClose;

  /**
   * Not looked up by id: bind assigns the root itself here.
   */
  @NonNull
  public final LinearLayout dback;

  @NonNull
  public final ImageView imgMain;

  @NonNull
  public final TextView lblCashUpNo;

  @NonNull
  public final TextView lblCashier;

  @NonNull
  public final TextView lblDateLastOpened;

  @NonNull
  public final TextView lblOpenFloat;

  @NonNull
  public final TextView lblPayOuts;

  @NonNull
  public final TextView lblPreviousClosingFloat;

  @NonNull
  public final TextView lblTillNo;

  @NonNull
  public final TextView lblTillValues;

  @NonNull
  public final TextView lblTimeLastOpened;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView messageInfo;

  private DlgTillSystemBinding(@NonNull LinearLayout rootView, @NonNull Button btnAutoClose,
      @NonNull LinearLayout dback, @NonNull ImageView imgMain, @NonNull TextView lblCashUpNo,
      @NonNull TextView lblCashier, @NonNull TextView lblDateLastOpened,
      @NonNull TextView lblOpenFloat, @NonNull TextView lblPayOuts,
      @NonNull TextView lblPreviousClosingFloat, @NonNull TextView lblTillNo,
      @NonNull TextView lblTillValues, @NonNull TextView lblTimeLastOpened,
      @NonNull TextView message, @NonNull TextView messageInfo) {
    // Only copies references. Every check has already happened in bind, which is the sole caller
    // of this private constructor.
    this.rootView = rootView;
    this.btnAutoClose = btnAutoClose;
    this.dback = dback;
    this.imgMain = imgMain;
    this.lblCashUpNo = lblCashUpNo;
    this.lblCashier = lblCashier;
    this.lblDateLastOpened = lblDateLastOpened;
    this.lblOpenFloat = lblOpenFloat;
    this.lblPayOuts = lblPayOuts;
    this.lblPreviousClosingFloat = lblPreviousClosingFloat;
    this.lblTillNo = lblTillNo;
    this.lblTillValues = lblTillValues;
    this.lblTimeLastOpened = lblTimeLastOpened;
    this.message = message;
    this.messageInfo = messageInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DlgTillSystemBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false). The tree comes back detached, and the caller
    // must add getRoot() to a window or parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DlgTillSystemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached. Passing parent still lets the inflater create layout params
    // suited to it.
    View root = inflater.inflate(R.layout.dlg_till_system, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent, this line throws NullPointerException before
      // bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DlgTillSystemBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // Thirteen children are looked up in this order, and the root is taken as dback without a
    // lookup. A layout missing both lblTillNo and messageInfo reports lblTillNo, because it comes
    // first.
    missingId: {
      id = R.id.btnAutoClose;
      Button btnAutoClose = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoClose == null) {
        break missingId;
      }

      // The child lookup only searches below the root, so the root is cast instead. Any root other
      // than a LinearLayout throws ClassCastException here.
      LinearLayout dback = (LinearLayout) rootView;

      id = R.id.imgMain;
      ImageView imgMain = ViewBindings.findChildViewById(rootView, id);
      if (imgMain == null) {
        break missingId;
      }

      id = R.id.lblCashUpNo;
      // Any TextView subclass under this id is accepted. A view of an unrelated type fails at the
      // assignment with ClassCastException rather than the missing-view error.
      TextView lblCashUpNo = ViewBindings.findChildViewById(rootView, id);
      if (lblCashUpNo == null) {
        break missingId;
      }

      id = R.id.lblCashier;
      TextView lblCashier = ViewBindings.findChildViewById(rootView, id);
      if (lblCashier == null) {
        break missingId;
      }

      id = R.id.lblDateLastOpened;
      TextView lblDateLastOpened = ViewBindings.findChildViewById(rootView, id);
      if (lblDateLastOpened == null) {
        break missingId;
      }

      id = R.id.lblOpenFloat;
      TextView lblOpenFloat = ViewBindings.findChildViewById(rootView, id);
      if (lblOpenFloat == null) {
        break missingId;
      }

      id = R.id.lblPayOuts;
      TextView lblPayOuts = ViewBindings.findChildViewById(rootView, id);
      if (lblPayOuts == null) {
        break missingId;
      }

      id = R.id.lblPreviousClosingFloat;
      TextView lblPreviousClosingFloat = ViewBindings.findChildViewById(rootView, id);
      if (lblPreviousClosingFloat == null) {
        break missingId;
      }

      id = R.id.lblTillNo;
      TextView lblTillNo = ViewBindings.findChildViewById(rootView, id);
      if (lblTillNo == null) {
        break missingId;
      }

      id = R.id.lblTillValues;
      TextView lblTillValues = ViewBindings.findChildViewById(rootView, id);
      if (lblTillValues == null) {
        break missingId;
      }

      id = R.id.lblTimeLastOpened;
      TextView lblTimeLastOpened = ViewBindings.findChildViewById(rootView, id);
      if (lblTimeLastOpened == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageInfo;
      // Last lookup: passing this check means all thirteen children were found.
      TextView messageInfo = ViewBindings.findChildViewById(rootView, id);
      if (messageInfo == null) {
        break missingId;
      }

      // The root is cast a second time here. Both casts yield the same object held in dback.
      return new DlgTillSystemBinding((LinearLayout) rootView, btnAutoClose, dback, imgMain,
          lblCashUpNo, lblCashier, lblDateLastOpened, lblOpenFloat, lblPayOuts,
          lblPreviousClosingFloat, lblTillNo, lblTillValues, lblTimeLastOpened, message,
          messageInfo);
    }
    // Resolves the id back to its name, e.g. "za.co.melsania.genesissystems:id/lblTillNo", so
    // the error names the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing entry surfaces as a NullPointerException carrying the resolved name, not as a
    // resource exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
