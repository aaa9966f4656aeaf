/*
 * The contract requires only dismiss; how a popup is dismissed is left to each implementer.
 */
package contracts;

/**
 * A popup shown over a controller; its owner dismisses it when the content changes.
 */
public interface Popup {
	void dismiss();
}
