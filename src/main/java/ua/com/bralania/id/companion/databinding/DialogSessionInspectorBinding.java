/*
 * Binds the dialog_session_inspector layout, whose root must be a ScrollView and must contain two
 * buttons and seven text views; these become final fields. inflate creates the view tree without
 * letting the inflater attach it, then passes the root to bind. bind looks up each widget by ID in
 * a fixed order and either builds the binding or throws a NullPointerException with the resource
 * name of the first widget it could not find. The object holds only view references and never
 * changes after construction.
 */
package ua.com.bralania.id.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.bralania.id.companion.R;

/**
 * Generic ViewBinding callers see the root as a plain View; callers of this class get it typed as
 * ScrollView through the covariant getRoot.
 */
public final class DialogSessionInspectorBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCloseInspector;

  @NonNull
  public final Button btnRevokeThisSession;

  @NonNull
  public final TextView tvInspectorAuthMethod;

  @NonNull
  public final TextView tvInspectorClient;

  @NonNull
  public final TextView tvInspectorDbscStatus;

  @NonNull
  public final TextView tvInspectorDeviceIcon;

  @NonNull
  public final TextView tvInspectorIp;

  @NonNull
  public final TextView tvInspectorStatusBadge;

  @NonNull
  public final TextView tvInspectorTitle;

  /**
   * Only bind calls this, after confirming every argument is non-null, which keeps the NonNull
   * annotations on the fields true.
   */
  private DialogSessionInspectorBinding(@NonNull ScrollView rootView,
      @NonNull Button btnCloseInspector, @NonNull Button btnRevokeThisSession,
      @NonNull TextView tvInspectorAuthMethod, @NonNull TextView tvInspectorClient,
      @NonNull TextView tvInspectorDbscStatus, @NonNull TextView tvInspectorDeviceIcon,
      @NonNull TextView tvInspectorIp, @NonNull TextView tvInspectorStatusBadge,
      @NonNull TextView tvInspectorTitle) {
    this.rootView = rootView;
    this.btnCloseInspector = btnCloseInspector;
    this.btnRevokeThisSession = btnRevokeThisSession;
    this.tvInspectorAuthMethod = tvInspectorAuthMethod;
    this.tvInspectorClient = tvInspectorClient;
    this.tvInspectorDbscStatus = tvInspectorDbscStatus;
    this.tvInspectorDeviceIcon = tvInspectorDeviceIcon;
    this.tvInspectorIp = tvInspectorIp;
    this.tvInspectorStatusBadge = tvInspectorStatusBadge;
    this.tvInspectorTitle = tvInspectorTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no parent-derived layout params, so use the three-argument form
   * when the target container is known.
   */
  @NonNull
  public static DialogSessionInspectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSessionInspectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate's return value equal to the layout root; with true, it would
    // return the parent, and bind would receive the wrong view.
    View root = inflater.inflate(R.layout.dialog_session_inspector, parent, false);
    // A true flag with a null parent throws NullPointerException here, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSessionInspectorBinding bind(@NonNull View rootView) {
    int id;
    // A break from any null check skips the constructor call and lands on the error path below
    // with id still set.
    missingId: {
      id = R.id.btnCloseInspector;
      Button btnCloseInspector = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseInspector == null) {
        break missingId;
      }

      id = R.id.btnRevokeThisSession;
      Button btnRevokeThisSession = ViewBindings.findChildViewById(rootView, id);
      if (btnRevokeThisSession == null) {
        break missingId;
      }

      id = R.id.tvInspectorAuthMethod;
      TextView tvInspectorAuthMethod = ViewBindings.findChildViewById(rootView, id);
      if (tvInspectorAuthMethod == null) {
        break missingId;
      }

      id = R.id.tvInspectorClient;
      TextView tvInspectorClient = ViewBindings.findChildViewById(rootView, id);
      if (tvInspectorClient == null) {
        break missingId;
      }

      id = R.id.tvInspectorDbscStatus;
      TextView tvInspectorDbscStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvInspectorDbscStatus == null) {
        break missingId;
      }

      id = R.id.tvInspectorDeviceIcon;
      TextView tvInspectorDeviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvInspectorDeviceIcon == null) {
        break missingId;
      }

      id = R.id.tvInspectorIp;
      TextView tvInspectorIp = ViewBindings.findChildViewById(rootView, id);
      if (tvInspectorIp == null) {
        break missingId;
      }

      id = R.id.tvInspectorStatusBadge;
      TextView tvInspectorStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvInspectorStatusBadge == null) {
        break missingId;
      }

      id = R.id.tvInspectorTitle;
      TextView tvInspectorTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvInspectorTitle == null) {
        break missingId;
      }

      // Reaching this point means all nine lookups returned views; the cast throws
      // ClassCastException if the root is not a ScrollView.
      return new DialogSessionInspectorBinding((ScrollView) rootView, btnCloseInspector,
          btnRevokeThisSession, tvInspectorAuthMethod, tvInspectorClient, tvInspectorDbscStatus,
          tvInspectorDeviceIcon, tvInspectorIp, tvInspectorStatusBadge, tvInspectorTitle);
    }
    // For example, if tvInspectorIp is absent, id still equals R.id.tvInspectorIp, and the message
    // ends with that resource's package:id/tvInspectorIp name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
