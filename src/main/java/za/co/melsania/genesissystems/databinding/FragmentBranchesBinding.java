/*
 * Gives typed, final references to the fourteen required views of the fragment_branches layout.
 * The path runs from inflate to bind to the private constructor: inflate creates the view tree,
 * bind looks up and checks each required child by ID beneath the root, and the constructor only
 * stores what bind found. Nothing is looked up after construction, so every field refers to the
 * view that existed at bind time. A layout that lacks any of the fourteen IDs, or whose root is
 * not a RelativeLayout, cannot produce a binding.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public final class FragmentBranchesBinding implements ViewBinding {
  /**
   * Private because getRoot exposes it already typed as RelativeLayout, matching the cast made in
   * bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout EmptyForm;

  @NonNull
  public final NoImeEditText edtWords;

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
  public final FloatingActionButton subExportCSV;

  @NonNull
  public final FloatingActionButton subImport;

  @NonNull
  public final FloatingActionButton subNew;

  @NonNull
  public final SwipeRefreshLayout swiperefresh;

  @NonNull
  public final TextView txtEmpty;

  @NonNull
  public final TextView txtFooter;

  @NonNull
  public final FloatingActionMenu vwActions;

  private FragmentBranchesBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout EmptyForm, @NonNull NoImeEditText edtWords,
      @NonNull RecyclerView lstEvents, @NonNull RelativeLayout pageBottom,
      @NonNull LinearLayout pagePager, @NonNull LinearLayout pageSearch,
      @NonNull LinearLayout pageTop, @NonNull FloatingActionButton subExportCSV,
      @NonNull FloatingActionButton subImport, @NonNull FloatingActionButton subNew,
      @NonNull SwipeRefreshLayout swiperefresh, @NonNull TextView txtEmpty,
      @NonNull TextView txtFooter, @NonNull FloatingActionMenu vwActions) {
    this.rootView = rootView;
    this.EmptyForm = EmptyForm;
    this.edtWords = edtWords;
    this.lstEvents = lstEvents;
    this.pageBottom = pageBottom;
    this.pagePager = pagePager;
    this.pageSearch = pageSearch;
    this.pageTop = pageTop;
    this.subExportCSV = subExportCSV;
    this.subImport = subImport;
    this.subNew = subNew;
    this.swiperefresh = swiperefresh;
    this.txtEmpty = txtEmpty;
    this.txtFooter = txtFooter;
    this.vwActions = vwActions;
  }

  /**
   * Narrows the ViewBinding return type to RelativeLayout, so callers can use RelativeLayout
   * methods without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached: no parent is passed, so the root is neither added to a container nor given
   * layout parameters built from one.
   */
  @NonNull
  public static FragmentBranchesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBranchesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always false here so that the returned view is the layout root; the optional
    // attach happens on the next lines instead.
    View root = inflater.inflate(R.layout.fragment_branches, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBranchesBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that its last value, the ID that failed, can still be
    // read after a break.
    int id;
    // Lookups run in constructor-argument order and stop at the first view that is not found, so
    // at most one missing ID is reported even when several are absent; if subImport and txtFooter
    // were both missing, only subImport would be named.
    missingId: {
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

      id = R.id.subExportCSV;
      FloatingActionButton subExportCSV = ViewBindings.findChildViewById(rootView, id);
      if (subExportCSV == null) {
        break missingId;
      }

      id = R.id.subImport;
      FloatingActionButton subImport = ViewBindings.findChildViewById(rootView, id);
      if (subImport == null) {
        break missingId;
      }

      id = R.id.subNew;
      FloatingActionButton subNew = ViewBindings.findChildViewById(rootView, id);
      if (subNew == null) {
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

      // All fourteen views were found by the time control reaches here; rootView is cast to
      // RelativeLayout, which fails with ClassCastException for any other root type.
      return new FragmentBranchesBinding((RelativeLayout) rootView, EmptyForm, edtWords, lstEvents,
          pageBottom, pagePager, pageSearch, pageTop, subExportCSV, subImport, subNew, swiperefresh,
          txtEmpty, txtFooter, vwActions);
    }
    // Reached only by a break; the numeric ID is converted to its resource name, such as
    // package:id/subNew, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
