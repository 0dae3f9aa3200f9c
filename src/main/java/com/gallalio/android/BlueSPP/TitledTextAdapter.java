/*
 * Draws TitledText items as chat bubbles. Rows titled "_me_" or with the localized "me" string sit
 * on the right with the right bubble and black text. All other rows sit on the left with white
 * text. Each row view is inflated once and then reused.
 */
package com.gallalio.android.BlueSPP;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class TitledTextAdapter extends ArrayAdapter<TitledText> {
	private List<TitledText> items;

	public TitledTextAdapter(Context context, List<TitledText> objects) {
		super(context, R.layout.titled_item, android.R.id.text1, objects);
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		boolean me = false;
		TitledText titledText = items.get(position);
		String title = titledText.getTitle();

		// getTitle never returns null, so calling equals on it cannot fail.
		if (title.equals("_me_") || title.equals(getContext().getString(R.string.me)))
			me = true;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.titled_item, parent, false);
		}
		LinearLayout linearLayout = convertView.findViewById(R.id.layout1);
		TextView text1 = convertView.findViewById(R.id.text1);

		text1.setText(titledText.getBody());
		int bubbleDrawable = 0;
		// Both branches set gravity, padding, text color and bubble, because a reused view still
		// carries whatever the other side set last.
		if (me) {
			linearLayout.setGravity(Gravity.RIGHT);
			// The wide 120 px pad on the opposite side keeps the bubble from reaching that edge.
			linearLayout.setPadding(120, 8, 8, 8);
			text1.setGravity(Gravity.RIGHT);
			text1.setTextColor(Color.BLACK);
			bubbleDrawable = R.drawable.right_drawable;
		} else {
			linearLayout.setGravity(Gravity.LEFT);
			linearLayout.setPadding(8, 8, 120, 8);
			text1.setGravity(Gravity.LEFT);
			text1.setTextColor(Color.WHITE);
			bubbleDrawable = R.drawable.left_drawable;
		}
		text1.setBackgroundResource(bubbleDrawable);

		return convertView;
	}
}
