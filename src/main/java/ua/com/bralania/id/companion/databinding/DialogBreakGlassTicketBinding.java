/*
 * Binds a ScrollView-rooted layout with six children: one Button, one ProgressBar and four
 * TextViews, exposed as public final fields that a private constructor sets once. Instances come
 * only from bind, called either on an existing tree or through the inflate overloads, which first
 * build the tree from R.layout.dialog_break_glass_ticket. bind finds the children by ID in
 * declaration order and throws on the first one missing, so a returned binding has no null fields.
 * The class does no drawing or updating itself; it only hands the views to callers.
 */
package ua.com.bralania.id.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.bralania.id.companion.R;

/**
 * View binding for the dialog_break_glass_ticket layout.
 */
public final class DialogBreakGlassTicketBinding implements ViewBinding {
    @NonNull private final ScrollView rootView;

    @NonNull public final Button btnCloseBreakGlassDialog;
    /**
     * bind throws ClassCastException if the view under this ID is not a ProgressBar or a subclass
     * of it.
     */
    @NonNull public final ProgressBar pbBreakGlassCountdown;
    @NonNull public final TextView tvBreakGlassNumericCode;
    @NonNull public final TextView tvBreakGlassSubtitle;
    @NonNull public final TextView tvBreakGlassTicketId;
    @NonNull public final TextView tvBreakGlassTimer;

    private DialogBreakGlassTicketBinding(@NonNull ScrollView rootView,
            @NonNull Button btnCloseBreakGlassDialog,
            @NonNull ProgressBar pbBreakGlassCountdown,
            @NonNull TextView tvBreakGlassNumericCode,
            @NonNull TextView tvBreakGlassSubtitle,
            @NonNull TextView tvBreakGlassTicketId,
            @NonNull TextView tvBreakGlassTimer) {
        this.rootView = rootView;
        this.btnCloseBreakGlassDialog = btnCloseBreakGlassDialog;
        this.pbBreakGlassCountdown = pbBreakGlassCountdown;
        this.tvBreakGlassNumericCode = tvBreakGlassNumericCode;
        this.tvBreakGlassSubtitle = tvBreakGlassSubtitle;
        this.tvBreakGlassTicketId = tvBreakGlassTicketId;
        this.tvBreakGlassTimer = tvBreakGlassTimer;
    }

    /**
     * Covariant override of ViewBinding.getRoot that returns the ScrollView stored by bind without
     * a further cast.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogBreakGlassTicketBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogBreakGlassTicketBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the inflated root itself; the parent,
        // if one is given, only supplies its LayoutParams.
        View root = inflater.inflate(R.layout.dialog_break_glass_ticket, parent, false);
        // A true flag needs a non-null parent, or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogBreakGlassTicketBinding bind(@NonNull View rootView) {
        // Holds the ID currently being looked up so a failure message names it; for instance, a
        // layout without tvBreakGlassTicketId passes the first four lookups and throws on the
        // fifth with that name.
        int id;
        id = R.id.btnCloseBreakGlassDialog;
        Button btnCloseBreakGlassDialog = ViewBindings.findChildViewById(rootView, id);
        if (btnCloseBreakGlassDialog == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.pbBreakGlassCountdown;
        ProgressBar pbBreakGlassCountdown = ViewBindings.findChildViewById(rootView, id);
        if (pbBreakGlassCountdown == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvBreakGlassNumericCode;
        TextView tvBreakGlassNumericCode = ViewBindings.findChildViewById(rootView, id);
        if (tvBreakGlassNumericCode == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvBreakGlassSubtitle;
        TextView tvBreakGlassSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (tvBreakGlassSubtitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvBreakGlassTicketId;
        TextView tvBreakGlassTicketId = ViewBindings.findChildViewById(rootView, id);
        if (tvBreakGlassTicketId == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        id = R.id.tvBreakGlassTimer;
        TextView tvBreakGlassTimer = ViewBindings.findChildViewById(rootView, id);
        if (tvBreakGlassTimer == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The cast to ScrollView comes after all six lookups, so a wrong root type shows up as
        // ClassCastException only once every child has been found.
        return new DialogBreakGlassTicketBinding((ScrollView) rootView,
                btnCloseBreakGlassDialog,
                pbBreakGlassCountdown,
                tvBreakGlassNumericCode,
                tvBreakGlassSubtitle,
                tvBreakGlassTicketId,
                tvBreakGlassTimer);
    }
}
