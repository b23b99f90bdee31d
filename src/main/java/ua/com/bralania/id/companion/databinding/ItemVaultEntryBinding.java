/*
 * Gives typed access to the seven views of the item_vault_entry layout: two FrameLayout buttons
 * for copying and revealing a password, the reveal icon, and four text views for the entry's
 * category badge, masked secret, title and username. Instances come only from bind, reached
 * directly or through an inflate overload. bind locates every child view before calling the
 * private constructor, so every public field of a returned binding is non-null.
 */
package ua.com.bralania.id.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.bralania.id.companion.R;

public final class ItemVaultEntryBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout btnCopyVaultPassword;

    @NonNull
    public final FrameLayout btnRevealVaultPassword;

    @NonNull
    public final ImageView ivRevealVaultIcon;

    @NonNull
    public final TextView tvVaultCategoryBadge;

    @NonNull
    public final TextView tvVaultMaskedSecret;

    @NonNull
    public final TextView tvVaultTitle;

    @NonNull
    public final TextView tvVaultUsername;

    /**
     * Takes already located views; it is private so only bind, which rejects any missing view, can
     * build an instance.
     */
    private ItemVaultEntryBinding(@NonNull LinearLayout rootView,
            @NonNull FrameLayout btnCopyVaultPassword, @NonNull FrameLayout btnRevealVaultPassword,
            @NonNull ImageView ivRevealVaultIcon, @NonNull TextView tvVaultCategoryBadge,
            @NonNull TextView tvVaultMaskedSecret, @NonNull TextView tvVaultTitle,
            @NonNull TextView tvVaultUsername) {
        this.rootView = rootView;
        this.btnCopyVaultPassword = btnCopyVaultPassword;
        this.btnRevealVaultPassword = btnRevealVaultPassword;
        this.ivRevealVaultIcon = ivRevealVaultIcon;
        this.tvVaultCategoryBadge = tvVaultCategoryBadge;
        this.tvVaultMaskedSecret = tvVaultMaskedSecret;
        this.tvVaultTitle = tvVaultTitle;
        this.tvVaultUsername = tvVaultUsername;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVaultEntryBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating without a parent and without attaching; no parent is available
        // to supply layout parameters for the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVaultEntryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false so the inflater returns the inflated root itself; when
        // attachToParent is true the root is added by addView below, and bind still receives that
        // same root.
        View root = inflater.inflate(R.layout.item_vault_entry, parent, false);
        // With attachToParent true the parent argument must be an actual view group, since addView
        // is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVaultEntryBinding bind(@NonNull View rootView) {
        // Stops at the first missing child view and reports its resource name.
        int id;
        // The success path returns from inside the block, so code after the block runs only
        // through a break, with id set to the view that was not found.
        missingId: {
            // The order of checks decides what is reported: if both buttons were missing, the
            // message would name btnCopyVaultPassword, the first one tried.
            id = R.id.btnCopyVaultPassword;
            FrameLayout btnCopyVaultPassword = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyVaultPassword == null) {
                break missingId;
            }

            id = R.id.btnRevealVaultPassword;
            FrameLayout btnRevealVaultPassword = ViewBindings.findChildViewById(rootView, id);
            if (btnRevealVaultPassword == null) {
                break missingId;
            }

            id = R.id.ivRevealVaultIcon;
            ImageView ivRevealVaultIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivRevealVaultIcon == null) {
                break missingId;
            }

            id = R.id.tvVaultCategoryBadge;
            TextView tvVaultCategoryBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvVaultCategoryBadge == null) {
                break missingId;
            }

            id = R.id.tvVaultMaskedSecret;
            TextView tvVaultMaskedSecret = ViewBindings.findChildViewById(rootView, id);
            if (tvVaultMaskedSecret == null) {
                break missingId;
            }

            id = R.id.tvVaultTitle;
            TextView tvVaultTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvVaultTitle == null) {
                break missingId;
            }

            id = R.id.tvVaultUsername;
            TextView tvVaultUsername = ViewBindings.findChildViewById(rootView, id);
            if (tvVaultUsername == null) {
                break missingId;
            }

            // The cast assumes the item_vault_entry root is a LinearLayout; a different root type
            // fails with ClassCastException rather than the missing-view error.
            return new ItemVaultEntryBinding((LinearLayout) rootView, btnCopyVaultPassword,
                    btnRevealVaultPassword, ivRevealVaultIcon, tvVaultCategoryBadge,
                    tvVaultMaskedSecret, tvVaultTitle, tvVaultUsername);
        }
        // getResourceName turns the numeric id into its full package:type/entry name, e.g. a
        // missing tvVaultTitle gives a name ending in id/tvVaultTitle.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as NullPointerException, so a layout lacking a required view surfaces as that
        // type to any caller of bind or inflate.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
