/*
 * Checks the app's shell in Robolectric: the application object, the analytics switch, the about
 * screen, the rate-this-app link and its store-link conversions, the aspect-ratio image view, the
 * recycler view that drops its adapter, and the Glide options. Each test builds the activities and
 * views it needs through Robolectric. The two static helpers open the launcher activity and find
 * one of its rows by title text.
 */
package com.lornevik.dta.birma.bangkok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * setup runs the launcher through create, start and resume, so its list is filled before a row
     * is searched for.
     */
    static Activity launcher() {
        return Robolectric.buildActivity(Activity000.class).setup().get();
    }

    /**
     * Searches under the launcher list for the view whose text equals title. A missing row fails
     * the test with the title named, rather than passing null on to the caller.
     */
    static View launcherRow(Activity launcher, String title) {
        View row = AppHost.find(launcher.findViewById(R.id.list), title);
        if (row == null) {
            throw new AssertionError("no launcher row " + title);
        }
        return row;
    }

    @Test
    public void startUpKeepsTheApplicationContext() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getContext());
    }

    @Test
    public void analyticsSettingIsKept() {
        // Passing false leaves analytics enabled and passing true turns it off, so the argument
        // acts as an opt-out; with analytics off, the about screen hides its analytics notice.
        AndromoApplication.applyAnalyticsSetting(false);
        assertTrue(Analytics.isEnabled());
        AndromoApplication.applyAnalyticsSetting(true);
        assertTrue(!Analytics.isEnabled());
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void aboutScreenShowsNameAndVersion() {
        // With analytics enabled the notice is visible, the reverse of the previous test, while
        // the logo stays hidden.
        Analytics.enable(RuntimeEnvironment.getApplication());
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Bangkok Audio", about.getActionBar().getTitle().toString());
        assertEquals("Version 5.0.16", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.andromo_logo).getVisibility());
        // The home item in the action bar finishes the about screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void marketItemOpensTheStoreAppOrElseTheWebStore() {
        // With no app for market: links installed, the row opens the web store page; the second
        // click checks the market: link once a store can take it.
        Activity launcher = launcher();
        launcherRow(launcher, "Rate this app").performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.lornevik.dta.birma.bangkok",
                shadowOf(launcher).getNextStartedActivity().getDataString());

        // The fake store activity gets a filter for VIEW, the market scheme and the default
        // category, which an implicit market: intent must match to resolve.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName store = new android.content.ComponentName("com.android.vending", "Store");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
        launcherRow(launcher, "Rate this app").performClick();
        assertEquals("market://details?id=com.lornevik.dta.birma.bangkok",
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeLinksAreConvertedPerStore() {
        // Neither kind of store is detected in the test environment.
        assertTrue(!MarketUtils.isAmazonMarket());
        assertTrue(!MarketUtils.isAlternativeMarket());
        // toAmazonLink rewrites the query form: details?id=a.b gives android?p=a.b, search?q=jazz
        // gives android?s=jazz, and developer?id=x, which has no mapping here, gives an empty
        // string.
        assertEquals("android?p=a.b", MarketUtils.toAmazonLink("details?id=a.b"));
        assertEquals("android?s=jazz", MarketUtils.toAmazonLink("search?q=jazz"));
        assertEquals("", MarketUtils.toAmazonLink("developer?id=x"));
        // With no alternative store detected, no alternative link is returned.
        assertNull(MarketUtils.getAlternativeMarketLink(RuntimeEnvironment.getApplication(), "details?id=a.b"));
    }

    /**
     * Builds the view from a fit attribute and, when parentId is given, a widthRatio limit against
     * that view. It holds a 200 by 100 drawable, so the image ratio is 2:1.
     */
    private static AspectRatioImageView ratioView(String fit, String parentId, String widthRatio) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * A measure spec that asks for exactly size pixels.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        // Fitting both ways in a 300 by 300 box keeps the 2:1 ratio: the width stays 300 and the
        // height is 300 / 2 = 150.
        AspectRatioImageView both = ratioView("width|height", null, null);
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Fitting by width alone: 120 pixels wide gives 60 of image height, plus 5 top and 5
        // bottom padding, for 70.
        AspectRatioImageView width = ratioView("width", null, null);
        width.setPadding(0, 5, 0, 5);
        width.measure(exactly(120), exactly(500));
        assertEquals(70, width.getMeasuredHeight());

        // The parent has id list and 400 by 400 layout params, and widthRatio 0.5 caps the width
        // at 400 * 0.5 = 200. The 2:1 image therefore measures 200 by 100 even though 300 is
        // offered.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.list);
        AspectRatioImageView limited = ratioView("width|height", "@id/list", "0.5");
        parent.addView(limited);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        limited.measure(exactly(300), exactly(300));
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity launcher = launcher();
        // The recycler is attached to the launcher's list so that removing it later detaches it
        // from the window; first its adapter's two items become two children.
        DetachingRecyclerView recycler = new DetachingRecyclerView(launcher);
        ViewGroup list = launcher.findViewById(R.id.list);
        list.addView(recycler);
        recycler.setAdapter(new android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder>() {
            public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new android.support.v7.widget.RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 2;
            }
        });
        assertEquals(2, recycler.getChildCount());
        // Once detached, getAdapter returns null.
        list.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideDecodesFullColour() {
        // The anonymous builder cannot assign a local variable, so it records the format it
        // receives in a one-element array.
        final DecodeFormat[] format = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        };
        // format[0] holds the last value passed to setDecodeFormat; it stays null, and the
        // assertion fails, if applyOptions never sets one.
        new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
