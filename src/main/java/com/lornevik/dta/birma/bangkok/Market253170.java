package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.widget.Toast;

public class Market253170
{
	public void runIntent(final Context context)
	{
		final String s = context.getApplicationContext().getResources().getString(R.string.Market253170_sublink);
		
		if (MarketUtils.isAmazonMarket())
		{
			final String s1 = MarketUtils.toAmazonLink(s);
			
			// An empty converted link means it could not be mapped to the Amazon store, so a toast
			// is shown instead.
			if (s1.length() > 0)
			{
				MarketUtils.openLink(context, "amzn://apps/" + s1, "http://www.amazon.com/gp/mas/dl/" + s1);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
			
			return;
		}
		
		if (MarketUtils.isAlternativeMarket())
		{
			final String s1 = MarketUtils.getAlternativeMarketLink(context, s);
			
			// A null or empty alternative link opens nothing and shows no message.
			if ((s1 != null) && !s1.equals(""))
			{
				MarketUtils.openLink(context, s1, s1);
			}
			
			return;
		}
		
		// Details and developer links use the apps path, "dev?" links the apps path over https,
		// and anything else the store root, all behind the same sublink.
		MarketUtils.openLink(context, "market://" + s, ((s.startsWith("details?") || s.startsWith("developer?")) ? "http://play.google.com/store/apps/" : (s.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + s);
	}
}
