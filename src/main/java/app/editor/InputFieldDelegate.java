/*
 * Interposes itself as the host of one input control. setView saves the control's current host as
 * the delegate and installs this object in its place, and most host calls are forwarded to that
 * delegate. startEditing shows the control, attaches it and loads an editor helper.
 * detachController ends the session by pushing the control's name as the value, forwarding the
 * detach, and dropping both view and delegate. A few host queries answer fixed values here instead
 * of forwarding.
 */
package app.editor;

import android.graphics.Rect;

import com.ralrerix.android.ui.controller.Commander;

import org.json.JSONArray;

public class InputFieldDelegate implements InputHost {
    private InputHost delegate;
    private InputControlHelper editor;
    private BaseInputControl view;

    /**
     * Does nothing without a view; otherwise it detaches and drops the current editor helper.
     */
    public void cleanup(boolean z) {
        if (this.view == null) {
            return;
        }
        this.view.getRenderLayoutId();
        if (this.editor != null) {
            this.editor.onDetach();
            this.editor = null;
        }
    }

    public InputHost getDelegate() {
        return this.delegate;
    }

    public InputControlHelper getEditor() {
        return this.editor;
    }

    /**
     * Not forwarded: always null, as are getFormatString and fetchList, while getFontSize gives 0
     * and hasValue gives false.
     */
    @Override
    public Rect getCellRect(int offset, int height) {
        return null;
    }

    /**
     * Forwarding calls need a delegate, so they throw if no view has been set.
     */
    @Override
    public Rect getChildRect(BaseInputControl baseInputControl) {
        return getDelegate().getChildRect(baseInputControl);
    }

    @Override
    public void onEditStart() {
        getDelegate().onEditStart();
    }

    @Override
    public boolean isEditable() {
        return getDelegate().isEditable();
    }

    @Override
    public boolean isFocusable() {
        return getDelegate().isFocusable();
    }

    @Override
    public Commander getCommander() {
        return getDelegate().getCommander();
    }

    @Override
    public int getDataInputControlRenderStyle() {
        return getDelegate().getDataInputControlRenderStyle();
    }

    @Override
    public int getDataType() {
        return getDelegate().getDataType();
    }

    @Override
    public float getFontSize() {
        return 0.0f;
    }

    @Override
    public String getFormatString() {
        return null;
    }

    @Override
    public int getHorizontalAlignment() {
        return getDelegate().getHorizontalAlignment();
    }

    @Override
    public String getPlaceholder() {
        return getDelegate().getPlaceholder();
    }

    @Override
    public String getRawValue() {
        return getDelegate().getRawValue();
    }

    @Override
    public float getScaleRatio() {
        return getDelegate().getScaleRatio();
    }

    @Override
    public String getValue() {
        return getDelegate().getValue();
    }

    @Override
    public boolean hasValue() {
        return false;
    }

    @Override
    public boolean hasIndicator() {
        return getDelegate().hasIndicator();
    }

    @Override
    public boolean showsIndicator() {
        return getDelegate().showsIndicator();
    }

    @Override
    public void setRawValue(String raw) {
        getDelegate().setRawValue(raw);
    }

    @Override
    public void attachController(BaseInputControl baseInputControl) {
        // Only the control this delegate wraps is forwarded; other controls are ignored, as in
        // detachController.
        if (baseInputControl == this.view) {
            getDelegate().attachController(baseInputControl);
        }
    }

    @Override
    public void setValue(String value) {
        getDelegate().setValue(value);
    }

    @Override
    public void detachController(BaseInputControl baseInputControl) {
        if (baseInputControl == this.view) {
            if (this.editor != null) {
                this.editor = null;
            }
            // The control's name becomes the value before detaching; a null name leaves the value
            // unchanged.
            if (baseInputControl.getName() != null) {
                setValue(baseInputControl.getName());
            }
            // The detach is forwarded before setDelegate(null), because afterwards getDelegate()
            // would return null.
            getDelegate().detachController(baseInputControl);
            setView(null);
            setDelegate(null);
        }
    }

    @Override
    public JSONArray fetchList(String key) {
        return null;
    }

    public void setDelegate(InputHost inputHost) {
        this.delegate = inputHost;
    }

    public void setView(BaseInputControl baseInputControl) {
        // Switching to a different control first cleans up the old one if it is active. Setting
        // the same control again does nothing, so the host is not wrapped twice.
        if (this.view != baseInputControl) {
            if (this.view != null && this.view.isActive()) {
                cleanup(false);
            }
            this.view = baseInputControl;
            if (this.view != null) {
                // The control's previous host becomes the delegate, and this object takes its
                // place.
                this.delegate = this.view.host;
                this.view.host = this;
                return;
            }
            this.delegate = null;
        }
    }

    public void startEditing(boolean z) {
        if (this.view != null) {
            this.view.setVisible(true);
            attachController(this.view);
            this.view.getRenderLayoutId();
            // The helper may be null, in which case nothing is loaded and getEditor returns null.
            this.editor = InputControlHelper.create(this.view, this);
            if (this.editor != null) {
                this.editor.load();
            }
        }
    }
}
