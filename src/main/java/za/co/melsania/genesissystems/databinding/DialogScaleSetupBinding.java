/*
 * Binds the dialog_scale_setup layout to typed fields: four spinners, three LinearLayout
 * containers named after three of them, a message TextView, a button and the root. inflate
 * produces the layout and delegates to bind. bind searches the root's children for each id in turn
 * and builds the binding once all nine are found. The root LinearLayout is exposed as dback and
 * also returned by getRoot. The first id that cannot be found is named in a NullPointerException,
 * and nothing is returned.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.melsania.genesissystems.R;

public final class DialogScaleSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final LinearLayout dback;

  /**
   * Typed Spinner, like the two fields below it. bind throws a ClassCastException if the layout
   * puts another widget type under this id.
   */
  @NonNull
  public final Spinner edtSerialBaudrate;

  @NonNull
  public final Spinner edtSerialScales;

  @NonNull
  public final Spinner edtUSBScales;

  @NonNull
  public final TextView message;

  @NonNull
  public final Spinner spScaleTypes;

  /**
   * Required separately from the spinners they are named after; bind fails if any of the three
   * containers is absent from the layout.
   */
  @NonNull
  public final LinearLayout vwSerialBaudrate;

  @NonNull
  public final LinearLayout vwSerialScales;

  @NonNull
  public final LinearLayout vwUSBScales;

  /**
   * Private, so instances come only from bind, after all nine children were found; the arguments
   * are stored as given.
   */
  private DialogScaleSetupBinding(@NonNull LinearLayout rootView, @NonNull Button button,
      @NonNull LinearLayout dback, @NonNull Spinner edtSerialBaudrate,
      @NonNull Spinner edtSerialScales, @NonNull Spinner edtUSBScales, @NonNull TextView message,
      @NonNull Spinner spScaleTypes, @NonNull LinearLayout vwSerialBaudrate,
      @NonNull LinearLayout vwSerialScales, @NonNull LinearLayout vwUSBScales) {
    this.rootView = rootView;
    this.button = button;
    this.dback = dback;
    this.edtSerialBaudrate = edtSerialBaudrate;
    this.edtSerialScales = edtSerialScales;
    this.edtUSBScales = edtUSBScales;
    this.message = message;
    this.spScaleTypes = spScaleTypes;
    this.vwSerialBaudrate = vwSerialBaudrate;
    this.vwSerialScales = vwSerialScales;
    this.vwUSBScales = vwUSBScales;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogScaleSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogScaleSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false as attachToRoot makes inflate return the layout root rather than parent, so bind
    // receives the view it casts to LinearLayout.
    View root = inflater.inflate(R.layout.dialog_scale_setup, parent, false);
    if (attachToParent) {
      // Only runs when attachToParent is true; the root joins parent only after inflation, so the
      // binding still wraps the layout root.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogScaleSetupBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      // Lookups follow field order, so with both button and message missing, the exception names
      // button.
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // dback is the root, so it needs no lookup. The cast comes after the button check, so a
      // missing button is reported before a wrong root type.
      LinearLayout dback = (LinearLayout) rootView;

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

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.spScaleTypes;
      Spinner spScaleTypes = ViewBindings.findChildViewById(rootView, id);
      if (spScaleTypes == null) {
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

      // Reached only when all nine lookups succeeded; the root is passed both as rootView and as
      // dback.
      return new DialogScaleSetupBinding((LinearLayout) rootView, button, dback, edtSerialBaudrate,
          edtSerialScales, edtUSBScales, message, spScaleTypes, vwSerialBaudrate, vwSerialScales,
          vwUSBScales);
    }
    // id still holds the failing lookup's id. For example, with vwUSBScales absent, the message
    // ends with the resource name of R.id.vwUSBScales.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
