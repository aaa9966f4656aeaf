/*
 * Base for helpers that run a control's editing flow. create picks a helper class from the
 * control's model type; subclasses start the flow in load and react in apply. onDismiss detaches
 * the control from the host when a dialog closes, unless suppressed was set for that one
 * dismissal. A Visitor registered through accept or setListener is the listener that subclasses
 * notify.
 */
package app.editor;

import androidx.fragment.app.DialogFragment;

public abstract class InputControlHelper {
    public InputControlHelper(BaseInputControl control, InputHost host) {
        super();
        this.setControl(control);
        this.setHost(host);
    }

    protected InputHost host;
    private BaseInputControl control;
    protected Visitor listener;
    protected boolean suppressed = false;

    public abstract void apply();
    public abstract void load();

    /**
     * Only model types 1, 4, 5, 6 and 8 get a helper; any other type returns null.
     */
    public static InputControlHelper create(BaseInputControl control, InputHost host) {
        InputControlHelper helper = null;
        switch (control.getModel().getType()) {
            case 1:
                helper = new PickerDialogController(control, host);
                break;
            case 8:
                helper = new PickerController(control, host);
                break;
            case 4:
                helper = new DialogController(control, host);
                break;
            case 5:
                helper = new DateTimeInputControl(control, host);
                break;
            case 6:
                helper = new TimeController(control, host);
                break;
        }

        return helper;
    }

    public void onDetach() { }

    public InputHost getHost() {
        return this.host;
    }

    public BaseInputControl getControl() {
        return this.control;
    }

    public void onDismiss(DialogFragment fragment) {
        // suppressed covers exactly one dismissal: it is reset here instead of detaching.
        if (!this.suppressed) {
            // Detaching happens only for hosts that are an InputFieldDelegate; other hosts keep
            // the control.
            if (this.host instanceof InputFieldDelegate) {
                this.host.detachController(this.control);
            }
        }
        else {
            this.suppressed = false;
        }
    }

    public void setHost(InputHost value) {
        this.host = value;
    }

    public void setControl(BaseInputControl value) {
        this.control = value;
    }

    public void setListener(Visitor listener) {
        this.listener = listener;
    }

    /**
     * Makes the visitor the listener told of this helper's dismissal.
     */
    public void accept(Visitor visitor) {
        setListener(visitor);
    }
}
