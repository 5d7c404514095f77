/*
 * Reports one purchase through the shared Tune instance as a single line item of quantity 1 at the
 * given price, with event revenue also set to that price, so unit price and revenue always match.
 */
package com.zalvovan.revolutionjp;

import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;

import java.util.ArrayList;
import java.util.List;

public class MAT
{
	public static void PurchaseEvent(String productId, double price, String currencyCode, String advertiserRefId)
	{
		List<TuneEventItem> eventItems = new ArrayList<TuneEventItem>();
		eventItems.add(new TuneEventItem(productId).withQuantity(1).withUnitPrice(price));

		TuneEvent tuneEvent = new TuneEvent("purchase")
		    .withEventItems(eventItems)
		    .withRevenue(price)
		    .withCurrencyCode(currencyCode)
			.withAdvertiserRefId(advertiserRefId);
		Tune tune = Tune.getInstance();
		
		tune.measureEvent(tuneEvent);
	}
}
