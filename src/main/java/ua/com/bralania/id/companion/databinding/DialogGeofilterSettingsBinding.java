/*
 * Binds a ScrollView-rooted layout with one Button, two AndroidX SwitchCompat toggles and three
 * TextViews, exposed as public final fields. bind resolves the six children in declaration order,
 * throws on the first absent ID, and only then builds the instance through the private
 * constructor. The inflate overloads build the tree from R.layout.dialog_geofilter_settings and
 * then delegate to bind. The class keeps no switch state or listeners of its own, so reading or
 * reacting to the toggles is up to the caller.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.bralania.id.companion.R;

/**
 * View binding for the dialog_geofilter_settings layout.
 */
public final class DialogGeofilterSettingsBinding implements ViewBinding {
    @NonNull private final ScrollView rootView;

    @NonNull public final Button btnSaveGeoFilterPolicy;
    /**
     * The layout must provide SwitchCompat or a subclass under this ID, or bind throws
     * ClassCastException.
     */
    @NonNull public final SwitchCompat switchBlockForeign;
    @NonNull public final SwitchCompat switchStepUpNewNetwork;
    @NonNull public final TextView tvCurrentGeoLocation;
    @NonNull public final TextView tvCurrentNetworkType;
    @NonNull public final TextView tvNetworkTrustStatus;

    private DialogGeofilterSettingsBinding(@NonNull ScrollView rootView,
            @NonNull Button btnSaveGeoFilterPolicy,
            @NonNull SwitchCompat switchBlockForeign,
            @NonNull SwitchCompat switchStepUpNewNetwork,
            @NonNull TextView tvCurrentGeoLocation,
            @NonNull TextView tvCurrentNetworkType,
            @NonNull TextView tvNetworkTrustStatus) {
        this.rootView = rootView;
        this.btnSaveGeoFilterPolicy = btnSaveGeoFilterPolicy;
        this.switchBlockForeign = switchBlockForeign;
        this.switchStepUpNewNetwork = switchStepUpNewNetwork;
        this.tvCurrentGeoLocation = tvCurrentGeoLocation;
        this.tvCurrentNetworkType = tvCurrentNetworkType;
        this.tvNetworkTrustStatus = tvNetworkTrustStatus;
    }

    /**
     * Returns the same ScrollView on every call, since the final field is set once in the
     * constructor.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogGeofilterSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and no attaching, the root comes back detached, and its layout_
        // attributes are not turned into LayoutParams because there is no parent to generate them.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogGeofilterSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only for LayoutParams, with attachToRoot false, so the returned
        // view is the root that bind needs rather than the parent.
        View root = inflater.inflate(R.layout.dialog_geofilter_settings, parent, false);
        // attachToParent true requires a non-null parent; otherwise addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogGeofilterSettingsBinding bind(@NonNull View rootView) {
        // Reassigned before each lookup so a failure reports the ID being sought; for example, if
        // only tvCurrentNetworkType were missing, four lookups pass, the fifth throws naming it,
        // and tvNetworkTrustStatus is never checked.
        int id;
        id = R.id.btnSaveGeoFilterPolicy;
        Button btnSaveGeoFilterPolicy = ViewBindings.findChildViewById(rootView, id);
        if (btnSaveGeoFilterPolicy == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.switchBlockForeign;
        SwitchCompat switchBlockForeign = ViewBindings.findChildViewById(rootView, id);
        if (switchBlockForeign == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.switchStepUpNewNetwork;
        SwitchCompat switchStepUpNewNetwork = ViewBindings.findChildViewById(rootView, id);
        if (switchStepUpNewNetwork == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvCurrentGeoLocation;
        TextView tvCurrentGeoLocation = ViewBindings.findChildViewById(rootView, id);
        if (tvCurrentGeoLocation == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvCurrentNetworkType;
        TextView tvCurrentNetworkType = ViewBindings.findChildViewById(rootView, id);
        if (tvCurrentNetworkType == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvNetworkTrustStatus;
        TextView tvNetworkTrustStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvNetworkTrustStatus == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The ScrollView cast is the final check: if the root is another type, it fails with
        // ClassCastException after all six children have been found.
        return new DialogGeofilterSettingsBinding((ScrollView) rootView,
                btnSaveGeoFilterPolicy,
                switchBlockForeign,
                switchStepUpNewNetwork,
                tvCurrentGeoLocation,
                tvCurrentNetworkType,
                tvNetworkTrustStatus);
    }
}
