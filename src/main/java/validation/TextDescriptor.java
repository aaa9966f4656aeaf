/*
 * Read-only view of a text field's flags, its single field definition, a keyed matrix and a
 * two-level attribute map.
 */
package validation;

import app.fields.FieldDefinition;

import java.util.HashMap;

public interface TextDescriptor {
	boolean isTextArea();
	boolean isCategoryTwo();
	String getText();
	FieldDefinition getSingleEntry();
	HashMap<String, FieldDefinition> getMatrix();
	boolean isScientific();
	public HashMap<String, HashMap<String, FieldDefinition>> getAttributes();

}
