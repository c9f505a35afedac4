/*
 * Gives typed access to the views of the activity_weigh_product layout: buttons, text views, a
 * scroll view and floating action buttons from two libraries. The inflate overloads inflate that
 * layout and pass the root to bind. bind finds all seventeen child views in declaration order and
 * fails on the first one absent; the private constructor then just stores them. No field here
 * aliases the root, so every public field comes from an id lookup.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import za.co.melsania.genesissystems.R;

public final class ActivityWeighProductBinding implements ViewBinding {
  /**
   * Kept only for getRoot; bind casts the view it is given into this field instead of looking it
   * up.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnDone;

  /**
   * The Material FloatingActionButton from the import, a different class from the three
   * com.github.clans.fab buttons below that share its simple name.
   */
  @NonNull
  public final FloatingActionButton btnScaleRead;

  @NonNull
  public final LinearLayout pageDone;

  /**
   * A ScrollView here rather than a LinearLayout; the cast in bind follows this declared type.
   */
  @NonNull
  public final ScrollView pageSearch;

  @NonNull
  public final LinearLayout pageTop;

  /**
   * Written with its full package name because the import already binds the simple name
   * FloatingActionButton to the Material class; the same holds for the next two fields.
   */
  @NonNull
  public final com.github.clans.fab.FloatingActionButton subResetTare;

  @NonNull
  public final com.github.clans.fab.FloatingActionButton subScaleDevice;

  @NonNull
  public final com.github.clans.fab.FloatingActionButton subSetupTare;

  @NonNull
  public final TextView txtDisplay;

  @NonNull
  public final TextView txtHeader;

  @NonNull
  public final TextView txtNet;

  @NonNull
  public final TextView txtStatus;

  @NonNull
  public final TextView txtTare;

  @NonNull
  public final TextView txtWeight;

  /**
   * From the com.github.clans.fab library, the same one as subResetTare, subScaleDevice and
   * subSetupTare.
   */
  @NonNull
  public final FloatingActionMenu vwActions;

  @NonNull
  public final LinearLayout vwDisplay;

  /**
   * Takes eighteen arguments whose order must match the call at the end of bind. Several share a
   * type (six TextViews, three LinearLayouts, three clans buttons, two Buttons), so swapping two
   * of them would still compile but wire fields to the wrong views.
   */
  private ActivityWeighProductBinding(@NonNull RelativeLayout rootView, @NonNull Button btnBack,
      @NonNull Button btnDone, @NonNull FloatingActionButton btnScaleRead,
      @NonNull LinearLayout pageDone, @NonNull ScrollView pageSearch, @NonNull LinearLayout pageTop,
      @NonNull com.github.clans.fab.FloatingActionButton subResetTare,
      @NonNull com.github.clans.fab.FloatingActionButton subScaleDevice,
      @NonNull com.github.clans.fab.FloatingActionButton subSetupTare,
      @NonNull TextView txtDisplay, @NonNull TextView txtHeader, @NonNull TextView txtNet,
      @NonNull TextView txtStatus, @NonNull TextView txtTare, @NonNull TextView txtWeight,
      @NonNull FloatingActionMenu vwActions, @NonNull LinearLayout vwDisplay) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDone = btnDone;
    this.btnScaleRead = btnScaleRead;
    this.pageDone = pageDone;
    this.pageSearch = pageSearch;
    this.pageTop = pageTop;
    this.subResetTare = subResetTare;
    this.subScaleDevice = subScaleDevice;
    this.subSetupTare = subSetupTare;
    this.txtDisplay = txtDisplay;
    this.txtHeader = txtHeader;
    this.txtNet = txtNet;
    this.txtStatus = txtStatus;
    this.txtTare = txtTare;
    this.txtWeight = txtWeight;
    this.vwActions = vwActions;
    this.vwDisplay = vwDisplay;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWeighProductBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWeighProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here as well; the parent, when given, only provides layout params
    // until addView attaches the root, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_weigh_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a RelativeLayout. Since the cast happens only in the constructor call, a
   * wrong root type throws ClassCastException after every lookup has already succeeded.
   */
  @NonNull
  public static ActivityWeighProductBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // A full pass returns from inside this block, so control reaches the throw below only through
    // a break.
    missingId: {
      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDone;
      Button btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnScaleRead;
      FloatingActionButton btnScaleRead = ViewBindings.findChildViewById(rootView, id);
      if (btnScaleRead == null) {
        break missingId;
      }

      id = R.id.pageDone;
      LinearLayout pageDone = ViewBindings.findChildViewById(rootView, id);
      if (pageDone == null) {
        break missingId;
      }

      id = R.id.pageSearch;
      ScrollView pageSearch = ViewBindings.findChildViewById(rootView, id);
      if (pageSearch == null) {
        break missingId;
      }

      id = R.id.pageTop;
      LinearLayout pageTop = ViewBindings.findChildViewById(rootView, id);
      if (pageTop == null) {
        break missingId;
      }

      id = R.id.subResetTare;
      // The declared type selects the clans-library class; a Material button under this id would
      // fail the implicit cast.
      com.github.clans.fab.FloatingActionButton subResetTare = ViewBindings.findChildViewById(rootView, id);
      if (subResetTare == null) {
        break missingId;
      }

      id = R.id.subScaleDevice;
      com.github.clans.fab.FloatingActionButton subScaleDevice = ViewBindings.findChildViewById(rootView, id);
      if (subScaleDevice == null) {
        break missingId;
      }

      id = R.id.subSetupTare;
      com.github.clans.fab.FloatingActionButton subSetupTare = ViewBindings.findChildViewById(rootView, id);
      if (subSetupTare == null) {
        break missingId;
      }

      id = R.id.txtDisplay;
      TextView txtDisplay = ViewBindings.findChildViewById(rootView, id);
      if (txtDisplay == null) {
        break missingId;
      }

      id = R.id.txtHeader;
      TextView txtHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtHeader == null) {
        break missingId;
      }

      id = R.id.txtNet;
      TextView txtNet = ViewBindings.findChildViewById(rootView, id);
      if (txtNet == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      id = R.id.txtTare;
      TextView txtTare = ViewBindings.findChildViewById(rootView, id);
      if (txtTare == null) {
        break missingId;
      }

      id = R.id.txtWeight;
      TextView txtWeight = ViewBindings.findChildViewById(rootView, id);
      if (txtWeight == null) {
        break missingId;
      }

      id = R.id.vwActions;
      FloatingActionMenu vwActions = ViewBindings.findChildViewById(rootView, id);
      if (vwActions == null) {
        break missingId;
      }

      id = R.id.vwDisplay;
      LinearLayout vwDisplay = ViewBindings.findChildViewById(rootView, id);
      if (vwDisplay == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned non-null, so every field of the new
      // binding is set.
      return new ActivityWeighProductBinding((RelativeLayout) rootView, btnBack, btnDone,
          btnScaleRead, pageDone, pageSearch, pageTop, subResetTare, subScaleDevice, subSetupTare,
          txtDisplay, txtHeader, txtNet, txtStatus, txtTare, txtWeight, vwActions, vwDisplay);
    }
    // id still holds the value assigned just before the failed lookup, so the message names
    // exactly that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
