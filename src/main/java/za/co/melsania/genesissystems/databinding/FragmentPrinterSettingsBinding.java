/*
 * Binds the fragment_printer_settings layout to typed, final fields, so callers can reach its
 * buttons, spinners, text inputs, switch and container views without id lookups. The inflate
 * overloads inflate the layout and pass its root to bind. bind checks each required id in
 * declaration order and stops at the first missing one, throwing with that id's resource name;
 * otherwise it passes every view to the private constructor. getRoot returns the RelativeLayout
 * root. Because each field is fixed at construction, a binding stays tied to the single view tree
 * it was built from.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.apmem.tools.layouts.FlowLayout;

import za.co.melsania.genesissystems.R;

/**
 * Implements ViewBinding; its getRoot contract is met by returning the root captured in bind.
 */
public final class FragmentPrinterSettingsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnOkPrinter;

  @NonNull
  public final Button btnOkPrinterParam;

  @NonNull
  public final Button btnReset;

  /**
   * Despite the edt prefix this is a Spinner, as are edtCPCLPaperSize, edtCPCLPaperType,
   * edtSerialBaudrate, edtSerialPrinters and edtUSBPrinters. Read these through the selection API,
   * not getText.
   */
  @NonNull
  public final Spinner edtBTPrinters;

  @NonNull
  public final Spinner edtCPCLPaperSize;

  @NonNull
  public final Spinner edtCPCLPaperType;

  /**
   * A TextInputEditText, so getText applies. The TextInputLayout named vwPrinterIP is a separate
   * field with its own id and is looked up on its own.
   */
  @NonNull
  public final TextInputEditText edtPrinterIP;

  @NonNull
  public final TextInputEditText edtPrinterPort;

  @NonNull
  public final TextInputEditText edtReceiptLineChar;

  @NonNull
  public final TextInputEditText edtReceiptTotals;

  @NonNull
  public final Spinner edtSerialBaudrate;

  @NonNull
  public final Spinner edtSerialPrinters;

  @NonNull
  public final TextInputEditText edtSlipPrinterDpi;

  @NonNull
  public final TextInputEditText edtSlipPrinterWidth;

  @NonNull
  public final Spinner edtUSBPrinters;

  @NonNull
  public final LinearLayout pageTop;

  /**
   * A FlowLayout from org.apmem.tools.layouts. Each lookup's result is assigned to its declared
   * type, so if the layout puts a view of another class under this id, bind fails with
   * ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final FlowLayout row1;

  @NonNull
  public final Spinner spPrintDensity;

  @NonNull
  public final Spinner spPrintOrientation;

  @NonNull
  public final Spinner spPrinterLanguage;

  @NonNull
  public final Spinner spPrinterMethod;

  @NonNull
  public final Spinner spPrinterTypes;

  /**
   * Typed as android.widget.Switch. Changing the widget class used for this id in the layout also
   * requires changing this field, its constructor parameter and its lookup.
   */
  @NonNull
  public final Switch swtCutReceipt;

  /**
   * Most vw fields are LinearLayout containers, but vwPrinterIP, vwPrinterPort, vwSlipPrinterDpi
   * and vwSlipPrinterWidth are TextInputLayout. Code that handles all vw fields alike, for example
   * toggling visibility, should treat them as View.
   */
  @NonNull
  public final LinearLayout vwBTPrinters;

  @NonNull
  public final LinearLayout vwCPCLPaperSize;

  @NonNull
  public final LinearLayout vwCPCLPaperType;

  @NonNull
  public final TextInputLayout vwPrinterIP;

  @NonNull
  public final LinearLayout vwPrinterPNL;

  @NonNull
  public final TextInputLayout vwPrinterPort;

  @NonNull
  public final LinearLayout vwSerialBaudrate;

  @NonNull
  public final LinearLayout vwSerialPrinters;

  @NonNull
  public final TextInputLayout vwSlipPrinterDpi;

  @NonNull
  public final TextInputLayout vwSlipPrinterWidth;

  @NonNull
  public final LinearLayout vwUSBPrinters;

  /**
   * Private, so the only route in is bind after all 34 child views were found. The arguments are
   * positional, and eleven of them are Spinners and six are TextInputEditText, so moving one
   * argument in the call from bind still compiles but silently wires the wrong view to a field.
   */
  private FragmentPrinterSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnOkPrinter, @NonNull Button btnOkPrinterParam, @NonNull Button btnReset,
      @NonNull Spinner edtBTPrinters, @NonNull Spinner edtCPCLPaperSize,
      @NonNull Spinner edtCPCLPaperType, @NonNull TextInputEditText edtPrinterIP,
      @NonNull TextInputEditText edtPrinterPort, @NonNull TextInputEditText edtReceiptLineChar,
      @NonNull TextInputEditText edtReceiptTotals, @NonNull Spinner edtSerialBaudrate,
      @NonNull Spinner edtSerialPrinters, @NonNull TextInputEditText edtSlipPrinterDpi,
      @NonNull TextInputEditText edtSlipPrinterWidth, @NonNull Spinner edtUSBPrinters,
      @NonNull LinearLayout pageTop, @NonNull FlowLayout row1, @NonNull Spinner spPrintDensity,
      @NonNull Spinner spPrintOrientation, @NonNull Spinner spPrinterLanguage,
      @NonNull Spinner spPrinterMethod, @NonNull Spinner spPrinterTypes,
      @NonNull Switch swtCutReceipt, @NonNull LinearLayout vwBTPrinters,
      @NonNull LinearLayout vwCPCLPaperSize, @NonNull LinearLayout vwCPCLPaperType,
      @NonNull TextInputLayout vwPrinterIP, @NonNull LinearLayout vwPrinterPNL,
      @NonNull TextInputLayout vwPrinterPort, @NonNull LinearLayout vwSerialBaudrate,
      @NonNull LinearLayout vwSerialPrinters, @NonNull TextInputLayout vwSlipPrinterDpi,
      @NonNull TextInputLayout vwSlipPrinterWidth, @NonNull LinearLayout vwUSBPrinters) {
    // Plain assignments in parameter order. Adding a view means adding a field, a parameter, an
    // assignment here, a lookup in bind and an argument in bind's constructor call, all kept in
    // step.
    this.rootView = rootView;
    this.btnOkPrinter = btnOkPrinter;
    this.btnOkPrinterParam = btnOkPrinterParam;
    this.btnReset = btnReset;
    this.edtBTPrinters = edtBTPrinters;
    this.edtCPCLPaperSize = edtCPCLPaperSize;
    this.edtCPCLPaperType = edtCPCLPaperType;
    this.edtPrinterIP = edtPrinterIP;
    this.edtPrinterPort = edtPrinterPort;
    this.edtReceiptLineChar = edtReceiptLineChar;
    this.edtReceiptTotals = edtReceiptTotals;
    this.edtSerialBaudrate = edtSerialBaudrate;
    this.edtSerialPrinters = edtSerialPrinters;
    this.edtSlipPrinterDpi = edtSlipPrinterDpi;
    this.edtSlipPrinterWidth = edtSlipPrinterWidth;
    this.edtUSBPrinters = edtUSBPrinters;
    this.pageTop = pageTop;
    this.row1 = row1;
    this.spPrintDensity = spPrintDensity;
    this.spPrintOrientation = spPrintOrientation;
    this.spPrinterLanguage = spPrinterLanguage;
    this.spPrinterMethod = spPrinterMethod;
    this.spPrinterTypes = spPrinterTypes;
    this.swtCutReceipt = swtCutReceipt;
    this.vwBTPrinters = vwBTPrinters;
    this.vwCPCLPaperSize = vwCPCLPaperSize;
    this.vwCPCLPaperType = vwCPCLPaperType;
    this.vwPrinterIP = vwPrinterIP;
    this.vwPrinterPNL = vwPrinterPNL;
    this.vwPrinterPort = vwPrinterPort;
    this.vwSerialBaudrate = vwSerialBaudrate;
    this.vwSerialPrinters = vwSerialPrinters;
    this.vwSlipPrinterDpi = vwSlipPrinterDpi;
    this.vwSlipPrinterWidth = vwSlipPrinterWidth;
    this.vwUSBPrinters = vwUSBPrinters;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the RelativeLayout root as typed here, narrower than the View that ViewBinding
    // declares.
    return rootView;
  }

  @NonNull
  public static FragmentPrinterSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPrinterSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root instead of parent, which bind
    // needs. A non-null parent still supplies layout params for the root.
    View root = inflater.inflate(R.layout.fragment_printer_settings, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, because addView is called on
      // it without a check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPrinterSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // Lookups follow declaration order, so with several ids absent the message names the
      // earliest; a layout lacking both btnReset and vwUSBPrinters reports btnReset.
      id = R.id.btnOkPrinter;
      Button btnOkPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnOkPrinter == null) {
        break missingId;
      }

      id = R.id.btnOkPrinterParam;
      Button btnOkPrinterParam = ViewBindings.findChildViewById(rootView, id);
      if (btnOkPrinterParam == null) {
        break missingId;
      }

      id = R.id.btnReset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.edtBTPrinters;
      Spinner edtBTPrinters = ViewBindings.findChildViewById(rootView, id);
      if (edtBTPrinters == null) {
        break missingId;
      }

      id = R.id.edtCPCLPaperSize;
      Spinner edtCPCLPaperSize = ViewBindings.findChildViewById(rootView, id);
      if (edtCPCLPaperSize == null) {
        break missingId;
      }

      id = R.id.edtCPCLPaperType;
      Spinner edtCPCLPaperType = ViewBindings.findChildViewById(rootView, id);
      if (edtCPCLPaperType == null) {
        break missingId;
      }

      id = R.id.edtPrinterIP;
      TextInputEditText edtPrinterIP = ViewBindings.findChildViewById(rootView, id);
      if (edtPrinterIP == null) {
        break missingId;
      }

      id = R.id.edtPrinterPort;
      TextInputEditText edtPrinterPort = ViewBindings.findChildViewById(rootView, id);
      if (edtPrinterPort == null) {
        break missingId;
      }

      id = R.id.edtReceiptLineChar;
      TextInputEditText edtReceiptLineChar = ViewBindings.findChildViewById(rootView, id);
      if (edtReceiptLineChar == null) {
        break missingId;
      }

      id = R.id.edtReceiptTotals;
      TextInputEditText edtReceiptTotals = ViewBindings.findChildViewById(rootView, id);
      if (edtReceiptTotals == null) {
        break missingId;
      }

      // A Spinner despite the edt prefix, like the other edt Spinners checked in this block.
      id = R.id.edtSerialBaudrate;
      Spinner edtSerialBaudrate = ViewBindings.findChildViewById(rootView, id);
      if (edtSerialBaudrate == null) {
        break missingId;
      }

      id = R.id.edtSerialPrinters;
      Spinner edtSerialPrinters = ViewBindings.findChildViewById(rootView, id);
      if (edtSerialPrinters == null) {
        break missingId;
      }

      id = R.id.edtSlipPrinterDpi;
      TextInputEditText edtSlipPrinterDpi = ViewBindings.findChildViewById(rootView, id);
      if (edtSlipPrinterDpi == null) {
        break missingId;
      }

      id = R.id.edtSlipPrinterWidth;
      TextInputEditText edtSlipPrinterWidth = ViewBindings.findChildViewById(rootView, id);
      if (edtSlipPrinterWidth == null) {
        break missingId;
      }

      id = R.id.edtUSBPrinters;
      Spinner edtUSBPrinters = ViewBindings.findChildViewById(rootView, id);
      if (edtUSBPrinters == null) {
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

      id = R.id.spPrintDensity;
      Spinner spPrintDensity = ViewBindings.findChildViewById(rootView, id);
      if (spPrintDensity == null) {
        break missingId;
      }

      id = R.id.spPrintOrientation;
      Spinner spPrintOrientation = ViewBindings.findChildViewById(rootView, id);
      if (spPrintOrientation == null) {
        break missingId;
      }

      id = R.id.spPrinterLanguage;
      Spinner spPrinterLanguage = ViewBindings.findChildViewById(rootView, id);
      if (spPrinterLanguage == null) {
        break missingId;
      }

      id = R.id.spPrinterMethod;
      Spinner spPrinterMethod = ViewBindings.findChildViewById(rootView, id);
      if (spPrinterMethod == null) {
        break missingId;
      }

      id = R.id.spPrinterTypes;
      Spinner spPrinterTypes = ViewBindings.findChildViewById(rootView, id);
      if (spPrinterTypes == null) {
        break missingId;
      }

      // A missing switch ends the block here, and the error message names swtCutReceipt.
      id = R.id.swtCutReceipt;
      Switch swtCutReceipt = ViewBindings.findChildViewById(rootView, id);
      if (swtCutReceipt == null) {
        break missingId;
      }

      id = R.id.vwBTPrinters;
      LinearLayout vwBTPrinters = ViewBindings.findChildViewById(rootView, id);
      if (vwBTPrinters == null) {
        break missingId;
      }

      id = R.id.vwCPCLPaperSize;
      LinearLayout vwCPCLPaperSize = ViewBindings.findChildViewById(rootView, id);
      if (vwCPCLPaperSize == null) {
        break missingId;
      }

      id = R.id.vwCPCLPaperType;
      LinearLayout vwCPCLPaperType = ViewBindings.findChildViewById(rootView, id);
      if (vwCPCLPaperType == null) {
        break missingId;
      }

      id = R.id.vwPrinterIP;
      TextInputLayout vwPrinterIP = ViewBindings.findChildViewById(rootView, id);
      if (vwPrinterIP == null) {
        break missingId;
      }

      id = R.id.vwPrinterPNL;
      LinearLayout vwPrinterPNL = ViewBindings.findChildViewById(rootView, id);
      if (vwPrinterPNL == null) {
        break missingId;
      }

      id = R.id.vwPrinterPort;
      TextInputLayout vwPrinterPort = ViewBindings.findChildViewById(rootView, id);
      if (vwPrinterPort == null) {
        break missingId;
      }

      id = R.id.vwSerialBaudrate;
      LinearLayout vwSerialBaudrate = ViewBindings.findChildViewById(rootView, id);
      if (vwSerialBaudrate == null) {
        break missingId;
      }

      id = R.id.vwSerialPrinters;
      LinearLayout vwSerialPrinters = ViewBindings.findChildViewById(rootView, id);
      if (vwSerialPrinters == null) {
        break missingId;
      }

      id = R.id.vwSlipPrinterDpi;
      TextInputLayout vwSlipPrinterDpi = ViewBindings.findChildViewById(rootView, id);
      if (vwSlipPrinterDpi == null) {
        break missingId;
      }

      id = R.id.vwSlipPrinterWidth;
      TextInputLayout vwSlipPrinterWidth = ViewBindings.findChildViewById(rootView, id);
      if (vwSlipPrinterWidth == null) {
        break missingId;
      }

      id = R.id.vwUSBPrinters;
      LinearLayout vwUSBPrinters = ViewBindings.findChildViewById(rootView, id);
      if (vwUSBPrinters == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view given to bind is not a RelativeLayout, even
      // after every child was found. Argument order must match the constructor's parameter list
      // exactly.
      return new FragmentPrinterSettingsBinding((RelativeLayout) rootView, btnOkPrinter,
          btnOkPrinterParam, btnReset, edtBTPrinters, edtCPCLPaperSize, edtCPCLPaperType,
          edtPrinterIP, edtPrinterPort, edtReceiptLineChar, edtReceiptTotals, edtSerialBaudrate,
          edtSerialPrinters, edtSlipPrinterDpi, edtSlipPrinterWidth, edtUSBPrinters, pageTop, row1,
          spPrintDensity, spPrintOrientation, spPrinterLanguage, spPrinterMethod, spPrinterTypes,
          swtCutReceipt, vwBTPrinters, vwCPCLPaperSize, vwCPCLPaperType, vwPrinterIP, vwPrinterPNL,
          vwPrinterPort, vwSerialBaudrate, vwSerialPrinters, vwSlipPrinterDpi, vwSlipPrinterWidth,
          vwUSBPrinters);
    }
    // Reached only through a break, with id holding the first lookup that returned null.
    // getResourceName turns that int into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so any caller catching that type also catches a layout
    // missing one of the required views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
