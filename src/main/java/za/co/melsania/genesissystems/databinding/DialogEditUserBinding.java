/*
 * Binds the views of the dialog_edit_user layout to typed, final fields, so callers reach the
 * user-edit controls without doing their own lookups. Either inflate overload creates the layout
 * and hands its root to bind. bind looks up each required child by id in a fixed order and builds
 * the instance only when every one is found. The root LinearLayout is stored twice: privately for
 * getRoot and publicly as dback. A missing child stops the lookups at once and ends in a
 * NullPointerException naming the first id that was not found.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.apmem.tools.layouts.FlowLayout;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.widgets.NoImeEditText;

public final class DialogEditUserBinding implements ViewBinding {
  /**
   * Same object as dback; the getRoot override returns it as a LinearLayout instead of the plain
   * View that the interface declares.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final LinearLayout dback;

  @NonNull
  public final FlowLayout row1;

  @NonNull
  public final Spinner spDefTill;

  @NonNull
  public final Spinner spStatus;

  @NonNull
  public final Spinner spUserGroup;

  /**
   * There are seven tender switches plus swtSupervisor below, and bind needs every one of them in
   * the layout.
   */
  @NonNull
  public final Switch swtAllowCardTender;

  @NonNull
  public final Switch swtAllowCashTender;

  @NonNull
  public final Switch swtAllowTender1;

  @NonNull
  public final Switch swtAllowTender2;

  @NonNull
  public final Switch swtAllowTender3;

  @NonNull
  public final Switch swtAllowTender4;

  @NonNull
  public final Switch swtAllowVoucherTender;

  @NonNull
  public final Switch swtSupervisor;

  /**
   * The four text fields are typed to the app's NoImeEditText, so the layout must declare that
   * class, or a subclass, for these ids. findChildViewById returns the found view cast to the
   * field type, and any other widget fails with a ClassCastException.
   */
  @NonNull
  public final NoImeEditText txtCode;

  @NonNull
  public final NoImeEditText txtDesc;

  @NonNull
  public final NoImeEditText txtEmail;

  @NonNull
  public final NoImeEditText txtPhone;

  /**
   * These containers are looked up by their own ids, apart from the spinners with matching names,
   * and bind fails if any one is absent.
   */
  @NonNull
  public final LinearLayout vwDefTill;

  @NonNull
  public final LinearLayout vwStatus;

  @NonNull
  public final LinearLayout vwUserGroup;

  /**
   * Private, so instances come only from bind, after every view has been found; it stores the
   * references without further checks.
   */
  private DialogEditUserBinding(@NonNull LinearLayout rootView, @NonNull Button button,
      @NonNull LinearLayout dback, @NonNull FlowLayout row1, @NonNull Spinner spDefTill,
      @NonNull Spinner spStatus, @NonNull Spinner spUserGroup,
      @NonNull Switch swtAllowCardTender, @NonNull Switch swtAllowCashTender,
      @NonNull Switch swtAllowTender1, @NonNull Switch swtAllowTender2,
      @NonNull Switch swtAllowTender3, @NonNull Switch swtAllowTender4,
      @NonNull Switch swtAllowVoucherTender, @NonNull Switch swtSupervisor,
      @NonNull NoImeEditText txtCode, @NonNull NoImeEditText txtDesc,
      @NonNull NoImeEditText txtEmail, @NonNull NoImeEditText txtPhone,
      @NonNull LinearLayout vwDefTill, @NonNull LinearLayout vwStatus,
      @NonNull LinearLayout vwUserGroup) {
    this.rootView = rootView;
    this.button = button;
    this.dback = dback;
    this.row1 = row1;
    this.spDefTill = spDefTill;
    this.spStatus = spStatus;
    this.spUserGroup = spUserGroup;
    this.swtAllowCardTender = swtAllowCardTender;
    this.swtAllowCashTender = swtAllowCashTender;
    this.swtAllowTender1 = swtAllowTender1;
    this.swtAllowTender2 = swtAllowTender2;
    this.swtAllowTender3 = swtAllowTender3;
    this.swtAllowTender4 = swtAllowTender4;
    this.swtAllowVoucherTender = swtAllowVoucherTender;
    this.swtSupervisor = swtSupervisor;
    this.txtCode = txtCode;
    this.txtDesc = txtDesc;
    this.txtEmail = txtEmail;
    this.txtPhone = txtPhone;
    this.vwDefTill = vwDefTill;
    this.vwStatus = vwStatus;
    this.vwUserGroup = vwUserGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so that inflate returns the layout root rather than parent,
    // which is what bind needs; parent still supplies the layout params.
    View root = inflater.inflate(R.layout.dialog_edit_user, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation places the view in parent while the binding still wraps
      // the layout root.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditUserBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // Lookups run in field order, so when several views are missing the exception names the
      // earliest one, for example button before row1.
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // dback is the root itself, so it needs no lookup. A root that is not a LinearLayout throws
      // a ClassCastException here, but only after button was found.
      LinearLayout dback = (LinearLayout) rootView;

      id = R.id.row1;
      FlowLayout row1 = ViewBindings.findChildViewById(rootView, id);
      if (row1 == null) {
        break missingId;
      }

      id = R.id.spDefTill;
      Spinner spDefTill = ViewBindings.findChildViewById(rootView, id);
      if (spDefTill == null) {
        break missingId;
      }

      id = R.id.spStatus;
      Spinner spStatus = ViewBindings.findChildViewById(rootView, id);
      if (spStatus == null) {
        break missingId;
      }

      id = R.id.spUserGroup;
      Spinner spUserGroup = ViewBindings.findChildViewById(rootView, id);
      if (spUserGroup == null) {
        break missingId;
      }

      id = R.id.swtAllowCardTender;
      Switch swtAllowCardTender = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowCardTender == null) {
        break missingId;
      }

      id = R.id.swtAllowCashTender;
      Switch swtAllowCashTender = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowCashTender == null) {
        break missingId;
      }

      id = R.id.swtAllowTender1;
      Switch swtAllowTender1 = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowTender1 == null) {
        break missingId;
      }

      id = R.id.swtAllowTender2;
      Switch swtAllowTender2 = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowTender2 == null) {
        break missingId;
      }

      id = R.id.swtAllowTender3;
      Switch swtAllowTender3 = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowTender3 == null) {
        break missingId;
      }

      id = R.id.swtAllowTender4;
      Switch swtAllowTender4 = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowTender4 == null) {
        break missingId;
      }

      id = R.id.swtAllowVoucherTender;
      Switch swtAllowVoucherTender = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowVoucherTender == null) {
        break missingId;
      }

      id = R.id.swtSupervisor;
      Switch swtSupervisor = ViewBindings.findChildViewById(rootView, id);
      if (swtSupervisor == null) {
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

      id = R.id.txtEmail;
      NoImeEditText txtEmail = ViewBindings.findChildViewById(rootView, id);
      if (txtEmail == null) {
        break missingId;
      }

      id = R.id.txtPhone;
      NoImeEditText txtPhone = ViewBindings.findChildViewById(rootView, id);
      if (txtPhone == null) {
        break missingId;
      }

      id = R.id.vwDefTill;
      LinearLayout vwDefTill = ViewBindings.findChildViewById(rootView, id);
      if (vwDefTill == null) {
        break missingId;
      }

      id = R.id.vwStatus;
      LinearLayout vwStatus = ViewBindings.findChildViewById(rootView, id);
      if (vwStatus == null) {
        break missingId;
      }

      id = R.id.vwUserGroup;
      LinearLayout vwUserGroup = ViewBindings.findChildViewById(rootView, id);
      if (vwUserGroup == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded; the root goes in both as rootView and as
      // dback.
      return new DialogEditUserBinding((LinearLayout) rootView, button, dback, row1, spDefTill,
          spStatus, spUserGroup, swtAllowCardTender, swtAllowCashTender, swtAllowTender1,
          swtAllowTender2, swtAllowTender3, swtAllowTender4, swtAllowVoucherTender, swtSupervisor,
          txtCode, txtDesc, txtEmail, txtPhone, vwDefTill, vwStatus, vwUserGroup);
    }
    // id still holds the failing view's id, and getResourceName turns it into a readable
    // package:id/name string, so a missing txtEmail yields a name ending in id/txtEmail.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned with a null field, which keeps the @NonNull promise on each public
    // view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
