/*
 * Wraps the settings menu dialog layout so callers reach its ten buttons, header and message text
 * through typed fields instead of repeated lookups. Either inflate overload loads the layout and
 * passes the result to bind. Bind finds every required child, and the constructor only stores what
 * bind found. The object holds nothing beyond those final references, so one instance stays tied
 * to one inflated view tree.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import za.co.melsania.genesissystems.R;

public final class DialogSettingMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAbout;

  @NonNull
  public final Button btnApiHost;

  @NonNull
  public final Button btnAppManual;

  @NonNull
  public final Button btnMelsaNia;

  @NonNull
  public final Button btnLogFile;

  @NonNull
  public final Button btnNotifications;

  @NonNull
  public final Button btnReports;

  @NonNull
  public final Button btnServerImport;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final Button btnWhatsNew;

  /**
   * Same object as rootView, because bind takes it by casting the root rather than by a child
   * lookup.
   */
  @NonNull
  public final LinearLayout dback;

  @NonNull
  public final RelativeLayout dlgHeader;

  @NonNull
  public final TextView message;

  private DialogSettingMenuBinding(@NonNull LinearLayout rootView, @NonNull Button btnAbout,
      @NonNull Button btnApiHost, @NonNull Button btnAppManual, @NonNull Button btnMelsaNia,
      @NonNull Button btnLogFile, @NonNull Button btnNotifications, @NonNull Button btnReports,
      @NonNull Button btnServerImport, @NonNull Button btnUpdate, @NonNull Button btnWhatsNew,
      @NonNull LinearLayout dback, @NonNull RelativeLayout dlgHeader, @NonNull TextView message) {
    this.rootView = rootView;
    this.btnAbout = btnAbout;
    this.btnApiHost = btnApiHost;
    this.btnAppManual = btnAppManual;
    this.btnMelsaNia = btnMelsaNia;
    this.btnLogFile = btnLogFile;
    this.btnNotifications = btnNotifications;
    this.btnReports = btnReports;
    this.btnServerImport = btnServerImport;
    this.btnUpdate = btnUpdate;
    this.btnWhatsNew = btnWhatsNew;
    this.dback = dback;
    this.dlgHeader = dlgHeader;
    this.message = message;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience path for a detached dialog tree. With a null parent and false, nothing is
    // attached, and the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for it. Attaching is
    // always done by hand below, so a true attachToParent needs a non-null parent or addView
    // throws.
    View root = inflater.inflate(R.layout.dialog_setting_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingMenuBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // Checks run in a fixed order and stop at the first miss. If both btnReports and btnUpdate
    // were absent, id holds R.id.btnReports when the break happens, and only that name is
    // reported.
    missingId: {
      id = R.id.btnAbout;
      // The lookup searches below the root at any depth. A child with this id but a type other
      // than Button fails at this assignment with a ClassCastException, before the missing-view
      // error is reached.
      Button btnAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnAbout == null) {
        break missingId;
      }

      id = R.id.btnApiHost;
      Button btnApiHost = ViewBindings.findChildViewById(rootView, id);
      if (btnApiHost == null) {
        break missingId;
      }

      id = R.id.btnAppManual;
      Button btnAppManual = ViewBindings.findChildViewById(rootView, id);
      if (btnAppManual == null) {
        break missingId;
      }

      id = R.id.btnMelsaNia;
      Button btnMelsaNia = ViewBindings.findChildViewById(rootView, id);
      if (btnMelsaNia == null) {
        break missingId;
      }

      id = R.id.btnLogFile;
      Button btnLogFile = ViewBindings.findChildViewById(rootView, id);
      if (btnLogFile == null) {
        break missingId;
      }

      id = R.id.btnNotifications;
      Button btnNotifications = ViewBindings.findChildViewById(rootView, id);
      if (btnNotifications == null) {
        break missingId;
      }

      id = R.id.btnReports;
      Button btnReports = ViewBindings.findChildViewById(rootView, id);
      if (btnReports == null) {
        break missingId;
      }

      id = R.id.btnServerImport;
      Button btnServerImport = ViewBindings.findChildViewById(rootView, id);
      if (btnServerImport == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.btnWhatsNew;
      Button btnWhatsNew = ViewBindings.findChildViewById(rootView, id);
      if (btnWhatsNew == null) {
        break missingId;
      }

      // dback is the root itself, and the child lookup only searches below the root, so it is
      // taken by cast. A root that is not a LinearLayout throws ClassCastException here.
      LinearLayout dback = (LinearLayout) rootView;

      id = R.id.dlgHeader;
      RelativeLayout dlgHeader = ViewBindings.findChildViewById(rootView, id);
      if (dlgHeader == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      return new DialogSettingMenuBinding((LinearLayout) rootView, btnAbout, btnApiHost,
          btnAppManual, btnMelsaNia, btnLogFile, btnNotifications, btnReports, btnServerImport,
          btnUpdate, btnWhatsNew, dback, dlgHeader, message);
    }
    // Gives the full resource name, e.g. "za.co.melsania.genesissystems:id/dlgHeader", which
    // points straight at the layout entry to add.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull return true for every caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
