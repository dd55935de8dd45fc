package com.lornevik.dta.birma.bangkok;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the screen, makes its toolbar the action bar with Up to
 * the launcher where the launcher lists the screen, and adds the About item to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The subclass layout goes in first, since the toolbar lookup below needs it.
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar leaves toolbar null, so the theme's own action bar, if
			// any, stays in use.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}

		ActionBar actionBar = getSupportActionBar();
		// Null when neither a toolbar nor the theme supplies an action bar.
		if (actionBar != null) {
			boolean up = isParentReachable();
			actionBar.setDisplayHomeAsUpEnabled(up);
			actionBar.setHomeButtonEnabled(up);
		}

		onDelayedAdLoad();
	}

	/** Once the screen is built, hands it the toolbar's colours. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after the subclass onCreate, so the toolbar is set; only a plain colour background
		// is handed on, so any other drawable skips the callback.
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
			onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(),
					ThemeUtils.getPrimaryColor(toolbar.getContext()));
		}
	}

	protected void setToolbarTitle(int titleId) {
		// Sets both the window title, which getTitle reads for analytics, and the action bar's own
		// title.
		setTitle(titleId);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(titleId));
		}
	}

	/**
	 * Adds the app's own items to the options menu; hideAbout leaves the About item out.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAbout) {
		inflater.inflate(R.menu.andromo_options_menu, menu);
		if (hideAbout) {
			menu.removeItem(R.id.about);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}

		// CLEAR_TOP brings an existing launcher in the back stack forward and closes the screens
		// above it; this screen then finishes too.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, Activity000.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/** Called once the screen is laid out, to fill its ad space; this build shows no ads. */
	public void onDelayedAdLoad() {
	}

	/**
	 * False by default, so the Up arrow shows and works only where a subclass returns true.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/** The classes that the parent screen opens. */
	public String[] getParentClassNamesArray() {
		// With this empty default, ParentChecker finds no screen reachable.
		return new String[0];
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle().toString();
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** Called with the toolbar's background colour (-1 for none) and its text colour. */
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
	}

	/**
	 * Tells whether a screen's parent can be reached: it can when the parent lists the screen.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String theme) {
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}
}
