/*
 * Receives a failure message, or notice to remove the shown error.
 */
package validation;

public interface ValidationListener {
	void onValidationFailed(String errorMsg);
	void onValidationCleared();
}
