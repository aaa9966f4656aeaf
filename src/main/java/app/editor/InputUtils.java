/*
 * Static, stateless helpers shared by the editor controls. They provide a breadth-first walk that
 * commits text inputs in a view tree, mappings from field-definition and data-type codes to
 * input-kind codes, a style-map lookup for report nodes, and DecimalFormat number formatting.
 */
package app.editor;

import android.view.View;
import android.view.ViewGroup;

import app.core.NodeProperties;
import app.core.ReportNode;
import app.fields.FieldDefinition;
import app.fields.MultiDefinition;

import com.ralrerix.android.ui.view.GridGraphViewer;
import com.ralrerix.android.ui.view.PanelStackViewer;
import com.ralrerix.android.ui.view.transaction.AbstractTextInputView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import validation.TextDescriptor;

public class InputUtils {

    /**
     * Walks the tree breadth-first from root. It returns false if any AbstractTextInputView's
     * commit fails but keeps going, so every input is still committed. keys is consumed: a matched
     * panel-stack or grid-graph key is removed, so each key matches at most once.
     */
    public static boolean validateAll(final ViewGroup root, List<String> keys, boolean depth) {
        boolean result = true;
        LinkedList<View> queue = new LinkedList<View>();

        queue.add(root);

        while (queue.size() > 0) {
            View view = queue.removeFirst();

            if (view instanceof AbstractTextInputView) {
                AbstractTextInputView control = (AbstractTextInputView)view;
                if (!control.commit()) {
                    result = false;
                }
                // input views are leaves; their children are not visited
                continue;
            } else if (view instanceof PanelStackViewer) {
                final PanelStackViewer group = (PanelStackViewer)view;
                final String key = group.getPanelStackViewerController().getElement().getKey();
                // Without depth, a matched key is only removed. With depth, the matched group is
                // walked by a nested call with depth off, which commits its inputs and removes any
                // listed keys it meets without nesting further. When that empties keys, the outer
                // walk returns at once.
                if (keys.contains(key)) {
                    keys.remove(key);
                    if (depth) {
                        result &= validateAll(group, keys, false);
                        if (keys.isEmpty()) {
                            return result;
                        }
                    }
                }
            } else if (view instanceof GridGraphViewer) {
                final GridGraphViewer group = (GridGraphViewer)view;
                final String key = group.getGridGraphViewerController().getModel().getKey();
                if (keys.contains(key)) {
                    keys.remove(key);
                    if (depth) {
                        result &= validateAll(group, keys, false);
                        if (keys.isEmpty()) {
                            return result;
                        }
                    }
                }
            }

            // Every ViewGroup reaches this step, including matched panel stacks and grid graphs,
            // so their children are queued as well.
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)view;
                final int count = group.getChildCount();
                for (int i = 0; i < count; ++i) {
                    queue.add(group.getChildAt(i));
                }
            }
        }

        return result;
    }

    public static int getInputType(FieldDefinition definition) {
        // This is getInputTypeFor with mode 0.
        return getInputTypeFor(definition, 0);
    }

    /**
     * Returns 0, 1 or 3 from the definition's type, its display mode and the mode argument. A null
     * definition and types 0 and 15 give 0, and type 1 breaks out of the switch to return 1.
     */
    public static int getInputTypeFor(FieldDefinition definition, int mode) {
        if (definition == null) {
            return 0;
        }

        if (definition.getType() == 15 || definition.getType() == 0) {
            return 0;
        }

        switch (definition.getType()) {
            case 1:
                break;
            case 8:
                // For type 8, display mode 1 gives 1 and display mode 0 gives 3. Any other display
                // mode falls into the type-2 check. For example type 8, display mode 2, a multi
                // definition and mode 1 returns 0.
                if (definition.getDisplayMode() == 1) {
                    return 1;
                }
                if (definition.getDisplayMode() == 0) {
                    return 3;
                }
                // falls through
            case 2:
                // Types 8 and 2 reaching this cast must be MultiDefinition.
                if (((MultiDefinition)definition).isMulti() && mode == 1) {
                    return 0;
                }
                break;
            case 4:
                // Display mode 1 gives 1 and display mode 0 gives 3. Any other display mode falls
                // into case 3, which also gives 1, so only display mode 0 differs.
                if (definition.getDisplayMode() == 1) {
                    return 1;
                }
                if (definition.getDisplayMode() == 0) {
                    return 3;
                }
                // falls through
            case 3:
            case 10:
                return 1;
            case 5:
            case 6:
                return 3;
            case 7:
                return 1;
            case 9:
            case 12:
            case 13:
            case 14:
                return 1;
            // Unlisted types, such as 11, give 0.
            default:
                return 0;
        }

        return 1;
    }

    /**
     * Finds the page node named by the definition's key name, then looks up this node's own key in
     * that page node's style map. Returns null when the page node is missing, when its map is
     * null, or when the key has no entry.
     */
    public static TextDescriptor findChoiceByKey(ReportNode node) {
        NodeProperties props = node.getDefinition();
        if (node.getDefinition().getPageInfo().getNodeByKey(props.getKeyName()) == null) {
            return null;
        }
        HashMap<String, TextDescriptor> map = node.getDefinition().getPageInfo().getNodeByKey(props.getKeyName()).getStyleMap();
        if (map == null) {
            return null;
        }
        return map.get(node.getKey());
    }

    public static boolean isNumericType(int type) {
        // Twelve codes count as numeric. SelectController uses this to decide whether typed text
        // is compared with the raw value.
        return type == 1 || type == 2 || type == 3 || type == 21 || type == 4 || type == 5 || type == 6 || type == 7
                || type == 12 || type == 11 || type == 30 || type == 31;
    }

    public static String formatNumber(double value, int precision, String formatString) {
        // The text follows the formatString pattern with the default locale's symbols. For example
        // "#,##0.00" with 1234.5 gives "1,234.50" in a US locale. A malformed pattern throws
        // IllegalArgumentException.
        return new DecimalFormat(formatString).format(value);
    }
}
