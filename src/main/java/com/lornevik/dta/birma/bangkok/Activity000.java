/*
 * Builds the launcher's list once at creation. For each class name in the resource array it
 * inflates a plain text row, titles it from the titles array at the same position, and opens that
 * class when the row is tapped.
 */
package com.lornevik.dta.birma.bangkok;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: lists the items of R.array.activity_000_classes by their titles and opens the
 * chosen one; its options menu has the About item.
 */
public class Activity000 extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		// The titles array is read by the same index, so it must hold at least as many entries as
		// this one or the loop throws.
		final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		ViewGroup list = (ViewGroup) findViewById(R.id.list);

		for (int i = 0; i < classNames.length; i++) {
			final String className = classNames[i];
			TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, list, false);
			row.setText(titles[i]);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					open(className);
				}
			});
			list.addView(row);
		}
	}

	private void open(String className) {
		// The Market253170 entry is run through its own runIntent instead of being started as an
		// activity by name.
		if (Market253170.class.getName().equals(className)) {
			new Market253170().runIntent(this);
		}
		else {
			startActivity(new Intent().setClassName(this, className));
		}
	}
}
