// Stand-in for the Tune (MAT) SDK's TuneEventItem: an item with its quantity and unit price.
package com.tune;

public class TuneEventItem {
	public final String item;
	public int quantity;
	public double unitPrice;

	public TuneEventItem(String item) {
		this.item = item;
	}

	public TuneEventItem withQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}

	public TuneEventItem withUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
		return this;
	}

	@Override
	public String toString() {
		return "TuneEventItem{" + item + " x" + quantity + " @" + unitPrice + "}";
	}
}
