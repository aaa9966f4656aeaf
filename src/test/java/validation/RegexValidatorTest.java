/*
 * Checks a pattern validator's result and its error message, then checks how a chained validator
 * runs its own check first and the next validator second. In the chain, a failure of its own check
 * keeps its own message. When its own check passes, the next validator runs and its result and
 * message become the chain's.
 */
package validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegexValidatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void zipCodePatternRejectsWithItsMessage() {
        // Five digits are accepted, while "1234a" must fail even though it begins with four
        // digits.
        RegexValidator validator = new RegexValidator("[0-9]{5}", context);

        assertTrue(validator.isValid("12345"));
        assertFalse(validator.isValid("1234a"));
        // On a mismatch, errorMessage holds the app's pattern_mismatch string.
        assertEquals(context.getString(com.ralrerix.android.R.string.pattern_mismatch), validator.errorMessage);
    }

    @Test
    public void chainRunsTheNextValidatorOnlyAfterItsOwnPasses() {
        RegexValidator digits = new RegexValidator("[0-9]+", context);
        ChainedValidator notEmpty = new ChainedValidator(digits, context) {
            @Override
            public boolean validate(String input) {
                // The message is cleared whenever the input is not empty, so an earlier "empty"
                // does not stay behind after a later input passes this check.
                errorMessage = input.isEmpty() ? "empty" : null;
                return !input.isEmpty();
            }
        };

        // An empty input fails the chain's own check, so the digits validator is expected not to
        // be consulted.
        assertFalse(notEmpty.isValid(""));
        assertEquals("empty", notEmpty.errorMessage);
        // "abc" passes the own check but fails the digits pattern, so the chain reports false with
        // the digits validator's message.
        assertFalse(notEmpty.isValid("abc"));
        assertEquals(digits.errorMessage, notEmpty.errorMessage);
        // "42" passes both checks.
        assertTrue(notEmpty.isValid("42"));
    }
}
