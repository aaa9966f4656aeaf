/*
 * Adds the document model's expression as a parent key when the manipulation is ready and
 * useLocalKeys is set. onPrepareOptions stores it in the options under
 * "RENDER_GROUPBY_PARENT_KEY", and buildSpec appends it to the keys to refresh. Both methods
 * recompute the key from the current model, so getParentKey returns the result of whichever ran
 * last.
 */
package app.task2;

import app.core.NodeProperties;

import com.ralrerix.android.ui.controller.ViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//=======================================================================
/**
 * Manipulation that adds the document's parent key to the options and to the updated keys
 */
public class ParentKeyManipulation extends Manipulation {

	private String parentKey;

	/**
	 * Constructor
	 * 
	 * @param type manipulation type
	 * @param options options
	 * @param context context
	 * @param startAfter Runnable
	 */
	public ParentKeyManipulation(ManipulationType type, HashMap<String, Object> options, ViewController context, Runnable startAfter) {

		super(type, options, context, startAfter);

	}

	@Override
	public void onPrepareOptions(HashMap<String, Object> options) {

		super.onPrepareOptions(options);


        NodeProperties model = getDocumentModel();
        parentKey = null;
        if (model != null && isReady() && useLocalKeys) {
            parentKey = model.getExpression();
		}

		// A null or empty expression leaves the options unchanged; otherwise the options map must
		// be non-null.
		if (parentKey != null && parentKey.length() > 0)
		{
			options.put("RENDER_GROUPBY_PARENT_KEY", parentKey);
		}

	}

	public String getParentKey() {
		return parentKey;
	}

	@Override
	public ManipulationSpec buildSpec(HashMap<String, Object> options) {

		ManipulationSpec spec = super.buildSpec(options);

        NodeProperties model = getDocumentModel();
        parentKey = null;
		if (model != null && isReady() && useLocalKeys)
		{
			parentKey = model.getExpression();
		}

		if (parentKey != null && parentKey.length() > 0)
		{
			if (spec == null)
			{
				spec = new ManipulationSpec();
			}

			List<String> keys = spec.keys;
			if (keys == null)
			{
				keys = new ArrayList<String>();
			}

			// Appended after the base keys, so pending keys stay in front; it is not added again
			// if already present.
			if (!keys.contains(parentKey))
			{
				keys.add(parentKey);
			}

			// spec.keys is null only when the base built no keys, and in that case the new list is
			// attached.
			if (spec.keys == null)
			{
				spec.keys = keys;
			}
		}

		return spec;

	}

}
