/*
 * Turns an item_active_session view tree, rooted in a LinearLayout, into an object holding its one
 * button and three text views. Either inflate overload creates the tree, and bind then finds the
 * views by ID. A missing view stops binding with a NullPointerException naming it, and a root of
 * another class fails the cast.
 */
package ua.com.bralania.id.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.bralania.id.companion.R;

public final class ItemActiveSessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnTerminateSingleSession;

  @NonNull
  public final TextView tvSessionDetails;

  @NonNull
  public final TextView tvSessionDevice;

  @NonNull
  public final TextView tvSessionIcon;

  /**
   * Field values come only from bind, so each one is a non-null view found under the same root.
   */
  private ItemActiveSessionBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnTerminateSingleSession, @NonNull TextView tvSessionDetails,
      @NonNull TextView tvSessionDevice, @NonNull TextView tvSessionIcon) {
    this.rootView = rootView;
    this.btnTerminateSingleSession = btnTerminateSingleSession;
    this.tvSessionDetails = tvSessionDetails;
    this.tvSessionDevice = tvSessionDevice;
    this.tvSessionIcon = tvSessionIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemActiveSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActiveSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching, if requested, happens next by hand
    // so that the root, not the parent, reaches bind.
    View root = inflater.inflate(R.layout.item_active_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActiveSessionBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run the button first and then the text views in name order; the first null breaks
    // out with id naming that view.
    missingId: {
      id = R.id.btnTerminateSingleSession;
      Button btnTerminateSingleSession = ViewBindings.findChildViewById(rootView, id);
      if (btnTerminateSingleSession == null) {
        break missingId;
      }

      id = R.id.tvSessionDetails;
      TextView tvSessionDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionDetails == null) {
        break missingId;
      }

      id = R.id.tvSessionDevice;
      TextView tvSessionDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionDevice == null) {
        break missingId;
      }

      id = R.id.tvSessionIcon;
      TextView tvSessionIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionIcon == null) {
        break missingId;
      }

      // All four lookups succeeded; the root is cast to LinearLayout, which throws if the layout
      // root is another type.
      return new ItemActiveSessionBinding((LinearLayout) rootView, btnTerminateSingleSession,
          tvSessionDetails, tvSessionDevice, tvSessionIcon);
    }
    // getResourceName formats the saved ID as package:id/name, so a layout without tvSessionIcon
    // produces a message ending in id/tvSessionIcon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
