/*
 * Wraps the system sign-in dialog layout, giving typed access to its button, logo image, two
 * NoImeEditText fields and the TextInputLayout views vwCode and vwPassword. Inflation always ends
 * in bind, which resolves every child before the constructor stores them. As a result, a
 * constructed instance has no null field.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.widgets.NoImeEditText;

public final class DlgSystemSigninBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final LinearLayout dback;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final NoImeEditText txtCode;

  @NonNull
  public final NoImeEditText txtPassword;

  @NonNull
  public final TextInputLayout vwCode;

  @NonNull
  public final TextInputLayout vwPassword;

  private DlgSystemSigninBinding(@NonNull LinearLayout rootView, @NonNull Button button,
      @NonNull LinearLayout dback, @NonNull ImageView imgLogo, @NonNull NoImeEditText txtCode,
      @NonNull NoImeEditText txtPassword, @NonNull TextInputLayout vwCode,
      @NonNull TextInputLayout vwPassword) {
    this.rootView = rootView;
    this.button = button;
    // dback is the root object again, so changes made through dback and through getRoot() act on
    // the same view.
    this.dback = dback;
    this.imgLogo = imgLogo;
    this.txtCode = txtCode;
    this.txtPassword = txtPassword;
    this.vwCode = vwCode;
    this.vwPassword = vwPassword;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DlgSystemSigninBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DlgSystemSigninBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never handed to the inflater. A true value attaches the root afterwards
    // and requires a non-null parent.
    View root = inflater.inflate(R.layout.dlg_system_signin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DlgSystemSigninBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // Taken from the root by cast, not by search. A root of another type fails here with
      // ClassCastException before imgLogo or any later child is checked.
      LinearLayout dback = (LinearLayout) rootView;

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.txtCode;
      // The layout entry under this id must be a NoImeEditText or a subclass of it. A plain
      // EditText makes this assignment throw ClassCastException.
      NoImeEditText txtCode = ViewBindings.findChildViewById(rootView, id);
      if (txtCode == null) {
        break missingId;
      }

      id = R.id.txtPassword;
      NoImeEditText txtPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtPassword == null) {
        break missingId;
      }

      id = R.id.vwCode;
      TextInputLayout vwCode = ViewBindings.findChildViewById(rootView, id);
      if (vwCode == null) {
        break missingId;
      }

      id = R.id.vwPassword;
      TextInputLayout vwPassword = ViewBindings.findChildViewById(rootView, id);
      if (vwPassword == null) {
        break missingId;
      }

      return new DlgSystemSigninBinding((LinearLayout) rootView, button, dback, imgLogo, txtCode,
          txtPassword, vwCode, vwPassword);
    }
    // Reached only through a break, with id still holding the first missing view. For example, it
    // names txtCode when txtCode is absent, even if vwCode is absent too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
