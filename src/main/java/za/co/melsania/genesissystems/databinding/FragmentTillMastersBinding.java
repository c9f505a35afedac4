/*
 * Wraps the inflated till-masters layout in one object whose final fields hold its root
 * RelativeLayout and fourteen child views, so callers reach them without doing their own lookups.
 * Both inflate overloads inflate the layout and pass the root to bind. bind finds each child by id
 * in a fixed order and calls the private constructor only once every lookup has succeeded. If the
 * layout lacks any of those ids, bind throws a NullPointerException naming the first absent one,
 * so no instance is ever built with a null field.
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

public final class FragmentTillMastersBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts the view it receives to
   * RelativeLayout before it is stored here.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout EmptyForm;

  /**
   * NoImeEditText is this application's own widget, so the layout must declare edtWords with that
   * class; a view of another class under this id fails with a ClassCastException at the typed
   * assignment in bind.
   */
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

  /**
   * These three buttons and vwActions are com.github.clans.fab types, and the same typed-lookup
   * rule applies to them as to edtWords.
   */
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

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so each argument is a
   * view already found beneath rootView.
   */
  private FragmentTillMastersBinding(@NonNull RelativeLayout rootView,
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

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a container and stays detached; the
   * caller must add it to a hierarchy.
   */
  @NonNull
  public static FragmentTillMastersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTillMastersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false, and attaching happens by hand below. The parent is still
    // used to build the root's layout params, but the view joins it only when asked.
    View root = inflater.inflate(R.layout.fragment_till_masters, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    // bind runs after the view is attached, so a missing id throws only after the root has already
    // been added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentTillMastersBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    // Lookups run in declaration order. For example, if both edtWords and lstEvents are absent,
    // the checks stop at edtWords and the error names only that id.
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

      // The cast requires the layout's root to be a RelativeLayout; any other root class throws a
      // ClassCastException here, even after every child was found.
      return new FragmentTillMastersBinding((RelativeLayout) rootView, EmptyForm, edtWords,
          lstEvents, pageBottom, pagePager, pageSearch, pageTop, subExportCSV, subImport, subNew,
          swiperefresh, txtEmpty, txtFooter, vwActions);
    }
    // Reached only through a break, with id holding the first absent view's id. getResourceName
    // turns it into the full package:type/entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
