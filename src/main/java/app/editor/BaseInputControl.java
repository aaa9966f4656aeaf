/*
 * Abstract base for one input cell. It keeps the host, a Field model and the View that the
 * subclass builds in createView, and it answers most CellDelegate queries by forwarding them to
 * the host. The static create factory chooses the concrete controller and Field wrapper from the
 * definition's numeric type. isLayoutFixed uses the model type, and whether the host is a
 * DataInputController, to decide whether refreshInput updates the view's indicator or asks the
 * host to start editing. Scaling, layout and detaching act only when the view is a
 * BaseTransactionView.
 */
package app.editor;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.fields.Field;
import app.fields.CheckboxField;
import app.fields.SliderInfo;
import app.fields.FieldDefinition;
import app.fields.IntervalRangeField;
import app.fields.PairRangeField;
import app.fields.PairTextField;
import app.fields.PlainField;
import app.fields.RangeTextField;
import app.fields.SliderField;
import app.fields.StarRatingField;
import app.fields.TextListField;
import app.fields.TextPairDefinition;
import app.fields.ValidatedDefinitionField;
import app.fields.ValidatedField;
import app.fields.ValidatorChainField;
import app.fields.ValueRangeField;
import executor.UiExecutor;

import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.DataInputController;
import com.ralrerix.android.ui.view.transaction.BaseTransactionView;
import com.ralrerix.android.ui.view.transaction.CellDelegate;

public abstract class BaseInputControl implements CellDelegate {
    /**
     * setHost can replace the host later. Most delegate getters dereference it without a null
     * check; only getBounds handles a null host.
     */
    protected InputHost host;
    public BaseInputControl(Field model, InputHost host) {
        instanceCount++;
        this.host = host;
        this.model = model;
        this.modified = false;
        this.active = false;
        this.visible = true;
        // createView runs inside this constructor after host and model are set, so an override can
        // read them. Fields declared in a subclass still hold their default values at this point.
        this.view = this.createView();
    }

    /**
     * Counts constructions across all instances; nothing in this class ever lowers it.
     */
    private static int instanceCount;
    protected View view;
    private String name;
    private Field model;
    private boolean modified;
    private boolean active;
    private boolean visible;

    public abstract View createView();

    @Override
    public abstract void setSelectedValue(String name, String value);

    /**
     * Returns null for type 11, for any type outside 1 to 14, and for a stacked type-2 definition
     * when the host render style is 1, so callers must handle null. Otherwise type 2 becomes a
     * TransactionController over a TextListField.
     */
    public static BaseInputControl create(FieldDefinition definition, InputHost host) {
        switch (definition.getType()) {
            case 1:
                return new SelectController(new ValidatedDefinitionField(definition), host);

            case 2:
                // Type 2 definitions must be TextPairDefinition instances, or this cast throws.
                if (((TextPairDefinition)definition).isStacked() && host.getDataInputControlRenderStyle() == 1) {
                    break;
                }
                return new TransactionController(new TextListField(definition), host);

            case 3:
                return new ValueController(new PairRangeField(definition), host);

            case 4:
                return new TransactionController(new SliderField(definition), host);

            case 5:
                return new TransactionController(new RangeTextField(definition), host);

            case 6:
                return new TransactionController(new PlainField(definition), host);

            case 7:
                return new TransactionController(new PairTextField(definition), host);

            case 8:
                return new SelectController(new ValidatorChainField(definition), host);

            case 9:
                return new BoolInputController(new BoolController(definition), host);

            case 10:
                return new TransactionController(new StarRatingField(definition), host);

            case 12:
                return new TransactionController(new IntervalRangeField(definition), host);

            case 13:
                return new TransactionController(new CheckboxField(definition), host);

            case 14:
                return new TransactionController(new ValueRangeField(definition), host);

            default:
                break;
        }
        return null;
    }

    @Override
    public boolean isLayoutFixed() {
        boolean isDataInputController = this.host instanceof DataInputController;
        int modelFieldType = this.getModel().getType();

        // Types 1, 2, 3, 10, 12 and 14 reach the final return, so they are fixed exactly when the
        // host is a DataInputController. Types 4 and 8 also need the model's isDisplayed. Type 13
        // returns the same host test directly. Any other type, for example 7, is never fixed.
        if (modelFieldType != 1 && modelFieldType != 2 && modelFieldType != 3) {
            if (modelFieldType == 4) {
                // A type-4 model must implement SliderInfo, and a type-8 model must be a
                // ValidatedField, for these casts to succeed.
                return isDataInputController && ((SliderInfo)this.getModel()).isDisplayed() ? true : false;
            }
            else if (modelFieldType == 8) {
                return isDataInputController && ((ValidatedField)this.getModel()).isDisplayed() ? true : false;
            }
            else if (modelFieldType != 10) {
                switch(modelFieldType) {
                    case 12:
                    case 14:
                        break;
                    case 13:
                        return isDataInputController;
                    default:
                        return false;
                }
            }
        }

        return isDataInputController;
    }

    //
    // CellDelegate
    //

    @Override
    public Rect getBounds() {
        // Without a host the cell reports an empty rectangle at the origin instead of throwing.
        return this.host != null ? this.host.getChildRect(this) : new Rect(0,0,0,0);
    }

    @Override
    public InputHost getStyle() {
        return this.host;
    }

    @Override
    public String getLabel() {
        // The label comes from the host's value, not from the model or from name.
        return this.host.getValue();
    }

    @Override
    public Commander getCommander() {
        return this.host.getCommander();
    }

    @Override
    public float getScaleRatio() {
        return this.host.getScaleRatio();
    }

    public void detachView() {
        if (this.view != null && this.view instanceof BaseTransactionView) {
            final BaseTransactionView v = (BaseTransactionView)this.view;
            // Removal is posted to the UI thread, but view is nulled first, so the posted runnable
            // removes the captured view.
            final ViewGroup parent = (ViewGroup)this.view.getParent();
            if (parent != null) {
                UiExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(v);
                    }
                });
            }
            // release runs immediately, before the posted removal, so the view is released while
            // it may still be attached until the UI thread runs the runnable.
            v.release();
        }
        // The reference is dropped for every view type, but only a BaseTransactionView is released
        // and removed from its parent. After this, update and a fixed-layout refreshInput cannot
        // be called.
        this.view = null;
    }

    //
    // Getters
    //

    public String getName() {
        return this.name;
    }

    public int getRenderStyle() {
        return this.host.getDataInputControlRenderStyle();
    }

    public int getRenderLayoutId() {
        // The layout id is whatever the model's formatValue returns for the current host render
        // style.
        return this.model.formatValue(this.getRenderStyle());
    }

    public View getView() {
        return this.view;
    }

    public InputHost getHost() {
        return this.host;
    }

    @Override
    public boolean hasIndicator() {
        return this.host.hasIndicator();
    }

    @Override
    public boolean showsIndicator() {
        return this.host.showsIndicator();
    }

    @Override
    public boolean hasValue() {
        return this.host.hasValue();
    }

    @Override
    public String getFormatString() {
        return this.host.getFormatString();
    }

    @Override
    public Rect getCellRect(int width, int height) {
        return this.host.getCellRect(width, height);
    }

    @Override
    public int getHorizontalAlignment() {
        return this.host.getHorizontalAlignment();
    }

    @Override
    public String getRawValue() {
        return this.host.getRawValue();
    }

    public Field getModel() {
        return this.model;
    }

    public boolean isActive() {
        return this.active;
    }

    //
    // Actions
    //

    public void setPosition(float oldScale, float newScale) {
        View v = this.getView();
        // Scaling is ignored when the view is missing or is not a BaseTransactionView.
        if (v != null && v instanceof BaseTransactionView) {
            BaseTransactionView bv = (BaseTransactionView)v;
            bv.onScaleChanged(oldScale, newScale);
        }
    }

    public void refreshInput() {
        // A fixed layout needs view to be a BaseTransactionView or the cast throws.
        if (this.isLayoutFixed()) {
            ((BaseTransactionView)this.view).updateIndicator();
        }
        else {
            // A non-fixed layout does not touch the view, so this branch still works after
            // detachView.
            this.host.onEditStart();
        }
    }

    public void update() {
        // Requires a live BaseTransactionView view. Calling this after detachView, or with any
        // other view type, throws.
        BaseTransactionView bv = (BaseTransactionView)this.view;
        bv.initViews();
        this.refreshInput();
    }

    //
    // Updaters
    //

    public void setVisible(boolean val) {
        this.visible = val;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setHost(InputHost value) {
        this.host = value;
    }

    public void layoutWithin(Rect rect, float val) {
        View v = this.getView();
        // Uses the same guard as setPosition: layout changes are skipped when the view is missing
        // or of another type.
        if (v != null && v instanceof BaseTransactionView) {
            BaseTransactionView bv = (BaseTransactionView)v;
            bv.onLayoutChanged(rect, val);
        }
    }
}
