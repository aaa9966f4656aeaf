/*
 * Base for settings screens, sharing session checks, a slide-in status message and helpers that
 * tie setting widgets to ValueHolder values. Checkbox, switch and spinner bindings write back to
 * their holder on every change. Text and integer fields are only filled; their values reach the
 * holder through validateString or validateInteger once they pass validation. Subclasses supply
 * setupActionBar, which runs once the activity exists and a session is present. They can call
 * hideKeyboardOnTouch on a layout so that touches outside text fields close the soft keyboard.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.config2.Credentials;
import app.config2.ValueHolder;
import app.routing.DeviceUtils;
import app.task.StatusCode;
import app.widget.CredentialSetting;

import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.SettingCheckBox;
import com.ralrerix.android.ui.view.setting.SettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;

public abstract class SettingsFragment extends SessionFragment {
    /**
     * Stays null unless a subclass assigns it; showMessage does nothing while it is null.
     */
    protected TextView messageView;

    public boolean isSaveEnabled() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isSessionMissing()) {
            return;
        }

        setupActionBar(DeviceUtils.getActionBar(getActivity()));
    }

    protected abstract void setupActionBar(androidx.appcompat.app.ActionBar actionBar);

    /**
     * Slides the message view down from one own height above its place over 400 ms, then, 3000 ms
     * later, slides it back up and hides it. A null message, a missing message view or a fragment
     * with no view skips all of this.
     */
    protected void showMessage(String message) {
        if (message != null && messageView != null && getView() != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            TranslateAnimation anim = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(400);
            messageView.startAnimation(anim);
            messageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TranslateAnimation anim = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
                    anim.setDuration(400);
                    messageView.startAnimation(anim);
                    messageView.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    protected void bindCheckBox(SettingCheckBox checkBox, final ValueHolder<Boolean> holder) {
        checkBox.setChecked(holder.getValue());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                holder.setValue(isChecked);
            }
        });
    }

    protected void bindPreference(CredentialSetting preference, Credentials credentials, boolean present, int title) {
        preference.bind(credentials, present);
        preference.setTitle(title);
        // Persistence is switched off when the "npc" boolean setting is true.
        preference.setShouldPersist(!AppHolder.getJsonWrapper().getBooleanSetting("npc").getValue());
    }

    protected void bindIntegerField(IntegerSettingEditText field, ValueHolder<Integer> holder, int title) {
        // Integer fields bound this way accept 1 through 9999.
        bindIntegerEditText(field, holder, 1, 9999, title);
    }

    /**
     * Only fills the field and sets its range; the holder is updated later, by validateInteger.
     */
    protected void bindIntegerEditText(IntegerSettingEditText field, ValueHolder<Integer> holder,
                                       int min, int max, int title) {
        field.setTitle(getResources().getString(title));
        field.setText(String.valueOf(holder.getValue()));
        field.setRange(min, max);
    }

    protected void bindSpinner(SettingSpinner spinner, final ArrayAdapter<StatusCode> adapter,
                                  final ValueHolder<Integer> holder, int title) {
        StatusCode current = null;
        // Picks the first adapter item whose code equals the holder's value. With codes 0, 1 and 2
        // and a holder value of 2, the third item is selected. If none matches, current stays null
        // and getPosition returns -1.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getCode() == holder.getValue()) {
                current = adapter.getItem(i);
                break;
            }
        }
        spinner.setTitle(getResources().getString(title));
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(current));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                final StatusCode item = adapter.getItem(position);
                // Every selection writes the chosen item's code into the holder.
                holder.setValue(item.getCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    protected void bindEditText(SettingEditText field, ValueHolder<String> holder, int title) {
        field.setTitle(getResources().getString(title));
        field.setText(holder.getValue());
    }

    protected void bindSwitchInt(SettingSwitch switchView, final ValueHolder<Integer> holder, final int value) {
        // The switch is on when the holder equals value; for a value of 4, checking stores 4 and
        // unchecking stores 0.
        switchView.setChecked(holder.getValue() == value);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int result = 0;
                if (isChecked) {
                    result = value;
                }
                holder.setValue(result);
            }
        });
    }

    protected void bindSwitch(SettingSwitch switchView, final ValueHolder<Boolean> holder) {
        switchView.setChecked(holder.getValue());
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                holder.setValue(isChecked);
            }
        });
    }

    protected String validateInteger(IntegerSettingEditText field, ValueHolder<Integer> holder) {
        // validate returns null for valid input and an error text otherwise. That text is prefixed
        // with the field title and a space, and the holder keeps its old value. On success the
        // field text is parsed with Integer.valueOf.
        String result = field.validate();
        if (result != null) {
            result = field.getTitle() + " " + result;
        } else {
            holder.setValue(Integer.valueOf(field.getText()));
        }

        return result;
    }

    protected String validateString(SettingEditText field, ValueHolder<String> holder) {
        // Same contract as validateInteger, but it stores the raw text.
        String result = field.validate();
        if (result != null) {
            result = field.getTitle() + " " + result;
        } else {
            holder.setValue(field.getText());
        }

        return result;
    }

    /**
     * The host activity must be a SettingActivity, or the cast throws ClassCastException.
     */
    protected void setToolbarTitle(String title) {
        ((SettingActivity) getActivity()).setActionBarTitle(title);
    }

    protected void hideKeyboardOnTouch(View view) {
        // Returns before visiting children, so a SettingEditText and everything inside it keep
        // their own touch handling.
        if (view instanceof SettingEditText) {
            return;
        }

        // Plain EditText views get no listener, so touching a text field leaves the keyboard open.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View currentFocus = SettingsFragment.this.getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                    // Returning false leaves the touch unconsumed, so the view still handles it as
                    // usual.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                hideKeyboardOnTouch(innerView);
            }
        }
    }
}
