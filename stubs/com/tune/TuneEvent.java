// Stand-in for the Tune (MAT) SDK's TuneEvent: an event's name, items, revenue, currency and advertiser reference.
package com.tune;

import java.util.ArrayList;
import java.util.List;

public class TuneEvent {
	public final String eventName;
	public List<TuneEventItem> eventItems = new ArrayList<TuneEventItem>();
	public double revenue;
	public String currencyCode;
	public String advertiserRefId;

	public TuneEvent(String eventName) {
		this.eventName = eventName;
	}

	public TuneEvent withEventItems(List<TuneEventItem> eventItems) {
		this.eventItems = new ArrayList<TuneEventItem>(eventItems);
		return this;
	}

	public TuneEvent withRevenue(double revenue) {
		this.revenue = revenue;
		return this;
	}

	public TuneEvent withCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
		return this;
	}

	public TuneEvent withAdvertiserRefId(String advertiserRefId) {
		this.advertiserRefId = advertiserRefId;
		return this;
	}

	@Override
	public String toString() {
		return "TuneEvent{" + eventName + ", items=" + eventItems + ", revenue=" + revenue + ", currency=" + currencyCode + ", advertiserRefId=" + advertiserRefId + "}";
	}
}
