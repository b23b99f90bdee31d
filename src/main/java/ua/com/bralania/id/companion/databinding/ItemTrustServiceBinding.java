/*
 * Wraps the item_trust_service layout so callers reach its icon and four text views through typed
 * fields instead of repeated lookups. Either inflate overload ends in bind, and bind is the only
 * code that calls the private constructor. bind finds every required child before building the
 * object, so a returned instance never holds a null view; if a child is missing, it throws
 * instead.
 */
package ua.com.bralania.id.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.bralania.id.companion.R;

public final class ItemTrustServiceBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivServiceIcon;

    @NonNull
    public final TextView tvServiceAuthMethod;

    @NonNull
    public final TextView tvServiceName;

    @NonNull
    public final TextView tvServiceRole;

    @NonNull
    public final TextView tvServiceStatus;

    /**
     * Private so that each instance comes out of bind, after all five child views have been found.
     */
    private ItemTrustServiceBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivServiceIcon,
            @NonNull TextView tvServiceAuthMethod, @NonNull TextView tvServiceName,
            @NonNull TextView tvServiceRole, @NonNull TextView tvServiceStatus) {
        this.rootView = rootView;
        this.ivServiceIcon = ivServiceIcon;
        this.tvServiceAuthMethod = tvServiceAuthMethod;
        this.tvServiceName = tvServiceName;
        this.tvServiceRole = tvServiceRole;
        this.tvServiceStatus = tvServiceStatus;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTrustServiceBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the returned root is detached and the caller must add it to
        // a view group itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTrustServiceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false even when attachToParent is true: the parent only supplies layout
        // parameters, and attaching happens separately below, so bind always receives the inflated
        // layout root rather than the parent that an attaching inflate would return.
        View root = inflater.inflate(R.layout.item_trust_service, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTrustServiceBinding bind(@NonNull View rootView) {
        // Stops at the first missing child view and reports its resource name.
        int id;
        missingId: {
            // Each lookup stores its resource id in id first, so a break leaves id naming exactly
            // the view that was not found; views are checked in this fixed order.
            id = R.id.ivServiceIcon;
            ImageView ivServiceIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivServiceIcon == null) {
                break missingId;
            }

            id = R.id.tvServiceAuthMethod;
            TextView tvServiceAuthMethod = ViewBindings.findChildViewById(rootView, id);
            if (tvServiceAuthMethod == null) {
                break missingId;
            }

            id = R.id.tvServiceName;
            TextView tvServiceName = ViewBindings.findChildViewById(rootView, id);
            if (tvServiceName == null) {
                break missingId;
            }

            id = R.id.tvServiceRole;
            TextView tvServiceRole = ViewBindings.findChildViewById(rootView, id);
            if (tvServiceRole == null) {
                break missingId;
            }

            id = R.id.tvServiceStatus;
            TextView tvServiceStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvServiceStatus == null) {
                break missingId;
            }

            // The cast requires the layout root to be a LinearLayout; any other root type throws
            // ClassCastException here.
            return new ItemTrustServiceBinding((LinearLayout) rootView, ivServiceIcon,
                    tvServiceAuthMethod, tvServiceName, tvServiceRole, tvServiceStatus);
        }
        // Turns the numeric id into its full resource name, e.g. a missing tvServiceRole gives a
        // message ending in id/tvServiceRole.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
