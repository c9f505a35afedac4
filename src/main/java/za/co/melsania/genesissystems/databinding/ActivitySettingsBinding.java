/*
 * View binding for the settings screen. inflate() builds the activity_settings layout and hands
 * its root to bind(), which looks up each required view and returns a holder of typed references.
 * bind() throws a NullPointerException naming the first id it cannot find, so a layout that drops
 * or renames one of these ids fails at bind time rather than on first use. getRoot() returns the
 * layout root cast to DrawerLayout.
 */
package za.co.melsania.genesissystems.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import za.co.melsania.genesissystems.R;

/**
 * Holds the views of the activity_settings layout: the drawer root, the network icon, the included
 * content_settings (which hosts nav_host_fragment_content_settings) and the drawer's NavigationView.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * This is the same object as drawerLayout, kept separately as the ViewBinding root.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final ContentSettingsBinding contentSettings;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final NavigationView navView;

  private ActivitySettingsBinding(@NonNull DrawerLayout rootView,
      @NonNull ContentSettingsBinding contentSettings, @NonNull DrawerLayout drawerLayout,
      @NonNull ImageView imgLogo, @NonNull NavigationView navView) {
    this.rootView = rootView;
    this.contentSettings = contentSettings;
    this.drawerLayout = drawerLayout;
    this.imgLogo = imgLogo;
    this.navView = navView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params are not generated from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and then added by hand, so bind() receives the
    // layout's own root rather than the parent. parent must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks the views up in field order. Only the first missing id reaches the exception message.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in id.
    int id;
    missingId: {
      id = R.id.contentSettings;
      // The include carries the id, so the found view is the root of content_settings, which
      // its own binding then checks.
      View contentSettings = ViewBindings.findChildViewById(rootView, id);
      if (contentSettings == null) {
        break missingId;
      }
      // The nested bind can throw its own NullPointerException for a view missing inside
      // content_settings.
      ContentSettingsBinding binding_contentSettings = ContentSettingsBinding.bind(contentSettings);

      // drawerLayout is the root cast to DrawerLayout, not a found child.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      // Both casts of rootView succeed only when the layout's root is a DrawerLayout; otherwise
      // the earlier cast has already thrown ClassCastException.
      return new ActivitySettingsBinding((DrawerLayout) rootView, binding_contentSettings,
          drawerLayout, imgLogo, navView);
    }
    // Builds the message from the last id assigned, which is the view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
