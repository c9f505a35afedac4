/*
 * Binds the PDF viewer layout. inflate builds the view tree, and bind finds the share button, top
 * bar and PdfRendererView by id. The private constructor stores them with the RelativeLayout root.
 * Here btnShare is the Material FloatingActionButton, not the clans one the other bindings use.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rajat.pdfviewer.PdfRendererView;

import za.co.melsania.genesissystems.R;

public final class ActivityPdfviewerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton btnShare;

  @NonNull
  public final LinearLayout pageTop;

  @NonNull
  public final PdfRendererView pdfView;

  private ActivityPdfviewerBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton btnShare, @NonNull LinearLayout pageTop,
      @NonNull PdfRendererView pdfView) {
    this.rootView = rootView;
    this.btnShare = btnShare;
    this.pageTop = pageTop;
    this.pdfView = pdfView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfviewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfviewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent to get its layout params but attached separately, so
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_pdfviewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfviewerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id holds whichever id is being searched, so when a lookup fails the message names the first
    // missing view in the order btnShare, pageTop, pdfView.
    missingId: {
      id = R.id.btnShare;
      FloatingActionButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.pageTop;
      LinearLayout pageTop = ViewBindings.findChildViewById(rootView, id);
      if (pageTop == null) {
        break missingId;
      }

      id = R.id.pdfView;
      PdfRendererView pdfView = ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }

      // The root is cast without a lookup of its own. A root that is not a RelativeLayout throws
      // ClassCastException here, after all three children were found.
      return new ActivityPdfviewerBinding((RelativeLayout) rootView, btnShare, pageTop, pdfView);
    }
    // The numeric id is converted to its resource name so the exception says which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
