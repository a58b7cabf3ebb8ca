/*
 * Holds one offer with shipping details on top of the base OfferInfo fields. The values are set
 * once in the constructor and only read afterwards. toString returns the description, so views
 * that render objects through toString show it.
 */
package de.torvirel;

public class ShippingOfferInfo extends OfferInfo {
	private int offerShipping;
	private int offerMMZ;
	private int fullPrice;

	private int shippingStartingAt;
	private boolean discounter;
	private String description;

	public ShippingOfferInfo(String id, int offerPrice, int offerShipping,
			int offerMMZ, int fullPrice, int avail, int dealerId, String dealerName,
			boolean discounter, String description, int shippingStartingAt) {
		// Price, availability and dealer go to OfferInfo; the remaining values are stored here.
		super(id, offerPrice, avail, dealerId, dealerName);
		this.offerShipping = offerShipping;
		this.offerMMZ = offerMMZ;
		this.fullPrice = fullPrice;
		this.discounter = discounter;
		this.description = description;
		this.shippingStartingAt = shippingStartingAt;
	}

	public int getOfferShipping() {
		return offerShipping;
	}

	public int getOfferMMZ() {
		return offerMMZ;
	}

	public int getFullPrice() {
		return fullPrice;
	}

	public int getShippingStartingAt() {
		return shippingStartingAt;
	}

	public boolean isDiscounter() {
		return discounter;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return description;
	}
}
