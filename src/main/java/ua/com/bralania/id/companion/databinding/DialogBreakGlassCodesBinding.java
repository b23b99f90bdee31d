/*
 * Binds a ScrollView-rooted layout holding two Buttons and one TextView. bind resolves all three
 * by ID and passes them to a private constructor that stores them in public final fields. Both
 * inflate overloads build the tree from R.layout.dialog_break_glass_codes and then call bind, so
 * every path to an instance goes through the same null and type checks.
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
 * View binding for the dialog_break_glass_codes layout.
 */
public final class DialogBreakGlassCodesBinding implements ViewBinding {
    @NonNull private final ScrollView rootView;

    @NonNull public final Button btnCloseBreakGlass;
    @NonNull public final Button btnCopyBreakGlassCodes;
    @NonNull public final TextView tvBreakGlassCodesText;

    private DialogBreakGlassCodesBinding(@NonNull ScrollView rootView,
            @NonNull Button btnCloseBreakGlass,
            @NonNull Button btnCopyBreakGlassCodes,
            @NonNull TextView tvBreakGlassCodesText) {
        this.rootView = rootView;
        this.btnCloseBreakGlass = btnCloseBreakGlass;
        this.btnCopyBreakGlassCodes = btnCopyBreakGlassCodes;
        this.tvBreakGlassCodesText = tvBreakGlassCodesText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogBreakGlassCodesBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not turned into LayoutParams; callers
        // who need them should use the three-argument overload.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogBreakGlassCodesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the call returns the new root, not the parent; attaching
        // happens next, and only when it is asked for.
        View root = inflater.inflate(R.layout.dialog_break_glass_codes, parent, false);
        // attachToParent true with a null parent throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks btnCloseBreakGlass, then btnCopyBreakGlassCodes, then tvBreakGlassCodesText; the
     * first absent one aborts with a NullPointerException naming its ID, and any later ones are
     * not looked up.
     */
    @NonNull
    public static DialogBreakGlassCodesBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.btnCloseBreakGlass;
        Button btnCloseBreakGlass = ViewBindings.findChildViewById(rootView, id);
        if (btnCloseBreakGlass == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.btnCopyBreakGlassCodes;
        Button btnCopyBreakGlassCodes = ViewBindings.findChildViewById(rootView, id);
        if (btnCopyBreakGlassCodes == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvBreakGlassCodesText;
        TextView tvBreakGlassCodesText = ViewBindings.findChildViewById(rootView, id);
        if (tvBreakGlassCodesText == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The ScrollView cast is the last check: a root of another type throws ClassCastException
        // after all three children have been found.
        return new DialogBreakGlassCodesBinding((ScrollView) rootView,
                btnCloseBreakGlass,
                btnCopyBreakGlassCodes,
                tvBreakGlassCodesText);
    }
}
