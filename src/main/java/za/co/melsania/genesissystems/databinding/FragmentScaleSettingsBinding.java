/*
 * Binds the views of one inflated layout to typed final fields, so callers can reach each widget
 * directly instead of looking it up by ID. Control runs from inflate to bind to the private
 * constructor. inflate builds the view tree from the layout resource. bind finds every required
 * child by ID and stops at the first one that is absent. The constructor only stores what bind
 * found. Instances come only from these static methods and their fields never change, so each
 * binding stays tied to the single view tree it was made from.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import org.apmem.tools.layouts.FlowLayout;

import za.co.melsania.genesissystems.R;

public final class FragmentScaleSettingsBinding implements ViewBinding {
  /**
   * Holds the view passed to bind and is returned by getRoot. bind casts it to RelativeLayout, so
   * every instance has a RelativeLayout root.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnOkScaleParam;

  @NonNull
  public final Button btnOkScaleSet;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final TextInputEditText edtScaleTare;

  @NonNull
  public final Spinner edtSerialBaudrate;

  @NonNull
  public final Spinner edtSerialScales;

  @NonNull
  public final Spinner edtUSBScales;

  @NonNull
  public final LinearLayout pageTop;

  @NonNull
  public final FlowLayout row1;

  @NonNull
  public final Spinner spScaleTypes;

  @NonNull
  public final Spinner spScaleWeight;

  @NonNull
  public final LinearLayout vwSerialBaudrate;

  @NonNull
  public final LinearLayout vwSerialScales;

  @NonNull
  public final LinearLayout vwUSBScales;

  private FragmentScaleSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnOkScaleParam, @NonNull Button btnOkScaleSet, @NonNull Button btnReset,
      @NonNull TextInputEditText edtScaleTare, @NonNull Spinner edtSerialBaudrate,
      @NonNull Spinner edtSerialScales, @NonNull Spinner edtUSBScales,
      @NonNull LinearLayout pageTop, @NonNull FlowLayout row1, @NonNull Spinner spScaleTypes,
      @NonNull Spinner spScaleWeight, @NonNull LinearLayout vwSerialBaudrate,
      @NonNull LinearLayout vwSerialScales, @NonNull LinearLayout vwUSBScales) {
    // Only assigns the values. bind is the sole caller and checks each one for null first, so no
    // null reaches these fields from this class.
    this.rootView = rootView;
    this.btnOkScaleParam = btnOkScaleParam;
    this.btnOkScaleSet = btnOkScaleSet;
    this.btnReset = btnReset;
    this.edtScaleTare = edtScaleTare;
    this.edtSerialBaudrate = edtSerialBaudrate;
    this.edtSerialScales = edtSerialScales;
    this.edtUSBScales = edtUSBScales;
    this.pageTop = pageTop;
    this.row1 = row1;
    this.spScaleTypes = spScaleTypes;
    this.spScaleWeight = spScaleWeight;
    this.vwSerialBaudrate = vwSerialBaudrate;
    this.vwSerialScales = vwSerialScales;
    this.vwUSBScales = vwUSBScales;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same object on every call: the root that bind received, not a copy or a lookup.
    return rootView;
  }

  @NonNull
  public static FragmentScaleSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build the root's layout parameters, and
    // nothing is attached. The caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScaleSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent is used only to build layout parameters
    // and the returned view is the layout's own root. Attaching is done by hand below. When
    // attachToParent is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_scale_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a required view is missing the exception is thrown when
    // the root may already be inside parent.
    return bind(root);
  }

  @NonNull
  public static FragmentScaleSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing breaks out and its ID is reported.
    int id;
    missingId: {
      // id is set before each lookup so that after a break it still holds the ID that failed. For
      // example, if btnOkScaleSet is absent, id equals R.id.btnOkScaleSet when control leaves the
      // block and the later twelve lookups never run.
      id = R.id.btnOkScaleParam;
      // findChildViewById searches below rootView and returns null when no descendant has the ID.
      // The result is assigned straight to the declared widget type, so a view with the right ID
      // but a different class fails with ClassCastException instead of the missing-view message.
      Button btnOkScaleParam = ViewBindings.findChildViewById(rootView, id);
      if (btnOkScaleParam == null) {
        break missingId;
      }

      id = R.id.btnOkScaleSet;
      Button btnOkScaleSet = ViewBindings.findChildViewById(rootView, id);
      if (btnOkScaleSet == null) {
        break missingId;
      }

      id = R.id.btnReset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.edtScaleTare;
      TextInputEditText edtScaleTare = ViewBindings.findChildViewById(rootView, id);
      if (edtScaleTare == null) {
        break missingId;
      }

      id = R.id.edtSerialBaudrate;
      Spinner edtSerialBaudrate = ViewBindings.findChildViewById(rootView, id);
      if (edtSerialBaudrate == null) {
        break missingId;
      }

      id = R.id.edtSerialScales;
      Spinner edtSerialScales = ViewBindings.findChildViewById(rootView, id);
      if (edtSerialScales == null) {
        break missingId;
      }

      id = R.id.edtUSBScales;
      Spinner edtUSBScales = ViewBindings.findChildViewById(rootView, id);
      if (edtUSBScales == null) {
        break missingId;
      }

      id = R.id.pageTop;
      LinearLayout pageTop = ViewBindings.findChildViewById(rootView, id);
      if (pageTop == null) {
        break missingId;
      }

      id = R.id.row1;
      FlowLayout row1 = ViewBindings.findChildViewById(rootView, id);
      if (row1 == null) {
        break missingId;
      }

      id = R.id.spScaleTypes;
      Spinner spScaleTypes = ViewBindings.findChildViewById(rootView, id);
      if (spScaleTypes == null) {
        break missingId;
      }

      id = R.id.spScaleWeight;
      Spinner spScaleWeight = ViewBindings.findChildViewById(rootView, id);
      if (spScaleWeight == null) {
        break missingId;
      }

      id = R.id.vwSerialBaudrate;
      LinearLayout vwSerialBaudrate = ViewBindings.findChildViewById(rootView, id);
      if (vwSerialBaudrate == null) {
        break missingId;
      }

      id = R.id.vwSerialScales;
      LinearLayout vwSerialScales = ViewBindings.findChildViewById(rootView, id);
      if (vwSerialScales == null) {
        break missingId;
      }

      id = R.id.vwUSBScales;
      LinearLayout vwUSBScales = ViewBindings.findChildViewById(rootView, id);
      if (vwUSBScales == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups found a view. The cast to RelativeLayout can still
      // throw ClassCastException if the root has another type.
      return new FragmentScaleSettingsBinding((RelativeLayout) rootView, btnOkScaleParam,
          btnOkScaleSet, btnReset, edtScaleTare, edtSerialBaudrate, edtSerialScales, edtUSBScales,
          pageTop, row1, spScaleTypes, spScaleWeight, vwSerialBaudrate, vwSerialScales, vwUSBScales);
    }
    // Only the first missing view is named, because later lookups never run. An example message is
    // "Missing required view with ID: za.co.melsania.genesissystems:id/btnReset".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a partly filled binding. The exception type is
    // NullPointerException even though no null was dereferenced.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
