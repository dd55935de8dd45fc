/*
 * Opens a store page built from a string-resource sublink, choosing Amazon, an alternative market
 * or Google Play from the MarketUtils checks; each earlier branch returns, so exactly one store
 * path is tried.
 */
package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.widget.Toast;

public class Market253170
{
	public void runIntent(final Context context)
	{
		final String sublink = context.getApplicationContext().getResources().getString(R.string.Market253170_sublink);
		
		if (MarketUtils.isAmazonMarket())
		{
			final String amazonLink = MarketUtils.toAmazonLink(sublink);
			
			// An empty converted link counts as no Amazon page, so the user gets a toast instead.
			if (amazonLink.length() > 0)
			{
				MarketUtils.openLink(context, "amzn://apps/" + amazonLink, "http://www.amazon.com/gp/mas/dl/" + amazonLink);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
			
			return;
		}
		
		if (MarketUtils.isAlternativeMarket())
		{
			final String alternativeLink = MarketUtils.getAlternativeMarketLink(context, sublink);
			
			// A null or empty alternative link does nothing at all, with no toast.
			if ((alternativeLink != null) && !alternativeLink.equals(""))
			{
				MarketUtils.openLink(context, alternativeLink, alternativeLink);
			}
			
			return;
		}
		
		MarketUtils.openLink(context, "market://" + sublink, ((sublink.startsWith("details?") || sublink.startsWith("developer?")) ? "http://play.google.com/store/apps/" : (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + sublink);
	}
}
