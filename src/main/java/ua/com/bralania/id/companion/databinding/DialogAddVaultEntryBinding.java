/*
 * Wraps an inflated layout whose root is a ScrollView and exposes eleven of its child views as
 * public final fields: six EditTexts, four Buttons and one LinearLayout. Callers either pass a
 * LayoutInflater to an inflate overload, which builds the view tree and hands it to bind, or call
 * bind on a tree they already have. bind resolves every child by resource ID before the private
 * constructor runs, so a returned instance never holds a null field. Each field is assigned once,
 * so the binding stays tied to the one view tree it was built from.
 */
package ua.com.bralania.id.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.bralania.id.companion.R;

/**
 * View binding for the dialog_add_vault_entry layout.
 */
public final class DialogAddVaultEntryBinding implements ViewBinding {
    /**
     * Typed as ScrollView because bind casts the root, so getRoot can return it without a further
     * cast.
     */
    @NonNull private final ScrollView rootView;

    @NonNull public final Button btnCancelVaultAdd;
    @NonNull public final LinearLayout btnOpen1PasswordStudio;
    @NonNull public final Button btnQuickGenerateForVault;
    @NonNull public final Button btnSaveVaultEntry;
    @NonNull public final Button btnToggleVaultPasswordVisibility;
    @NonNull public final EditText etVaultNotes;
    @NonNull public final EditText etVaultPassword;
    @NonNull public final EditText etVaultTitle;
    @NonNull public final EditText etVaultTotpSeed;
    @NonNull public final EditText etVaultUsername;
    @NonNull public final EditText etVaultWebsite;

    /**
     * Private, so instances come only from bind, whether called directly or through inflate, and
     * every argument has already passed its null check.
     */
    private DialogAddVaultEntryBinding(@NonNull ScrollView rootView,
            @NonNull Button btnCancelVaultAdd,
            @NonNull LinearLayout btnOpen1PasswordStudio,
            @NonNull Button btnQuickGenerateForVault,
            @NonNull Button btnSaveVaultEntry,
            @NonNull Button btnToggleVaultPasswordVisibility,
            @NonNull EditText etVaultNotes,
            @NonNull EditText etVaultPassword,
            @NonNull EditText etVaultTitle,
            @NonNull EditText etVaultTotpSeed,
            @NonNull EditText etVaultUsername,
            @NonNull EditText etVaultWebsite) {
        this.rootView = rootView;
        this.btnCancelVaultAdd = btnCancelVaultAdd;
        this.btnOpen1PasswordStudio = btnOpen1PasswordStudio;
        this.btnQuickGenerateForVault = btnQuickGenerateForVault;
        this.btnSaveVaultEntry = btnSaveVaultEntry;
        this.btnToggleVaultPasswordVisibility = btnToggleVaultPasswordVisibility;
        this.etVaultNotes = etVaultNotes;
        this.etVaultPassword = etVaultPassword;
        this.etVaultTitle = etVaultTitle;
        this.etVaultTotpSeed = etVaultTotpSeed;
        this.etVaultUsername = etVaultUsername;
        this.etVaultWebsite = etVaultWebsite;
    }

    /**
     * Overrides ViewBinding.getRoot with the narrower ScrollView return type, which Java allows as
     * a covariant return.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * With a null parent, the root's layout_ attributes have no parent to generate LayoutParams,
     * and the returned root is left detached.
     */
    @NonNull
    public static DialogAddVaultEntryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAddVaultEntryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so this call returns the inflated root rather than the
        // parent, and bind needs the root; a non-null parent only supplies LayoutParams here.
        View root = inflater.inflate(R.layout.dialog_add_vault_entry, parent, false);
        // attachToParent true requires a non-null parent, or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up the children in a fixed order and stops at the first missing one; for example, if
     * only etVaultTitle were absent, seven lookups succeed, the eighth throws with that ID's name,
     * and the last three are never checked.
     */
    @NonNull
    public static DialogAddVaultEntryBinding bind(@NonNull View rootView) {
        // Reassigned before each lookup so the failure message names the ID that was not found.
        int id;
        id = R.id.btnCancelVaultAdd;
        // findChildViewById is generic, so its result is cast to the declared type; a view of
        // another class under this ID throws ClassCastException here, not the NullPointerException
        // below.
        Button btnCancelVaultAdd = ViewBindings.findChildViewById(rootView, id);
        if (btnCancelVaultAdd == null) {
            // getResourceName gives the package:id/name form, so the stack trace shows which
            // layout ID is absent.
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.btnOpen1PasswordStudio;
        LinearLayout btnOpen1PasswordStudio = ViewBindings.findChildViewById(rootView, id);
        if (btnOpen1PasswordStudio == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.btnQuickGenerateForVault;
        Button btnQuickGenerateForVault = ViewBindings.findChildViewById(rootView, id);
        if (btnQuickGenerateForVault == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.btnSaveVaultEntry;
        Button btnSaveVaultEntry = ViewBindings.findChildViewById(rootView, id);
        if (btnSaveVaultEntry == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.btnToggleVaultPasswordVisibility;
        Button btnToggleVaultPasswordVisibility = ViewBindings.findChildViewById(rootView, id);
        if (btnToggleVaultPasswordVisibility == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.etVaultNotes;
        EditText etVaultNotes = ViewBindings.findChildViewById(rootView, id);
        if (etVaultNotes == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.etVaultPassword;
        EditText etVaultPassword = ViewBindings.findChildViewById(rootView, id);
        if (etVaultPassword == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.etVaultTitle;
        EditText etVaultTitle = ViewBindings.findChildViewById(rootView, id);
        if (etVaultTitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.etVaultTotpSeed;
        EditText etVaultTotpSeed = ViewBindings.findChildViewById(rootView, id);
        if (etVaultTotpSeed == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.etVaultUsername;
        EditText etVaultUsername = ViewBindings.findChildViewById(rootView, id);
        if (etVaultUsername == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.etVaultWebsite;
        EditText etVaultWebsite = ViewBindings.findChildViewById(rootView, id);
        if (etVaultWebsite == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The root cast runs only after all eleven lookups pass, so a root that is not a
        // ScrollView fails here with ClassCastException even when every child exists.
        return new DialogAddVaultEntryBinding((ScrollView) rootView,
                btnCancelVaultAdd,
                btnOpen1PasswordStudio,
                btnQuickGenerateForVault,
                btnSaveVaultEntry,
                btnToggleVaultPasswordVisibility,
                etVaultNotes,
                etVaultPassword,
                etVaultTitle,
                etVaultTotpSeed,
                etVaultUsername,
                etVaultWebsite);
    }
}
