/*
 * Binds a small ScrollView-rooted layout with one Button and one TextView, which bind finds by ID
 * and a private constructor stores in public final fields. Both inflate overloads build the tree
 * from R.layout.dialog_enclave_diagnostics and then call bind, so every instance has passed the
 * same lookups.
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
 * View binding for the dialog_enclave_diagnostics layout.
 */
public final class DialogEnclaveDiagnosticsBinding implements ViewBinding {
    @NonNull private final ScrollView rootView;

    @NonNull public final Button btnCloseDiagnostic;
    @NonNull public final TextView tvDiagnosticScore;

    private DialogEnclaveDiagnosticsBinding(@NonNull ScrollView rootView,
            @NonNull Button btnCloseDiagnostic,
            @NonNull TextView tvDiagnosticScore) {
        this.rootView = rootView;
        this.btnCloseDiagnostic = btnCloseDiagnostic;
        this.tvDiagnosticScore = tvDiagnosticScore;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogEnclaveDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogEnclaveDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the new root, which bind needs, instead of the
        // parent; attaching, when requested, is done by addView below and needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_enclave_diagnostics, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up btnCloseDiagnostic before tvDiagnosticScore; if both are absent, the error names
     * only btnCloseDiagnostic, because the first failure throws.
     */
    @NonNull
    public static DialogEnclaveDiagnosticsBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.btnCloseDiagnostic;
        Button btnCloseDiagnostic = ViewBindings.findChildViewById(rootView, id);
        if (btnCloseDiagnostic == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvDiagnosticScore;
        TextView tvDiagnosticScore = ViewBindings.findChildViewById(rootView, id);
        if (tvDiagnosticScore == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The root cast is done last, so a root other than a ScrollView throws ClassCastException
        // after both children have been found.
        return new DialogEnclaveDiagnosticsBinding((ScrollView) rootView,
                btnCloseDiagnostic,
                tvDiagnosticScore);
    }
}
