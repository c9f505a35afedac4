/*
 * Builds, from one inflated layout, an object that exposes the layout's child views as typed final
 * fields. inflate turns the layout resource into a view tree and can attach it to a parent. bind
 * then finds each required child by ID, and the private constructor stores the results. A missing
 * child makes bind throw before any instance exists, so every binding has all of its fields set.
 * Each instance refers only to the tree it was bound to.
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

public final class FragmentTenderTypesBinding implements ViewBinding {
  /**
   * The root given to bind, cast to RelativeLayout. It is exposed through getRoot rather than as a
   * public field.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The name starts with a capital letter as declared in the layout. The same spelling is used for
   * the ID lookup in bind and for the constructor parameter.
   */
  @NonNull
  public final RelativeLayout EmptyForm;

  /**
   * Declared with the project's NoImeEditText type, so bind casts the view found under this ID to
   * that class.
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

  private FragmentTenderTypesBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout EmptyForm, @NonNull NoImeEditText edtWords,
      @NonNull RecyclerView lstEvents, @NonNull RelativeLayout pageBottom,
      @NonNull LinearLayout pagePager, @NonNull LinearLayout pageSearch,
      @NonNull LinearLayout pageTop, @NonNull FloatingActionButton subImport,
      @NonNull FloatingActionButton subNew, @NonNull SwipeRefreshLayout swiperefresh,
      @NonNull TextView txtEmpty, @NonNull TextView txtFooter,
      @NonNull FloatingActionMenu vwActions) {
    // Plain assignments. Every argument has already been checked for null by bind, which is the
    // only caller.
    this.rootView = rootView;
    this.EmptyForm = EmptyForm;
    this.edtWords = edtWords;
    this.lstEvents = lstEvents;
    this.pageBottom = pageBottom;
    this.pagePager = pagePager;
    this.pageSearch = pageSearch;
    this.pageTop = pageTop;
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
    // Always the same RelativeLayout that bind was given.
    return rootView;
  }

  @NonNull
  public static FragmentTenderTypesBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no parent layout parameters and is not attached. The caller
    // must place getRoot() into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTenderTypesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the returned view is always the layout's root and parent
    // only supplies layout parameters. If attachToParent is true, parent must be non-null for the
    // addView call below.
    View root = inflater.inflate(R.layout.fragment_tender_types, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before binding, so when bind throws, the root may already be a child of
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentTenderTypesBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing breaks out and its ID is reported.
    int id;
    missingId: {
      // id is updated before each lookup so that a break leaves it holding the failing ID. For
      // example, if edtWords is missing, id equals R.id.edtWords and the remaining eleven lookups
      // are skipped.
      id = R.id.EmptyForm;
      // findChildViewById returns null when no descendant of rootView has the ID. The assignment
      // casts the generic result, so a view with this ID but another class raises
      // ClassCastException instead of reaching the missing-view path.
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

      // SwipeRefreshLayout, RecyclerView and the clans FloatingActionMenu are looked up like the
      // plain widgets. Each is required, and their classes must match the layout exactly.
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

      // Runs only when all thirteen child views were found. The root is cast last, so a
      // non-RelativeLayout root fails only after every lookup succeeds.
      return new FragmentTenderTypesBinding((RelativeLayout) rootView, EmptyForm, edtWords,
          lstEvents, pageBottom, pagePager, pageSearch, pageTop, subImport, subNew, swiperefresh,
          txtEmpty, txtFooter, vwActions);
    }
    // The error message names the resource as package:id/entry, for example
    // "za.co.melsania.genesissystems:id/swiperefresh".
    String missingId = rootView.getResources().getResourceName(id);
    // The message comes from getResourceName, so it names the resource entry, not the numeric ID.
    // The exception type is NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
