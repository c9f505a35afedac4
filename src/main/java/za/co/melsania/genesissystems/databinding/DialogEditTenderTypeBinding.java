/*
 * Binds the views of the dialog_edit_tender_type layout: a button, a spinner, four NoImeEditText
 * fields and the root LinearLayout, exposed both through getRoot and through dback. inflate
 * inflates the layout and passes its root to bind. bind looks up the six child views by id in
 * order and throws on the first one missing. Only after that does it build the instance through
 * the private constructor.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.widgets.NoImeEditText;

public final class DialogEditTenderTypeBinding implements ViewBinding {
  /**
   * Same object as dback, since bind passes the root for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final LinearLayout dback;

  @NonNull
  public final Spinner spForm;

  /**
   * This and the next three fields use the project's NoImeEditText; a plain EditText under one of
   * these ids would make bind throw ClassCastException.
   */
  @NonNull
  public final NoImeEditText txtCode;

  @NonNull
  public final NoImeEditText txtDesc;

  @NonNull
  public final NoImeEditText txtDisplaySeq;

  @NonNull
  public final NoImeEditText txtGLAccount;

  /**
   * Argument order must match bind's constructor call; the four NoImeEditText parameters share a
   * type, so a slip in their order would compile unnoticed.
   */
  private DialogEditTenderTypeBinding(@NonNull LinearLayout rootView, @NonNull Button button,
      @NonNull LinearLayout dback, @NonNull Spinner spForm, @NonNull NoImeEditText txtCode,
      @NonNull NoImeEditText txtDesc, @NonNull NoImeEditText txtDisplaySeq,
      @NonNull NoImeEditText txtGLAccount) {
    this.rootView = rootView;
    this.button = button;
    this.dback = dback;
    this.spForm = spForm;
    this.txtCode = txtCode;
    this.txtDesc = txtDesc;
    this.txtDisplaySeq = txtDisplaySeq;
    this.txtGLAccount = txtGLAccount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditTenderTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditTenderTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false; attaching is done separately below and needs parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_edit_tender_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditTenderTypeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // dback is taken by a cast because findChildViewById searches only beneath the root. A root
      // that is not a LinearLayout throws ClassCastException here, before the remaining lookups
      // run.
      LinearLayout dback = (LinearLayout) rootView;

      id = R.id.spForm;
      Spinner spForm = ViewBindings.findChildViewById(rootView, id);
      if (spForm == null) {
        break missingId;
      }

      id = R.id.txtCode;
      NoImeEditText txtCode = ViewBindings.findChildViewById(rootView, id);
      if (txtCode == null) {
        break missingId;
      }

      id = R.id.txtDesc;
      NoImeEditText txtDesc = ViewBindings.findChildViewById(rootView, id);
      if (txtDesc == null) {
        break missingId;
      }

      id = R.id.txtDisplaySeq;
      NoImeEditText txtDisplaySeq = ViewBindings.findChildViewById(rootView, id);
      if (txtDisplaySeq == null) {
        break missingId;
      }

      id = R.id.txtGLAccount;
      NoImeEditText txtGLAccount = ViewBindings.findChildViewById(rootView, id);
      if (txtGLAccount == null) {
        break missingId;
      }

      return new DialogEditTenderTypeBinding((LinearLayout) rootView, button, dback, spForm,
          txtCode, txtDesc, txtDisplaySeq, txtGLAccount);
    }
    // Resolves the failing numeric id to its resource name, so the exception says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
