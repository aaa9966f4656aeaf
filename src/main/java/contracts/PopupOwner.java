/*
 * Gives a controller the popup now shown over it, through setPopup.
 */
package contracts;

/**
 * A controller that keeps the popup currently shown over it.
 */
public interface PopupOwner {
	void setPopup(Popup popup);
}
