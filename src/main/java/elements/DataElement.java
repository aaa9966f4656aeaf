/*
 * Describes one prompt for the prompt list. Its ElementType2 picks how it is drawn, getController
 * holds the answer being edited, and isValid, getErrorMessage and getXmlContent judge and export
 * that answer. The identity getters tie the prompt to its dossier, its data sources and a Project.
 */
package elements;

import android.content.Context;

import app.config2.Project;
import app.prompt.DataItem;

import com.ralrerix.android.ui.controller.BaseSearchModel;

/**
 * A prompt as the prompt list shows it: its display type, its input controller, its title and
 * properties, and whether its answer is valid.
 */
public interface DataElement {

    /** How a prompt is shown and answered. */
    enum ElementType2 {
        TextBox,
        Calendar,
        Barcode,
        Geolocation,
        AttributeElement,
        ElementsInline,
        Switch,
        Slider,
        Stepper,
        MultiSlider,
        Unsupported
    }

    ElementType2 getType();

    /** The model that holds the prompt's input or selection. */
    BaseSearchModel getController();

    String getTitle();

    String getTitleValue();

    /** A property of the prompt's definition by name, e.g. "DisplayStyle"; null when absent. */
    String getProperty(String name);

    boolean isValid();

    boolean isValidated();

    boolean isRequired();

    boolean canSubmit(DataItem.Callback callback);

    /** Why the answer is not valid. */
    String getErrorMessage(Context context);

    /** The locale id of the prompt's formats. */
    int getLocale();

    /**
     * A numeric prompt type, beside the ElementType2 that getType gives.
     */
    int getPromptType();

    String getDossierId();

    String getDataSources();

    /**
     * Returns the Project record linked to this prompt.
     */
    Project getRecord();

    /** The answer as the server takes it. */
    String getXmlContent();
}
