/*
 * Builds a text field description from JSON. parse reads top-level flags and then the "dic"
 * object. In single mode it reads only "sci" and one field definition made from all of "dic";
 * otherwise it reads "txar", "sci", "tca" and the "att" and "mtx" maps. setSingleMode must
 * therefore be called before parse. Maps are created on first use and merged across repeated parse
 * calls, so keys from earlier input survive.
 */
package validation;

import app.fields.FieldDefinition;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class TextDescriptorImpl implements TextDescriptor {
	private boolean singleMode;
	private boolean textArea;
	private String text;
	private int typeCategory;
	private int count;
	private int categoryCode;
	private String tag;
	private boolean scientific;
	private FieldDefinition singleEntry;
	private HashMap<String, FieldDefinition> matrix;
	private HashMap<String, HashMap<String, FieldDefinition>> attributes;

	/**
	 * Each "att" key holds an object keyed by form key. An existing inner map is reused, so a
	 * repeated form key is overwritten and other keys are kept. An outer key whose object is empty
	 * and has no earlier map is stored with a null value.
	 */
	private void parseAttributes(JSONObject attributeObject) {
		if (attributes == null) {
			attributes = new HashMap<String, HashMap<String, FieldDefinition>>();
		}
		Iterator iterator = attributeObject.keys();
		while (iterator.hasNext()) {
			String attKey = (String) iterator.next();
			HashMap<String, FieldDefinition> attValue = attributes.get(attKey);
			JSONObject attributeValueObject = attributeObject.optJSONObject(attKey);
			Iterator attIterator = attributeValueObject.keys();
			while (attIterator.hasNext()) {
				String formKey = (String) attIterator.next();
				FieldDefinition value = FieldDefinition.createFromJson(attributeValueObject.optJSONObject(formKey));
				if (attValue == null) {
					attValue = new HashMap<String, FieldDefinition>();
				}
				attValue.put(formKey, value);
			}
			attributes.put(attKey, attValue);
		}
	}

	/**
	 * Reads the "att" and "mtx" sections, or a single entry in single mode.
	 */
	private void parseDictionary(JSONObject dict) {
		// A null dictionary ends parsing only in multi mode; single mode passes it on unchanged.
		if(!singleMode) {
			if (dict == null) {
				return;
			}
			JSONObject attributeObject = dict.optJSONObject("att");
			if (attributeObject != null) {
				parseAttributes(attributeObject);
			}
			JSONObject matrixObject = dict.optJSONObject("mtx");
			if (matrixObject != null) {
				parseMatrix(matrixObject);
			}
		}
		else {
			parseSingleEntry(dict);
		}
	}

	private void parseSingleEntry(JSONObject singleObject) {
		singleEntry = FieldDefinition.createFromJson(singleObject);
	}

	/**
	 * An entry with the same key replaces the earlier definition; the map is never cleared.
	 */
	private void parseMatrix(JSONObject matrixObject) {
		if (matrix == null) {
			matrix = new HashMap<String, FieldDefinition>();
		}
		Iterator iterator = matrixObject.keys();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			JSONObject fieldDefinitionObject = matrixObject.optJSONObject(key);
			FieldDefinition fieldDefinition = FieldDefinition.createFromJson(fieldDefinitionObject);
			matrix.put(key, fieldDefinition);
		}

	}

	@Override
	public boolean isTextArea() {
		return textArea;
	}

	@Override
	public boolean isCategoryTwo() {
		// optInt yields 0 when "tca" is missing, and single mode leaves the code unchanged, so
		// this is false unless a multi-mode parse read 2.
		return categoryCode == 2;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public FieldDefinition getSingleEntry() {
		return singleEntry;
	}

	@Override
	public HashMap<String, FieldDefinition> getMatrix() {
		return matrix;
	}

	@Override
	public boolean isScientific() {
		return scientific;
	}

	@Override
	public HashMap<String, HashMap<String, FieldDefinition>> getAttributes() {
		return this.attributes;
	}

	public void parse(JSONObject object) {
		// A null object leaves every field as it was.
		if (object == null) {
			return;
		}
		if(!singleMode) {
			textArea = object.optBoolean("txar");
			scientific = object.optBoolean("sci");
			categoryCode = object.optInt("tca");
		} else {
			if (singleMode) {
				scientific = object.optBoolean("sci");
			}
		}

		this.parseDictionary(object.optJSONObject("dic"));
	}

	public void setSingleMode(boolean singleMode) {
		this.singleMode = singleMode;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTypeCategory(int typeCategory) {
		this.typeCategory = typeCategory;
	}
}
