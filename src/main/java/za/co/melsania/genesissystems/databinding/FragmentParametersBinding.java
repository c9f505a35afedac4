/*
 * Holds typed, final references to the views of the fragment_parameters layout, so callers can
 * reach them without looking ids up again. Both inflate overloads inflate that layout and hand its
 * root to bind. bind looks up each required child id in a fixed order. If all are found, it builds
 * the binding through the private constructor; otherwise it throws, naming the first id it could
 * not find. Every field is set once, so a binding stays tied to the one view tree it was built
 * from, and a new tree needs a new bind call.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.widgets.NoImeEditText;

/**
 * Implements ViewBinding, so code that accepts any binding can still reach the inflated root
 * through getRoot.
 */
public final class FragmentParametersBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout EmptyForm;

  @NonNull
  public final NoImeEditText edtWords;

  @NonNull
  public final TextView lblType;

  @NonNull
  public final RecyclerView lstEvents;

  @NonNull
  public final RelativeLayout pageBottom;

  @NonNull
  public final LinearLayout pagePager;

  @NonNull
  public final LinearLayout pageSearch;

  @NonNull
  public final LinearLayout pageTop;

  @NonNull
  public final Spinner spTypes;

  @NonNull
  public final FloatingActionButton subImport;

  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  @NonNull
  public final TextView txtEmpty;

  @NonNull
  public final TextView txtFooter;

  @NonNull
  public final FloatingActionMenu vwActions;

  @NonNull
  public final LinearLayout vwType;

  /**
   * Private, so instances come only from bind, which has already checked every view against null.
   * The arguments are positional and several share a type (three TextView, four LinearLayout,
   * three RelativeLayout counting the root), so a swapped order still compiles but wires the wrong
   * view to a field.
   */
  private FragmentParametersBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout EmptyForm, @NonNull NoImeEditText edtWords,
      @NonNull TextView lblType, @NonNull RecyclerView lstEvents,
      @NonNull RelativeLayout pageBottom, @NonNull LinearLayout pagePager,
      @NonNull LinearLayout pageSearch, @NonNull LinearLayout pageTop, @NonNull Spinner spTypes,
      @NonNull FloatingActionButton subImport, @NonNull SwipeRefreshLayout swiperefresh,
      @NonNull TextView txtEmpty, @NonNull TextView txtFooter,
      @NonNull FloatingActionMenu vwActions, @NonNull LinearLayout vwType) {
    this.rootView = rootView;
    this.EmptyForm = EmptyForm;
    this.edtWords = edtWords;
    this.lblType = lblType;
    this.lstEvents = lstEvents;
    this.pageBottom = pageBottom;
    this.pagePager = pagePager;
    this.pageSearch = pageSearch;
    this.pageTop = pageTop;
    this.spTypes = spTypes;
    this.subImport = subImport;
    this.swiperefresh = swiperefresh;
    this.txtEmpty = txtEmpty;
    this.txtFooter = txtFooter;
    this.vwActions = vwActions;
    this.vwType = vwType;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the root captured in bind, never a parent it may have been added to.
    return rootView;
  }

  @NonNull
  public static FragmentParametersBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentParametersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than parent, which is what
    // bind needs. A non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_parameters, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentParametersBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // Lookups run in declaration order, so when several ids are absent the error names the
      // earliest one; for example, a layout missing both edtWords and txtFooter reports edtWords.
      id = R.id.EmptyForm;
      RelativeLayout EmptyForm = ViewBindings.findChildViewById(rootView, id);
      if (EmptyForm == null) {
        break missingId;
      }

      id = R.id.edtWords;
      NoImeEditText edtWords = ViewBindings.findChildViewById(rootView, id);
      if (edtWords == null) {
        break missingId;
      }

      id = R.id.lblType;
      TextView lblType = ViewBindings.findChildViewById(rootView, id);
      if (lblType == null) {
        break missingId;
      }

      id = R.id.lstEvents;
      RecyclerView lstEvents = ViewBindings.findChildViewById(rootView, id);
      if (lstEvents == null) {
        break missingId;
      }

      id = R.id.pageBottom;
      RelativeLayout pageBottom = ViewBindings.findChildViewById(rootView, id);
      if (pageBottom == null) {
        break missingId;
      }

      id = R.id.pagePager;
      LinearLayout pagePager = ViewBindings.findChildViewById(rootView, id);
      if (pagePager == null) {
        break missingId;
      }

      id = R.id.pageSearch;
      LinearLayout pageSearch = ViewBindings.findChildViewById(rootView, id);
      if (pageSearch == null) {
        break missingId;
      }

      id = R.id.pageTop;
      LinearLayout pageTop = ViewBindings.findChildViewById(rootView, id);
      if (pageTop == null) {
        break missingId;
      }

      id = R.id.spTypes;
      Spinner spTypes = ViewBindings.findChildViewById(rootView, id);
      if (spTypes == null) {
        break missingId;
      }

      id = R.id.subImport;
      FloatingActionButton subImport = ViewBindings.findChildViewById(rootView, id);
      if (subImport == null) {
        break missingId;
      }

      id = R.id.swiperefresh;
      SwipeRefreshLayout swiperefresh = ViewBindings.findChildViewById(rootView, id);
      if (swiperefresh == null) {
        break missingId;
      }

      id = R.id.txtEmpty;
      TextView txtEmpty = ViewBindings.findChildViewById(rootView, id);
      if (txtEmpty == null) {
        break missingId;
      }

      id = R.id.txtFooter;
      TextView txtFooter = ViewBindings.findChildViewById(rootView, id);
      if (txtFooter == null) {
        break missingId;
      }

      id = R.id.vwActions;
      FloatingActionMenu vwActions = ViewBindings.findChildViewById(rootView, id);
      if (vwActions == null) {
        break missingId;
      }

      id = R.id.vwType;
      LinearLayout vwType = ViewBindings.findChildViewById(rootView, id);
      if (vwType == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view given to bind is not a RelativeLayout, even
      // when every child was found.
      return new FragmentParametersBinding((RelativeLayout) rootView, EmptyForm, edtWords, lblType,
          lstEvents, pageBottom, pagePager, pageSearch, pageTop, spTypes, subImport, swiperefresh,
          txtEmpty, txtFooter, vwActions, vwType);
    }
    // Reached only through a break, with id still holding the failed lookup. getResourceName turns
    // that int into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a caller catching that type also catches a layout that
    // lacks a required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
