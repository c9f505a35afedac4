/*
 * Gives typed access to the views of the settings screen. inflate() builds the layout and then
 * calls bind(). bind() looks up each required view by id in a fixed order and creates the binding
 * only once all of them are found. All fields are final and are set once in the private
 * constructor, so a binding never changes after bind returns. Any missing view, or a root that is
 * not a RelativeLayout, makes bind throw instead of returning a partial binding.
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

import org.apmem.tools.layouts.FlowLayout;

import za.co.melsania.genesissystems.R;

/**
 * Implements ViewBinding, so getRoot is the one method callers can rely on across bindings; every
 * other member is a public final view field. Instances can only be made through bind, either
 * called directly or reached through either inflate overload.
 */
public final class FragmentUISettingsBinding implements ViewBinding {
  /**
   * The same view passed to bind, cast to RelativeLayout; if the layout's root is any other type
   * the cast in bind throws ClassCastException before the constructor runs.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The first two buttons are looked up by ids with an underscore (btnOk_Behavior, btnOk_Device)
   * while their field names drop it, so searching the layout for the field name will not find
   * them; btnOkParam and btnReset match their ids exactly.
   */
  @NonNull
  public final Button btnOkBehavior;

  @NonNull
  public final Button btnOkDevice;

  @NonNull
  public final Button btnOkParam;

  @NonNull
  public final Button btnReset;

  /**
   * The three text fields are handed over exactly as inflated; this class reads and parses
   * nothing, so whatever the fields hold stays as text until some caller converts it.
   */
  @NonNull
  public final TextInputEditText edtDynamicMaxItems;

  @NonNull
  public final TextInputEditText edtLCDheight;

  @NonNull
  public final TextInputEditText edtLCDwidth;

  /**
   * pageTop and row1 are layout containers, not inputs, yet bind still requires both, so deleting
   * or renaming either id in the layout makes every bind fail. row1 is a FlowLayout from the
   * org.apmem library, so the layout must use that class for this id.
   */
  @NonNull
  public final LinearLayout pageTop;

  @NonNull
  public final FlowLayout row1;

  /**
   * The spinners come back without any adapter or selection set here; filling them is left
   * entirely to whoever holds the binding.
   */
  @NonNull
  public final Spinner spEOD;

  @NonNull
  public final Spinner spTerminalQuickSaleMenu;

  @NonNull
  public final Spinner spTerminalWindowStockMenu;

  /**
   * The switch fields are declared in alphabetical order by name, and the constructor parameters
   * and the lookups in bind follow that same order. They are the framework android.widget.Switch,
   * so the layout must declare that class and not a Material or AppCompat switch.
   */
  @NonNull
  public final Switch swtAllowAccountReturns;

  @NonNull
  public final Switch swtAllowAccountSale;

  @NonNull
  public final Switch swtAllowAllocatedReturns;

  @NonNull
  public final Switch swtAllowCashSale;

  @NonNull
  public final Switch swtAllowCreditNote;

  @NonNull
  public final Switch swtAllowDebtorPayment;

  @NonNull
  public final Switch swtAllowDynamicBestSellerMenu;

  @NonNull
  public final Switch swtAllowDynamicNewStockMenu;

  @NonNull
  public final Switch swtAllowDynamicPromotionMenu;

  @NonNull
  public final Switch swtAllowExpenses;

  @NonNull
  public final Switch swtAllowGRV;

  @NonNull
  public final Switch swtAllowOrder;

  @NonNull
  public final Switch swtAllowPickups;

  @NonNull
  public final Switch swtAllowPurchasing;

  @NonNull
  public final Switch swtAllowQuickSale;

  @NonNull
  public final Switch swtAllowStockAdj;

  @NonNull
  public final Switch swtAllowStockTake;

  @NonNull
  public final Switch swtAllowVAS;

  @NonNull
  public final Switch swtBackToMenuTrans;

  @NonNull
  public final Switch swtEnableSecondaryScreen;

  @NonNull
  public final Switch swtEnrollProductOnTransactionIfNotExist;

  @NonNull
  public final Switch swtForceLineInput;

  @NonNull
  public final Switch swtForceLineScanItem;

  @NonNull
  public final Switch swtKeepScreenOn;

  @NonNull
  public final Switch swtKeyboard;

  @NonNull
  public final Switch swtPlaySoundOnError;

  @NonNull
  public final Switch swtPlaySoundOnKeyPress;

  @NonNull
  public final Switch swtPlaySoundOnSuccess;

  @NonNull
  public final Switch swtPromptToPrintSlip;

  @NonNull
  public final Switch swtRequestLoyaltyNumberBeforeTransaction;

  @NonNull
  public final Switch swtShowGridImages;

  @NonNull
  public final Switch swtShowOnlyItemsWithPricesOnBrowser;

  @NonNull
  public final Switch swtShowParentItems;

  @NonNull
  public final Switch swtUseGIFAnimationOnStatusProgress;

  @NonNull
  public final Switch swtUseStoreImage;

  @NonNull
  public final Switch swtVibrateOnKeyPress;

  /**
   * Private and unchecked: it trusts bind to pass only non-null views, and it stores each argument
   * in the field of the same name. Because dozens of parameters share the type Switch, swapping
   * two arguments at the call in bind would still compile and quietly wire one switch's field to
   * another switch. Any field added or removed has to change here, in the field list and in bind
   * together.
   */
  private FragmentUISettingsBinding(@NonNull RelativeLayout rootView, @NonNull Button btnOkBehavior,
      @NonNull Button btnOkDevice, @NonNull Button btnOkParam, @NonNull Button btnReset,
      @NonNull TextInputEditText edtDynamicMaxItems, @NonNull TextInputEditText edtLCDheight,
      @NonNull TextInputEditText edtLCDwidth, @NonNull LinearLayout pageTop,
      @NonNull FlowLayout row1, @NonNull Spinner spEOD, @NonNull Spinner spTerminalQuickSaleMenu,
      @NonNull Spinner spTerminalWindowStockMenu, @NonNull Switch swtAllowAccountReturns,
      @NonNull Switch swtAllowAccountSale, @NonNull Switch swtAllowAllocatedReturns,
      @NonNull Switch swtAllowCashSale, @NonNull Switch swtAllowCreditNote,
      @NonNull Switch swtAllowDebtorPayment, @NonNull Switch swtAllowDynamicBestSellerMenu,
      @NonNull Switch swtAllowDynamicNewStockMenu, @NonNull Switch swtAllowDynamicPromotionMenu,
      @NonNull Switch swtAllowExpenses, @NonNull Switch swtAllowGRV, @NonNull Switch swtAllowOrder,
      @NonNull Switch swtAllowPickups, @NonNull Switch swtAllowPurchasing,
      @NonNull Switch swtAllowQuickSale, @NonNull Switch swtAllowStockAdj,
      @NonNull Switch swtAllowStockTake, @NonNull Switch swtAllowVAS,
      @NonNull Switch swtBackToMenuTrans, @NonNull Switch swtEnableSecondaryScreen,
      @NonNull Switch swtEnrollProductOnTransactionIfNotExist, @NonNull Switch swtForceLineInput,
      @NonNull Switch swtForceLineScanItem, @NonNull Switch swtKeepScreenOn,
      @NonNull Switch swtKeyboard, @NonNull Switch swtPlaySoundOnError,
      @NonNull Switch swtPlaySoundOnKeyPress, @NonNull Switch swtPlaySoundOnSuccess,
      @NonNull Switch swtPromptToPrintSlip,
      @NonNull Switch swtRequestLoyaltyNumberBeforeTransaction,
      @NonNull Switch swtShowGridImages, @NonNull Switch swtShowOnlyItemsWithPricesOnBrowser,
      @NonNull Switch swtShowParentItems, @NonNull Switch swtUseGIFAnimationOnStatusProgress,
      @NonNull Switch swtUseStoreImage, @NonNull Switch swtVibrateOnKeyPress) {
    // Each final field is assigned exactly once here; nothing later can rebind a field to a
    // different view.
    this.rootView = rootView;
    this.btnOkBehavior = btnOkBehavior;
    this.btnOkDevice = btnOkDevice;
    this.btnOkParam = btnOkParam;
    this.btnReset = btnReset;
    this.edtDynamicMaxItems = edtDynamicMaxItems;
    this.edtLCDheight = edtLCDheight;
    this.edtLCDwidth = edtLCDwidth;
    this.pageTop = pageTop;
    this.row1 = row1;
    this.spEOD = spEOD;
    this.spTerminalQuickSaleMenu = spTerminalQuickSaleMenu;
    this.spTerminalWindowStockMenu = spTerminalWindowStockMenu;
    this.swtAllowAccountReturns = swtAllowAccountReturns;
    this.swtAllowAccountSale = swtAllowAccountSale;
    this.swtAllowAllocatedReturns = swtAllowAllocatedReturns;
    this.swtAllowCashSale = swtAllowCashSale;
    this.swtAllowCreditNote = swtAllowCreditNote;
    this.swtAllowDebtorPayment = swtAllowDebtorPayment;
    this.swtAllowDynamicBestSellerMenu = swtAllowDynamicBestSellerMenu;
    this.swtAllowDynamicNewStockMenu = swtAllowDynamicNewStockMenu;
    this.swtAllowDynamicPromotionMenu = swtAllowDynamicPromotionMenu;
    this.swtAllowExpenses = swtAllowExpenses;
    this.swtAllowGRV = swtAllowGRV;
    this.swtAllowOrder = swtAllowOrder;
    this.swtAllowPickups = swtAllowPickups;
    this.swtAllowPurchasing = swtAllowPurchasing;
    this.swtAllowQuickSale = swtAllowQuickSale;
    this.swtAllowStockAdj = swtAllowStockAdj;
    this.swtAllowStockTake = swtAllowStockTake;
    this.swtAllowVAS = swtAllowVAS;
    this.swtBackToMenuTrans = swtBackToMenuTrans;
    this.swtEnableSecondaryScreen = swtEnableSecondaryScreen;
    this.swtEnrollProductOnTransactionIfNotExist = swtEnrollProductOnTransactionIfNotExist;
    this.swtForceLineInput = swtForceLineInput;
    this.swtForceLineScanItem = swtForceLineScanItem;
    this.swtKeepScreenOn = swtKeepScreenOn;
    this.swtKeyboard = swtKeyboard;
    this.swtPlaySoundOnError = swtPlaySoundOnError;
    this.swtPlaySoundOnKeyPress = swtPlaySoundOnKeyPress;
    this.swtPlaySoundOnSuccess = swtPlaySoundOnSuccess;
    this.swtPromptToPrintSlip = swtPromptToPrintSlip;
    this.swtRequestLoyaltyNumberBeforeTransaction = swtRequestLoyaltyNumberBeforeTransaction;
    this.swtShowGridImages = swtShowGridImages;
    this.swtShowOnlyItemsWithPricesOnBrowser = swtShowOnlyItemsWithPricesOnBrowser;
    this.swtShowParentItems = swtShowParentItems;
    this.swtUseGIFAnimationOnStatusProgress = swtUseGIFAnimationOnStatusProgress;
    this.swtUseStoreImage = swtUseStoreImage;
    this.swtVibrateOnKeyPress = swtVibrateOnKeyPress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the stored root itself on every call, the same object bind received, with all the
    // bound views below it.
    return rootView;
  }

  /**
   * Passes a null parent with attachToParent false, so the inflater has no container to build
   * LayoutParams from and the root's layout_ attributes are not applied until the view is added
   * somewhere.
   */
  @NonNull
  public static FragmentUISettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent to the inflater lets it build the root's LayoutParams, while the hard-coded
   * false keeps the inflater from attaching the view. With attach set to true,
   * LayoutInflater.inflate would return the parent rather than the inflated root, and bind would
   * then search the wrong tree.
   */
  @NonNull
  public static FragmentUISettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_u_i_settings, parent, false);
    // Attaching is done by hand after inflation. A true attachToParent therefore requires a
    // non-null parent, because parent.addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any exception from bind (missing view, wrong root type) leaves this method uncaught; when
    // attachToParent was true the root has already been added to parent by then.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds all the ids, not only one made by inflate, so it can
   * bind a layout that was inflated elsewhere. ViewBindings.findChildViewById returns null when an
   * id is not found, and each null sends control to the exception at the end.
   */
  @NonNull
  public static FragmentUISettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept, so the error can name it.
    int id;
    // Lookups run strictly in this order and stop at the first view that is missing, so later ids
    // are never checked. If both btnReset and spEOD were missing, the message would name only
    // btnReset because it is looked up earlier.
    missingId: {
      // The id uses the underscore spelling from the layout even though the local variable and the
      // field drop it.
      id = R.id.btnOk_Behavior;
      Button btnOkBehavior = ViewBindings.findChildViewById(rootView, id);
      if (btnOkBehavior == null) {
        break missingId;
      }

      id = R.id.btnOk_Device;
      Button btnOkDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnOkDevice == null) {
        break missingId;
      }

      id = R.id.btnOkParam;
      Button btnOkParam = ViewBindings.findChildViewById(rootView, id);
      if (btnOkParam == null) {
        break missingId;
      }

      id = R.id.btnReset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      // The three TextInputEditText lookups rely on the generic return type of findChildViewById;
      // if the view under an id is of another class, the implicit cast throws ClassCastException
      // here instead of returning null.
      id = R.id.edtDynamicMaxItems;
      TextInputEditText edtDynamicMaxItems = ViewBindings.findChildViewById(rootView, id);
      if (edtDynamicMaxItems == null) {
        break missingId;
      }

      id = R.id.edtLCDheight;
      TextInputEditText edtLCDheight = ViewBindings.findChildViewById(rootView, id);
      if (edtLCDheight == null) {
        break missingId;
      }

      id = R.id.edtLCDwidth;
      TextInputEditText edtLCDwidth = ViewBindings.findChildViewById(rootView, id);
      if (edtLCDwidth == null) {
        break missingId;
      }

      // The two containers are checked just like the input views, so a layout change that only
      // restructures rows can still break binding.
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

      // The three spinners are only checked for presence; how many items they hold, or whether
      // they hold any, is not looked at.
      id = R.id.spEOD;
      Spinner spEOD = ViewBindings.findChildViewById(rootView, id);
      if (spEOD == null) {
        break missingId;
      }

      id = R.id.spTerminalQuickSaleMenu;
      Spinner spTerminalQuickSaleMenu = ViewBindings.findChildViewById(rootView, id);
      if (spTerminalQuickSaleMenu == null) {
        break missingId;
      }

      id = R.id.spTerminalWindowStockMenu;
      Spinner spTerminalWindowStockMenu = ViewBindings.findChildViewById(rootView, id);
      if (spTerminalWindowStockMenu == null) {
        break missingId;
      }

      // Each switch follows the same three steps: set id, look the view up, break on null. Keeping
      // this list in the same alphabetical order as the fields and the constructor makes a missing
      // or extra entry easy to spot.
      id = R.id.swtAllowAccountReturns;
      Switch swtAllowAccountReturns = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowAccountReturns == null) {
        break missingId;
      }

      id = R.id.swtAllowAccountSale;
      Switch swtAllowAccountSale = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowAccountSale == null) {
        break missingId;
      }

      id = R.id.swtAllowAllocatedReturns;
      Switch swtAllowAllocatedReturns = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowAllocatedReturns == null) {
        break missingId;
      }

      id = R.id.swtAllowCashSale;
      Switch swtAllowCashSale = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowCashSale == null) {
        break missingId;
      }

      id = R.id.swtAllowCreditNote;
      Switch swtAllowCreditNote = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowCreditNote == null) {
        break missingId;
      }

      id = R.id.swtAllowDebtorPayment;
      Switch swtAllowDebtorPayment = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowDebtorPayment == null) {
        break missingId;
      }

      id = R.id.swtAllowDynamicBestSellerMenu;
      Switch swtAllowDynamicBestSellerMenu = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowDynamicBestSellerMenu == null) {
        break missingId;
      }

      id = R.id.swtAllowDynamicNewStockMenu;
      Switch swtAllowDynamicNewStockMenu = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowDynamicNewStockMenu == null) {
        break missingId;
      }

      id = R.id.swtAllowDynamicPromotionMenu;
      Switch swtAllowDynamicPromotionMenu = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowDynamicPromotionMenu == null) {
        break missingId;
      }

      id = R.id.swtAllowExpenses;
      Switch swtAllowExpenses = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowExpenses == null) {
        break missingId;
      }

      id = R.id.swtAllowGRV;
      Switch swtAllowGRV = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowGRV == null) {
        break missingId;
      }

      id = R.id.swtAllowOrder;
      Switch swtAllowOrder = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowOrder == null) {
        break missingId;
      }

      id = R.id.swtAllowPickups;
      Switch swtAllowPickups = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowPickups == null) {
        break missingId;
      }

      id = R.id.swtAllowPurchasing;
      Switch swtAllowPurchasing = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowPurchasing == null) {
        break missingId;
      }

      id = R.id.swtAllowQuickSale;
      Switch swtAllowQuickSale = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowQuickSale == null) {
        break missingId;
      }

      id = R.id.swtAllowStockAdj;
      Switch swtAllowStockAdj = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowStockAdj == null) {
        break missingId;
      }

      id = R.id.swtAllowStockTake;
      Switch swtAllowStockTake = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowStockTake == null) {
        break missingId;
      }

      id = R.id.swtAllowVAS;
      Switch swtAllowVAS = ViewBindings.findChildViewById(rootView, id);
      if (swtAllowVAS == null) {
        break missingId;
      }

      id = R.id.swtBackToMenuTrans;
      Switch swtBackToMenuTrans = ViewBindings.findChildViewById(rootView, id);
      if (swtBackToMenuTrans == null) {
        break missingId;
      }

      id = R.id.swtEnableSecondaryScreen;
      Switch swtEnableSecondaryScreen = ViewBindings.findChildViewById(rootView, id);
      if (swtEnableSecondaryScreen == null) {
        break missingId;
      }

      // The long names here match their ids exactly, so the field and the layout id can be
      // searched for with the same text.
      id = R.id.swtEnrollProductOnTransactionIfNotExist;
      Switch swtEnrollProductOnTransactionIfNotExist = ViewBindings.findChildViewById(rootView, id);
      if (swtEnrollProductOnTransactionIfNotExist == null) {
        break missingId;
      }

      id = R.id.swtForceLineInput;
      Switch swtForceLineInput = ViewBindings.findChildViewById(rootView, id);
      if (swtForceLineInput == null) {
        break missingId;
      }

      id = R.id.swtForceLineScanItem;
      Switch swtForceLineScanItem = ViewBindings.findChildViewById(rootView, id);
      if (swtForceLineScanItem == null) {
        break missingId;
      }

      id = R.id.swtKeepScreenOn;
      Switch swtKeepScreenOn = ViewBindings.findChildViewById(rootView, id);
      if (swtKeepScreenOn == null) {
        break missingId;
      }

      id = R.id.swtKeyboard;
      Switch swtKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (swtKeyboard == null) {
        break missingId;
      }

      id = R.id.swtPlaySoundOnError;
      Switch swtPlaySoundOnError = ViewBindings.findChildViewById(rootView, id);
      if (swtPlaySoundOnError == null) {
        break missingId;
      }

      id = R.id.swtPlaySoundOnKeyPress;
      Switch swtPlaySoundOnKeyPress = ViewBindings.findChildViewById(rootView, id);
      if (swtPlaySoundOnKeyPress == null) {
        break missingId;
      }

      id = R.id.swtPlaySoundOnSuccess;
      Switch swtPlaySoundOnSuccess = ViewBindings.findChildViewById(rootView, id);
      if (swtPlaySoundOnSuccess == null) {
        break missingId;
      }

      id = R.id.swtPromptToPrintSlip;
      Switch swtPromptToPrintSlip = ViewBindings.findChildViewById(rootView, id);
      if (swtPromptToPrintSlip == null) {
        break missingId;
      }

      id = R.id.swtRequestLoyaltyNumberBeforeTransaction;
      Switch swtRequestLoyaltyNumberBeforeTransaction = ViewBindings.findChildViewById(rootView, id);
      if (swtRequestLoyaltyNumberBeforeTransaction == null) {
        break missingId;
      }

      id = R.id.swtShowGridImages;
      Switch swtShowGridImages = ViewBindings.findChildViewById(rootView, id);
      if (swtShowGridImages == null) {
        break missingId;
      }

      id = R.id.swtShowOnlyItemsWithPricesOnBrowser;
      Switch swtShowOnlyItemsWithPricesOnBrowser = ViewBindings.findChildViewById(rootView, id);
      if (swtShowOnlyItemsWithPricesOnBrowser == null) {
        break missingId;
      }

      id = R.id.swtShowParentItems;
      Switch swtShowParentItems = ViewBindings.findChildViewById(rootView, id);
      if (swtShowParentItems == null) {
        break missingId;
      }

      id = R.id.swtUseGIFAnimationOnStatusProgress;
      Switch swtUseGIFAnimationOnStatusProgress = ViewBindings.findChildViewById(rootView, id);
      if (swtUseGIFAnimationOnStatusProgress == null) {
        break missingId;
      }

      id = R.id.swtUseStoreImage;
      Switch swtUseStoreImage = ViewBindings.findChildViewById(rootView, id);
      if (swtUseStoreImage == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the next statement means every id above resolved to a
      // non-null view of the declared type.
      id = R.id.swtVibrateOnKeyPress;
      Switch swtVibrateOnKeyPress = ViewBindings.findChildViewById(rootView, id);
      if (swtVibrateOnKeyPress == null) {
        break missingId;
      }

      // Only here is rootView cast, after all children were found; a root that is not a
      // RelativeLayout therefore fails with ClassCastException rather than the missing-view
      // message. Arguments must stay in exactly the constructor's parameter order.
      return new FragmentUISettingsBinding((RelativeLayout) rootView, btnOkBehavior, btnOkDevice,
          btnOkParam, btnReset, edtDynamicMaxItems, edtLCDheight, edtLCDwidth, pageTop, row1, spEOD,
          spTerminalQuickSaleMenu, spTerminalWindowStockMenu, swtAllowAccountReturns,
          swtAllowAccountSale, swtAllowAllocatedReturns, swtAllowCashSale, swtAllowCreditNote,
          swtAllowDebtorPayment, swtAllowDynamicBestSellerMenu, swtAllowDynamicNewStockMenu,
          swtAllowDynamicPromotionMenu, swtAllowExpenses, swtAllowGRV, swtAllowOrder,
          swtAllowPickups, swtAllowPurchasing, swtAllowQuickSale, swtAllowStockAdj,
          swtAllowStockTake, swtAllowVAS, swtBackToMenuTrans, swtEnableSecondaryScreen,
          swtEnrollProductOnTransactionIfNotExist, swtForceLineInput, swtForceLineScanItem,
          swtKeepScreenOn, swtKeyboard, swtPlaySoundOnError, swtPlaySoundOnKeyPress,
          swtPlaySoundOnSuccess, swtPromptToPrintSlip, swtRequestLoyaltyNumberBeforeTransaction,
          swtShowGridImages, swtShowOnlyItemsWithPricesOnBrowser, swtShowParentItems,
          swtUseGIFAnimationOnStatusProgress, swtUseStoreImage, swtVibrateOnKeyPress);
    }
    // id still holds the value set just before the failing lookup, because the break skips every
    // later assignment. getResourceName returns the full package:type/entry form, so a missing
    // swtKeyboard yields a name ending in id/swtKeyboard.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as a NullPointerException; anything that wants to recover from
    // a bad layout has to catch that type, whether it called bind directly or went through
    // inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
