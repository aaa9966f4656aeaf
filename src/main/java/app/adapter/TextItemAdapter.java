/*
 * Generic adapter that shows each item's toString in a TextView built in code, rather than the
 * layout resource passed to the superclass. Recycled views keep their styling, and only their text
 * is replaced.
 */
package app.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.R;

import java.util.List;

public class TextItemAdapter<T> extends ArrayAdapter<T> {
	public TextItemAdapter(Context context, List<T> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;

		if (convertView == null) {
			// Styling is applied once, when the view is created: full width, wrapped height, left
			// aligned, 16sp, list text color, at most two lines.
			textView = new TextView(getContext());
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			textView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			textView.setGravity(Gravity.LEFT);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textView.setTextColor(getContext().getResources().getColor(R.color.listItemText));
			textView.setMaxLines(2);
		} else {
			// Only TextViews are ever returned, so a recycled view can be cast directly.
			textView = (TextView) convertView;
		}

		textView.setText(getItem(position).toString());

		return textView;
	}
}
