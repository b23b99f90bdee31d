/*
 * Wraps an inflated item_totp_account layout with a LinearLayout root and exposes seven required
 * descendants: a button, a FrameLayout and five text views. Either inflate overload creates the
 * tree and hands its root to bind. bind looks each view up by ID in a fixed order and builds the
 * binding only if all are present; otherwise it throws a NullPointerException naming the first
 * absent ID. After construction, the object holds only these final references.
 */
package ua.com.bralania.id.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.bralania.id.companion.R;

public final class ItemTotpAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCopyServiceCode;

  /**
   * Typed as FrameLayout, so the layout element with this ID must be a FrameLayout or a subclass,
   * or bind fails with ClassCastException.
   */
  @NonNull
  public final FrameLayout layoutServiceIconBg;

  @NonNull
  public final TextView tvServiceIconText;

  @NonNull
  public final TextView tvTotpServiceCode;

  @NonNull
  public final TextView tvTotpServiceDesc;

  @NonNull
  public final TextView tvTotpServiceTimer;

  @NonNull
  public final TextView tvTotpServiceTitle;

  /**
   * Reachable only from bind, so no argument can be null.
   */
  private ItemTotpAccountBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCopyServiceCode, @NonNull FrameLayout layoutServiceIconBg,
      @NonNull TextView tvServiceIconText, @NonNull TextView tvTotpServiceCode,
      @NonNull TextView tvTotpServiceDesc, @NonNull TextView tvTotpServiceTimer,
      @NonNull TextView tvTotpServiceTitle) {
    this.rootView = rootView;
    this.btnCopyServiceCode = btnCopyServiceCode;
    this.layoutServiceIconBg = layoutServiceIconBg;
    this.tvServiceIconText = tvServiceIconText;
    this.tvTotpServiceCode = tvTotpServiceCode;
    this.tvTotpServiceDesc = tvTotpServiceDesc;
    this.tvTotpServiceTimer = tvTotpServiceTimer;
    this.tvTotpServiceTitle = tvTotpServiceTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, the only combination that is valid
   * without a parent.
   */
  @NonNull
  public static ItemTotpAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTotpAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the item root; with true, it would return the parent.
    View root = inflater.inflate(R.layout.item_totp_account, parent, false);
    // parent.addView throws NullPointerException if the flag is true but parent is null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTotpAccountBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnCopyServiceCode;
      Button btnCopyServiceCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyServiceCode == null) {
        break missingId;
      }

      // The generic lookup returns the type of the receiving variable, so a view with this ID of
      // another class throws ClassCastException here instead of taking the break.
      id = R.id.layoutServiceIconBg;
      FrameLayout layoutServiceIconBg = ViewBindings.findChildViewById(rootView, id);
      if (layoutServiceIconBg == null) {
        break missingId;
      }

      id = R.id.tvServiceIconText;
      TextView tvServiceIconText = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceIconText == null) {
        break missingId;
      }

      id = R.id.tvTotpServiceCode;
      TextView tvTotpServiceCode = ViewBindings.findChildViewById(rootView, id);
      if (tvTotpServiceCode == null) {
        break missingId;
      }

      id = R.id.tvTotpServiceDesc;
      TextView tvTotpServiceDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvTotpServiceDesc == null) {
        break missingId;
      }

      id = R.id.tvTotpServiceTimer;
      TextView tvTotpServiceTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTotpServiceTimer == null) {
        break missingId;
      }

      id = R.id.tvTotpServiceTitle;
      TextView tvTotpServiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTotpServiceTitle == null) {
        break missingId;
      }

      // Every lookup returned a view; casting the root throws ClassCastException if it is not a
      // LinearLayout.
      return new ItemTotpAccountBinding((LinearLayout) rootView, btnCopyServiceCode,
          layoutServiceIconBg, tvServiceIconText, tvTotpServiceCode, tvTotpServiceDesc,
          tvTotpServiceTimer, tvTotpServiceTitle);
    }
    // Only the first absent view is named: if both tvTotpServiceDesc and tvTotpServiceTimer are
    // missing, the message ends in id/tvTotpServiceDesc because that lookup runs first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
