package com.ralrerix.android.ui.view.dynamiclist;

import com.ralrerix.android.R;

import app.prompt.AttributeDataItem;
import app.prompt.DataItem;
import app.prompt.ElementSourceImpl;

import elements.DataElement;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Prompt elements that wish to add validation capabilities can subclass this class. It provides
 * default validation support and a status line for valid items.
 */
public abstract class ValidatedItemView extends LinearLayout {
    /**
     * Data model for this view.
     */
    private DataElement dataItem;

    /**
     * @see #getErrorMessageString()
     */
    protected String errorMessage;

    /**
     * Listener so that owners can be informed of updates
     */
    protected DataItem.PromptValidationListener validationListener;

    /**
     * Instantiate the view and add its header.
     *
     * @param context Active context
     */
    public ValidatedItemView(Context context) {
        super(context);
        // Calls the overridable inflateHeader from the constructor, so subclass fields are not yet
        // initialised when it runs.
        addView(inflateHeader());
    }

    private boolean isEmptyString(String str) {
        // True for null or empty.
        return !(str != null && str.length() != 0);
    }

    /**
     * Given a specific view, extend its touch handler area by updating it bounds. Only done when
     * this view's parent is a ViewGroup.
     *
     * @param view View that we want the touch area on.
     * @param minWidth the touch area is widened when the view is narrower than this.
     * @param mirror keep the widened area inside the parent's bounds.
     */
    protected void expandTouchArea(final View view, final int minWidth, final boolean mirror) {
        // Grab the view's parent
        final ViewParent parent = view == null ? null : view.getParent();

        // The view is moved to the parent's TouchDelegate, which replaces any delegate the parent
        // already had.
        if ((parent != null) && parent instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) parent;
            /*
             * We need to perform this operation post a layout. This ensures that we get the
             * dimension of the view.
             */
            group.post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    view.getHitRect(rect);
                    //
                    int offsetRight = 0;
                    int offsetLeft = 0;

                    if (rect.width() < minWidth) {
                        // update the left and right values
                        offsetRight = offsetLeft = (minWidth - rect.width()) / 2;

                        if (mirror) {
                            // See if the bounds go off screen left.
                            if (rect.left - offsetLeft < 0) {
                                // trim the left and give the rest to the right
                                int trimAmount = rect.left;
                                // Near the left edge, the left offset is cut to the room available
                                // and the rest goes right, up to the parent width.
                                offsetRight = Math.max(0, Math.min(group.getWidth() - rect.right,
                                        minWidth - trimAmount - rect.width()));
                                offsetLeft = trimAmount;
                            }

                            // Test right... This is not an else if because edge
                            // cases exist that have both occurring.
                            if (rect.right + offsetRight > group.getWidth()) {
                                // trim the right and give the rest to the left
                                int trimAmount = group.getWidth() - rect.right;
                                offsetRight = trimAmount;
                                offsetLeft = Math.max(0, Math.min(rect.left,
                                        minWidth - trimAmount - rect.width()));
                            }
                        }
                    }

                    // the touch area spans the full height of the view group
                    rect.top = 0;
                    rect.left = rect.left - offsetLeft;
                    rect.bottom = group.getHeight();
                    rect.right = rect.right + offsetRight;

                    // finally set our touch delegate
                    TouchDelegate delegate = new TouchDelegate(rect, view);
                    group.setTouchDelegate(delegate);

                }
            });
        }
    }

    /**
     * Inflates the header. The child should override.
     *
     * @return The View used to represent the header.
     */
    protected View inflateHeader() {
        LayoutInflater inflator = ((Activity) getContext()).getLayoutInflater();
        return inflator.inflate(getHeaderLayoutResource(), this, false);
    }

    /**
     * bind the header
     */
    protected void bindHeaderViews() {
        // Does nothing when the header lacks the header id, as with layouts that omit it.
        View headerView = findViewById(R.id.header);
        if (headerView == null) {
            return;
        }

        String summary = getSummaryString();
        String error = getErrorMessageString();

        TextView titleView = (TextView) headerView.findViewById(R.id.headerTitle);
        if (titleView != null) {
            titleView.setText(dataItem.getTitle());
        }

        TextView summaryView = (TextView) headerView.findViewById(R.id.headerSummary);
        if (summaryView != null) {
            // Summary uses GONE while the error uses INVISIBLE, so the error line keeps its space.
            if (isEmptyString(summary)) {
                summaryView.setVisibility(GONE);
            } else {
                summaryView.setVisibility(VISIBLE);
                summaryView.setText(summary);
            }
        }

        TextView errorMessageView = (TextView) headerView.findViewById(R.id.headerError);
        if (errorMessageView != null) {
            if (isEmptyString(error)) {
                errorMessageView.setVisibility(INVISIBLE);
            } else {
                errorMessageView.setVisibility(VISIBLE);
                errorMessageView.setText(error);
            }
        }
    }

    /**
     * Validates the item and binds the header views.
     */
    public void bind() {
        // Validation runs first so errorMessage is current when the header is bound.
        validate();
        bindHeaderViews();
    }

    /**
     * Whether this item is available; always true here.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Answer container getter
     */
    public DataElement getDataItem() {
        return dataItem;
    }

    /**
     * Child class should override this method to display the error correctly. return null will
     * result in error message hidden.
     *
     * @return The error message to display.
     */
    protected String getErrorMessageString() {
        return errorMessage;
    }

    /**
     * We only return the resource id here to allow further content in the header.
     *
     * @return The layout used to create the header view
     */
    protected int getHeaderLayoutResource() {
        return R.layout.validatedItemHeader;
    }

    /**
     * Child class should override this method to display summary correctly. return null will result
     * in summary hidden.
     *
     * @return The summary string which will display summary when summary exists, otherwise return
     *         null.
     */
    protected String getSummaryString() {
        return null;
    }

    /**
     * Validates the item against the data item model. This involves making sure that it passes any
     * requirements imposed (like required) and is of the right type (like number vs. string).
     */
    public boolean validate() {
        boolean valid = true;
        // Reset each time so a stale error never survives a valid result.
        errorMessage = null;

        // only attribute and element items are validated
        if (dataItem != null) {
            Resources resources = getContext().getResources();

            if (dataItem instanceof AttributeDataItem) {
                final AttributeDataItem adi = (AttributeDataItem) dataItem;
                final DataItem.ValidationResult result = adi.validateInput(adi.getValue());

                valid = result.valid;

                if (!valid) {
                    switch (result.error) {
                        case EnumNoAnswerInRequired:
                            errorMessage = resources.getString(R.string.answerRequired);
                            // The required-answer error is cleared, so a missing answer shows no
                            // message though the item is still invalid.
                            errorMessage = null;
                            break;

                        case EnumGreaterThanDefinedMaxValue:
                        case EnumGreaterThanDataTypeMaxValue:
                            errorMessage = resources.getString(R.string.valueTooLarge);
                            break;

                        case EnumLessThanDefinedMinValue:
                        case EnumLessThanDataTypeMinValue:
                            errorMessage = resources.getString(R.string.valueTooSmall);
                            break;


                        default:
                            errorMessage = null;
                            break;
                    }
                }
            } else if (dataItem instanceof ElementSourceImpl) {
                final ElementSourceImpl esi = (ElementSourceImpl) dataItem;
                DataItem.ValidationResult res = esi.validateAnswers(esi.getAnswerItems());
                final DataItem.ValidationResult result = res;
                valid = result.valid;
                if (!valid) {
                    switch (result.error) {
                        case EnumNoAnswerInRequired:
                            errorMessage = resources.getString(R.string.answerRequired);
                            break;

                        case EnumAnswerTooFew:
                            // The count limit is passed as a format argument for the message.
                            errorMessage = resources.getString(R.string.tooFewAnswers, result.minCount);
                            break;

                        case EnumAnswerTooMany:
                            errorMessage = resources.getString(R.string.tooManyAnswers, result.maxCount);
                            break;

                        default:
                            errorMessage = null;
                            break;
                    }
                }
            }
        }

        // tell listener about success/failure of validation
        if (this.validationListener != null) {
            // Notified on every call, valid or not.
            this.validationListener.notifyChanged(this, valid);
        }

        return valid;
    }

    /**
     * Answer container setter
     */
    public void setDataItem(DataElement dataItem) {
        this.dataItem = dataItem;
    }

    /**
     * Sets the listener that is told about the result of each validation.
     */
    public void setPromptValidationListener(DataItem.PromptValidationListener listener) {
        this.validationListener = listener;
    }
}
