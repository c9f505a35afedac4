/*
 * Binds the dialog_result_image layout to typed fields for an image view, a description field,
 * five buttons and two RelativeLayout containers. inflate creates the layout and passes its root
 * to bind. bind looks up all nine children by id and stores them with the root LinearLayout.
 * Unlike the other dialog bindings here, the root has no public alias and is reachable only
 * through getRoot.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import za.co.melsania.genesissystems.R;

public final class DialogResultImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout StatusForm;

  @NonNull
  public final RelativeLayout bTop;

  @NonNull
  public final Button btn180;

  @NonNull
  public final Button btn270;

  @NonNull
  public final Button btn90;

  @NonNull
  public final Button btnRecapture;

  @NonNull
  public final Button btnSave;

  /**
   * Typed to the Material library's TextInputEditText, so the layout must use that class or a
   * subclass for edtDesc; otherwise the assignment from findChildViewById throws a
   * ClassCastException.
   */
  @NonNull
  public final TextInputEditText edtDesc;

  @NonNull
  public final ImageView imgFile;

  /**
   * Private, so the only way to get an instance is bind, which passes it views it has already
   * found.
   */
  private DialogResultImageBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout StatusForm, @NonNull RelativeLayout bTop, @NonNull Button btn180,
      @NonNull Button btn270, @NonNull Button btn90, @NonNull Button btnRecapture,
      @NonNull Button btnSave, @NonNull TextInputEditText edtDesc, @NonNull ImageView imgFile) {
    this.rootView = rootView;
    this.StatusForm = StatusForm;
    this.bTop = bTop;
    this.btn180 = btn180;
    this.btn270 = btn270;
    this.btn90 = btn90;
    this.btnRecapture = btnRecapture;
    this.btnSave = btnSave;
    this.edtDesc = edtDesc;
    this.imgFile = imgFile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogResultImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogResultImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout root and not parent; parent,
    // when given, still shapes the root's layout params.
    View root = inflater.inflate(R.layout.dialog_result_image, parent, false);
    if (attachToParent) {
      // Only runs when attachToParent is true, adding the already inflated root to parent after
      // the fact.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogResultImageBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // Lookups run in field order: containers first, then the buttons, then edtDesc and imgFile.
      // The first missing view ends the search.
      id = R.id.StatusForm;
      RelativeLayout StatusForm = ViewBindings.findChildViewById(rootView, id);
      if (StatusForm == null) {
        break missingId;
      }

      id = R.id.bTop;
      RelativeLayout bTop = ViewBindings.findChildViewById(rootView, id);
      if (bTop == null) {
        break missingId;
      }

      id = R.id.btn180;
      Button btn180 = ViewBindings.findChildViewById(rootView, id);
      if (btn180 == null) {
        break missingId;
      }

      id = R.id.btn270;
      Button btn270 = ViewBindings.findChildViewById(rootView, id);
      if (btn270 == null) {
        break missingId;
      }

      id = R.id.btn90;
      Button btn90 = ViewBindings.findChildViewById(rootView, id);
      if (btn90 == null) {
        break missingId;
      }

      id = R.id.btnRecapture;
      Button btnRecapture = ViewBindings.findChildViewById(rootView, id);
      if (btnRecapture == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.edtDesc;
      TextInputEditText edtDesc = ViewBindings.findChildViewById(rootView, id);
      if (edtDesc == null) {
        break missingId;
      }

      id = R.id.imgFile;
      ImageView imgFile = ViewBindings.findChildViewById(rootView, id);
      if (imgFile == null) {
        break missingId;
      }

      // The root is cast only here, after every child was found, so a root that is not a
      // LinearLayout shows up as a ClassCastException only when no child is missing.
      return new DialogResultImageBinding((LinearLayout) rootView, StatusForm, bTop, btn180, btn270,
          btn90, btnRecapture, btnSave, edtDesc, imgFile);
    }
    // For example, with btnSave absent, id still holds R.id.btnSave and the message ends with that
    // id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
