/*
 * Checks a new password live against the user-settings policy: a minimum length and optional
 * digit, non-word-character and uppercase rules, each of which the policy can turn on or off. A
 * TextWatcher re-evaluates every rule on each keystroke and restyles its row, keeping one state
 * per rule. onSubmit accepts only when all four states are VALID, then reports success, opens
 * PasswordReuseFragment with the input for confirmation and clears the form; otherwise it restyles
 * the rules so the failing ones show as invalid. A rule the policy turns off is always treated as
 * VALID.
 */
package app.auth;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.config2.DataPolicy;
import com.ralrerix.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordRulesFragment extends BaseEditFragment {
    /**
     * UNKNOWN means not yet evaluated or just reset. INVALID is drawn like UNKNOWN while typing
     * and gets its own icon only after a failed submit.
     */
    private enum RuleState {
        UNKNOWN,
        VALID,
        INVALID
    }

    /**
     * Used with find(), so one matching character anywhere passes. In Java \W is anything outside
     * [a-zA-Z_0-9]: "é" or a space counts as a symbol, "_" does not.
     */
    private static final Pattern digitPattern = Pattern.compile("\\d");
    private static final Pattern nonWordPattern = Pattern.compile("\\W");
    private static final Pattern uppercasePattern = Pattern.compile("[A-Z]");

    private DataPolicy policy;
    private PasswordReuseFragment reuseFragment;

    /**
     * Container from the "ParentViewId" argument, where the reuse fragment replaces this one.
     */
    private int containerId;

    private RuleState lengthState;
    private RuleState digitState;
    private RuleState symbolState;
    private RuleState uppercaseState;

    /**
     * Maps a state to text color and left icon for one rule row; UNKNOWN and INVALID share a color
     * and differ only by icon.
     */
    private void styleRuleView(int viewId, RuleState state) {
        TextView rule = (TextView) getView().findViewById(viewId);
        Resources resources = getResources();

        switch (state) {
            case UNKNOWN:
                rule.setTextColor(resources.getColor(R.color.rule_unmet));
                rule.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rule_unknown, 0, 0, 0);
                break;
            case VALID:
                rule.setTextColor(resources.getColor(R.color.rule_met));
                rule.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rule_valid, 0, 0, 0);
                break;
            case INVALID:
                rule.setTextColor(resources.getColor(R.color.rule_unmet));
                rule.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rule_invalid, 0, 0, 0);
                break;
            default:
                break;
        }
    }

    private void showReuseFragment() {
        // Built once at first submit. Later submits reuse the same instance, with its password
        // argument updated to the current input.
        if (reuseFragment == null) {
            reuseFragment = new PasswordReuseFragment();

            Bundle args = new Bundle();
            reuseFragment.setArguments(args);
            reuseFragment.setResultListener(resultListener);
        }
        // Updated on every submit so a reused instance confirms against the latest input.
        reuseFragment.getArguments().putString("Password", this.inputText);

        // Added to the back stack so going back returns to this form.
        getActivity().getSupportFragmentManager().beginTransaction().replace(containerId, reuseFragment).addToBackStack(null).commit();
    }

    /**
     * Called only after a failed submit, to show each rule's stored state, INVALID icons included.
     */
    private void updateRuleViews() {
        styleRuleView(R.id.rule_length, lengthState);

        // Only rules enabled by the policy are restyled, matching the visibility set in onCreateView.
        if (policy.isReloadNotify()) {
            styleRuleView(R.id.rule_digit, digitState);
        }

        if (policy.isReloadScreenCapture()) {
            styleRuleView(R.id.rule_symbol, symbolState);
        }

        if (policy.isReloadOnClose()) {
            styleRuleView(R.id.rule_uppercase, uppercaseState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        this.containerId = args.getInt("ParentViewId");
        // All rules start UNKNOWN, so onSubmit rejects until the watcher has run.
        this.lengthState = this.digitState = this.symbolState = this.uppercaseState = RuleState.UNKNOWN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without settings no view is built, policy stays null and no watcher is attached.
        if (getMstrApplication() == null || getMstrApplication().getUserSettings() == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_password_rules, container, false);
        DataPolicy policy = getMstrApplication().getUserSettings();
        ((TextView) view.findViewById(R.id.rule_length)).setText(String.format(getString(R.string.password_min_length_format), policy.getMaxConnections()));

        // Disabled rules are removed from the layout; onTextChanged forces their state to VALID.
        view.findViewById(R.id.rule_digit).setVisibility(policy.isReloadNotify() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.rule_symbol).setVisibility(policy.isReloadScreenCapture()? View.VISIBLE : View.GONE);
        view.findViewById(R.id.rule_uppercase).setVisibility(policy.isReloadOnClose() ? View.VISIBLE : View.GONE);

        this.policy = policy;
        EditText editText = (EditText) view.findViewById(getEditTextId());

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            // A passing rule is restyled only when it was not already VALID. A failing rule is
            // drawn as UNKNOWN but stored as INVALID, so the red icon waits for updateRuleViews.
            private RuleState computeRuleState(final int viewId, boolean passes, RuleState state) {
                if (passes && state != RuleState.VALID) {
                    PasswordRulesFragment.this.styleRuleView(viewId, RuleState.VALID);
                    state = RuleState.VALID;
                }

                if (!passes) {
                    PasswordRulesFragment.this.styleRuleView(viewId, RuleState.UNKNOWN);
                    state = RuleState.INVALID;
                }

                return state;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (PasswordRulesFragment.this.policy == null) {
                    return;
                }

                // Kept current so onSubmit and showReuseFragment use the latest text.
                PasswordRulesFragment.this.inputText = s.toString();

                // Example: a minimum of 8 and input "abc12" (length 5) gives INVALID.
                lengthState = computeRuleState(R.id.rule_length, s.length() >= PasswordRulesFragment.this.policy.getMaxConnections(),
                        lengthState);

                if (PasswordRulesFragment.this.policy.isReloadNotify()) {
                    final Matcher matcher = PasswordRulesFragment.digitPattern.matcher(inputText);
                    digitState = computeRuleState(R.id.rule_digit, matcher.find(), digitState);
                } else {
                    // Forced VALID so a disabled rule never blocks the submit check.
                    digitState = RuleState.VALID;
                }

                if (PasswordRulesFragment.this.policy.isReloadScreenCapture()) {
                    final Matcher matcher = PasswordRulesFragment.nonWordPattern.matcher(inputText);
                    symbolState = computeRuleState(R.id.rule_symbol, matcher.find(), symbolState);
                } else {
                    symbolState = RuleState.VALID;
                }

                if (PasswordRulesFragment.this.policy.isReloadOnClose()) {
                    final Matcher matcher = PasswordRulesFragment.uppercasePattern.matcher(inputText);
                    uppercaseState = computeRuleState(R.id.rule_uppercase, matcher.find(), uppercaseState);
                } else {
                    uppercaseState = RuleState.VALID;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do
            }
        });

        return view;
    }

    @Override
    protected int getEditTextId() {
        return R.id.rules_password_input;
    }

    @Override
    protected void onSubmit() {
        // All four states must be VALID; a rule that is only UNKNOWN also fails.
        if (lengthState == RuleState.VALID && digitState == RuleState.VALID
                && symbolState == RuleState.VALID && uppercaseState == RuleState.VALID) {
            this.notifyResult(this.successJson(true));
            this.showReuseFragment();

            // Clearing the field fires the watcher with empty text, which re-marks the rules; the
            // next line then resets them all to UNKNOWN.
            this.editText.setText("");
            lengthState = digitState = symbolState = uppercaseState = RuleState.UNKNOWN;
        } else {
            updateRuleViews();
        }

        // Submitting is re-enabled whether or not the rules passed.
        canSubmit = true;
    }
}
