/*
 * Binds the item_passkey_credential layout, rooted in a LinearLayout, to two buttons, four text
 * views and a second reference to the root itself. inflate builds the tree and passes its root to
 * bind. bind finds the buttons and text views by ID below the root, takes the root by a direct
 * cast, and then calls the private constructor. If any looked-up view is absent, bind throws a
 * NullPointerException naming its resource instead of returning.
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

public final class ItemPasskeyCredentialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDeletePasskey;

  @NonNull
  public final Button btnRenamePasskey;

  /**
   * Holds the same object as rootView, exposed publicly; bind fills both from the one root view.
   */
  @NonNull
  public final LinearLayout cardPasskeyItemRoot;

  @NonNull
  public final TextView tvPasskeyBadge;

  @NonNull
  public final TextView tvPasskeyDeviceName;

  @NonNull
  public final TextView tvPasskeyMetadata;

  @NonNull
  public final TextView tvPasskeyTypeIcon;

  private ItemPasskeyCredentialBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnDeletePasskey, @NonNull Button btnRenamePasskey,
      @NonNull LinearLayout cardPasskeyItemRoot, @NonNull TextView tvPasskeyBadge,
      @NonNull TextView tvPasskeyDeviceName, @NonNull TextView tvPasskeyMetadata,
      @NonNull TextView tvPasskeyTypeIcon) {
    this.rootView = rootView;
    this.btnDeletePasskey = btnDeletePasskey;
    this.btnRenamePasskey = btnRenamePasskey;
    this.cardPasskeyItemRoot = cardPasskeyItemRoot;
    this.tvPasskeyBadge = tvPasskeyBadge;
    this.tvPasskeyDeviceName = tvPasskeyDeviceName;
    this.tvPasskeyMetadata = tvPasskeyMetadata;
    this.tvPasskeyTypeIcon = tvPasskeyTypeIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPasskeyCredentialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPasskeyCredentialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the result is the item root; the parent, when given, only
    // shapes the layout params.
    View root = inflater.inflate(R.layout.item_passkey_credential, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view passed in must be the item's own root, because it is both cast and stored as
   * cardPasskeyItemRoot.
   */
  @NonNull
  public static ItemPasskeyCredentialBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnDeletePasskey;
      Button btnDeletePasskey = ViewBindings.findChildViewById(rootView, id);
      if (btnDeletePasskey == null) {
        break missingId;
      }

      id = R.id.btnRenamePasskey;
      Button btnRenamePasskey = ViewBindings.findChildViewById(rootView, id);
      if (btnRenamePasskey == null) {
        break missingId;
      }

      // There is no lookup or null check here. findChildViewById searches only below the root and
      // could not return the root itself, so the root is cast instead, throwing ClassCastException
      // if it is not a LinearLayout.
      LinearLayout cardPasskeyItemRoot = (LinearLayout) rootView;

      id = R.id.tvPasskeyBadge;
      TextView tvPasskeyBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPasskeyBadge == null) {
        break missingId;
      }

      id = R.id.tvPasskeyDeviceName;
      TextView tvPasskeyDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvPasskeyDeviceName == null) {
        break missingId;
      }

      id = R.id.tvPasskeyMetadata;
      TextView tvPasskeyMetadata = ViewBindings.findChildViewById(rootView, id);
      if (tvPasskeyMetadata == null) {
        break missingId;
      }

      id = R.id.tvPasskeyTypeIcon;
      TextView tvPasskeyTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvPasskeyTypeIcon == null) {
        break missingId;
      }

      // The same root object fills both the rootView and cardPasskeyItemRoot parameters.
      return new ItemPasskeyCredentialBinding((LinearLayout) rootView, btnDeletePasskey,
          btnRenamePasskey, cardPasskeyItemRoot, tvPasskeyBadge, tvPasskeyDeviceName,
          tvPasskeyMetadata, tvPasskeyTypeIcon);
    }
    // Reached only through a break; a missing tvPasskeyMetadata, for example, produces "Missing
    // required view with ID: " followed by its package:id/tvPasskeyMetadata name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
