/*
 * Holds one fuel kind as read from the current-price response: a numeric id, a short code, a
 * display label and its price entries, with the list stored and returned as given.
 */
package com.quanedor.android.luxcarbu.model;

import java.io.Serializable;
import java.util.List;

public class FuelType implements Serializable {

	private int id;
	private String code;
	private List<PriceEntry> prices;
	private String label;

	public FuelType(int id, String code, String label, List<PriceEntry> prices) {
		this.id = id;
		this.code = code;
		this.label = label;
		this.prices = prices;
	}

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public List<PriceEntry> getPrices() {
		return prices;
	}

}
