/*
 * Wraps an inflated dialog_password_generator layout, whose root must be a ScrollView, and exposes
 * its fifteen required child widgets as final fields so callers avoid repeated findViewById
 * lookups. Both inflate overloads create the view tree and hand its root to bind. bind resolves
 * every widget by resource ID inside a labeled block and calls the private constructor only once
 * all of them are found. The first absent widget stops binding with a NullPointerException naming
 * its resource, so an instance never holds a null view.
 */
package ua.com.bralania.id.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.bralania.id.companion.R;

/**
 * Implements ViewBinding so generic code can reach the layout root through getRoot without knowing
 * this concrete type.
 */
public final class DialogPasswordGeneratorBinding implements ViewBinding {
  /**
   * Kept private and returned only through getRoot; it is typed as ScrollView because bind casts
   * the incoming root to that class.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCopyGeneratedPassword;

  @NonNull
  public final Button btnRegeneratePassword;

  @NonNull
  public final CheckBox cbAvoidAmbiguous;

  @NonNull
  public final CheckBox cbDigits;

  @NonNull
  public final CheckBox cbLower;

  @NonNull
  public final CheckBox cbSpecial;

  @NonNull
  public final CheckBox cbUpper;

  @NonNull
  public final RadioButton rbTypePassphrase;

  @NonNull
  public final RadioButton rbTypePin;

  @NonNull
  public final RadioButton rbTypeSymbols;

  @NonNull
  public final RadioGroup rgPasswordType;

  @NonNull
  public final SeekBar seekPasswordLength;

  @NonNull
  public final TextView tvGeneratedPasswordPreview;

  @NonNull
  public final TextView tvPasswordEntropyBadge;

  @NonNull
  public final TextView tvPasswordLengthLabel;

  /**
   * Private, so bind is the only way to build an instance, and every argument has already been
   * null-checked.
   */
  private DialogPasswordGeneratorBinding(@NonNull ScrollView rootView,
      @NonNull Button btnCopyGeneratedPassword, @NonNull Button btnRegeneratePassword,
      @NonNull CheckBox cbAvoidAmbiguous, @NonNull CheckBox cbDigits, @NonNull CheckBox cbLower,
      @NonNull CheckBox cbSpecial, @NonNull CheckBox cbUpper, @NonNull RadioButton rbTypePassphrase,
      @NonNull RadioButton rbTypePin, @NonNull RadioButton rbTypeSymbols,
      @NonNull RadioGroup rgPasswordType, @NonNull SeekBar seekPasswordLength,
      @NonNull TextView tvGeneratedPasswordPreview, @NonNull TextView tvPasswordEntropyBadge,
      @NonNull TextView tvPasswordLengthLabel) {
    this.rootView = rootView;
    this.btnCopyGeneratedPassword = btnCopyGeneratedPassword;
    this.btnRegeneratePassword = btnRegeneratePassword;
    this.cbAvoidAmbiguous = cbAvoidAmbiguous;
    this.cbDigits = cbDigits;
    this.cbLower = cbLower;
    this.cbSpecial = cbSpecial;
    this.cbUpper = cbUpper;
    this.rbTypePassphrase = rbTypePassphrase;
    this.rbTypePin = rbTypePin;
    this.rbTypeSymbols = rbTypeSymbols;
    this.rgPasswordType = rgPasswordType;
    this.seekPasswordLength = seekPasswordLength;
    this.tvGeneratedPasswordPreview = tvGeneratedPasswordPreview;
    this.tvPasswordEntropyBadge = tvPasswordEntropyBadge;
    this.tvPasswordLengthLabel = tvPasswordLengthLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Has no parent, so the root gets no container-derived layout params until it is added
   * somewhere.
   */
  @NonNull
  public static DialogPasswordGeneratorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it
   * directly.
   */
  @NonNull
  public static DialogPasswordGeneratorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when a parent is given. The parent still shapes the layout params, but
    // inflate then returns the layout root rather than the parent, and that root is what bind must
    // cast to ScrollView.
    View root = inflater.inflate(R.layout.dialog_password_generator, parent, false);
    // Attaches by hand after inflation so that the view handed to bind is the layout root in both
    // cases.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view inflated elsewhere, but it must be this layout's root, since lookups run only
   * below it and it is cast to ScrollView.
   */
  @NonNull
  public static DialogPasswordGeneratorBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it still identifies the widget that
    // failed.
    int id;
    // Each lookup stores its ID first and then breaks out on null; lookups follow field order, so
    // only the first missing widget is reported.
    missingId: {
      id = R.id.btnCopyGeneratedPassword;
      Button btnCopyGeneratedPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyGeneratedPassword == null) {
        break missingId;
      }

      id = R.id.btnRegeneratePassword;
      Button btnRegeneratePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnRegeneratePassword == null) {
        break missingId;
      }

      id = R.id.cbAvoidAmbiguous;
      CheckBox cbAvoidAmbiguous = ViewBindings.findChildViewById(rootView, id);
      if (cbAvoidAmbiguous == null) {
        break missingId;
      }

      id = R.id.cbDigits;
      CheckBox cbDigits = ViewBindings.findChildViewById(rootView, id);
      if (cbDigits == null) {
        break missingId;
      }

      id = R.id.cbLower;
      CheckBox cbLower = ViewBindings.findChildViewById(rootView, id);
      if (cbLower == null) {
        break missingId;
      }

      id = R.id.cbSpecial;
      CheckBox cbSpecial = ViewBindings.findChildViewById(rootView, id);
      if (cbSpecial == null) {
        break missingId;
      }

      id = R.id.cbUpper;
      CheckBox cbUpper = ViewBindings.findChildViewById(rootView, id);
      if (cbUpper == null) {
        break missingId;
      }

      id = R.id.rbTypePassphrase;
      RadioButton rbTypePassphrase = ViewBindings.findChildViewById(rootView, id);
      if (rbTypePassphrase == null) {
        break missingId;
      }

      id = R.id.rbTypePin;
      RadioButton rbTypePin = ViewBindings.findChildViewById(rootView, id);
      if (rbTypePin == null) {
        break missingId;
      }

      id = R.id.rbTypeSymbols;
      RadioButton rbTypeSymbols = ViewBindings.findChildViewById(rootView, id);
      if (rbTypeSymbols == null) {
        break missingId;
      }

      id = R.id.rgPasswordType;
      RadioGroup rgPasswordType = ViewBindings.findChildViewById(rootView, id);
      if (rgPasswordType == null) {
        break missingId;
      }

      id = R.id.seekPasswordLength;
      SeekBar seekPasswordLength = ViewBindings.findChildViewById(rootView, id);
      if (seekPasswordLength == null) {
        break missingId;
      }

      id = R.id.tvGeneratedPasswordPreview;
      TextView tvGeneratedPasswordPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvGeneratedPasswordPreview == null) {
        break missingId;
      }

      id = R.id.tvPasswordEntropyBadge;
      TextView tvPasswordEntropyBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPasswordEntropyBadge == null) {
        break missingId;
      }

      id = R.id.tvPasswordLengthLabel;
      TextView tvPasswordLengthLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPasswordLengthLabel == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded; the cast throws ClassCastException if the
      // root is not a ScrollView.
      return new DialogPasswordGeneratorBinding((ScrollView) rootView, btnCopyGeneratedPassword,
          btnRegeneratePassword, cbAvoidAmbiguous, cbDigits, cbLower, cbSpecial, cbUpper,
          rbTypePassphrase, rbTypePin, rbTypeSymbols, rgPasswordType, seekPasswordLength,
          tvGeneratedPasswordPreview, tvPasswordEntropyBadge, tvPasswordLengthLabel);
    }
    // Reached only by a break. getResourceName turns the saved ID into package:id/entry form, so a
    // missing seekPasswordLength gives "Missing required view with ID:
    // <package>:id/seekPasswordLength".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
