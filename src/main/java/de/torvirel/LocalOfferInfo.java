/*
 * Extends the basic offer with what a local listing adds: the distance to the search point, a shop
 * address and phone, and whether the dealer has a retail outlet.
 */
package de.torvirel;

/**
 * Info for an local offer
 */
public class LocalOfferInfo extends OfferInfo {

	// Data fields
	private float distance;
	/**
	 * Holds the multi-line address the local offers adapter builds from several record fields.
	 */
	private String address;
	private String phone;
	private boolean isShop;

	// Constructor
	public LocalOfferInfo(String id, int offerPrice,
			int avail, int dealerId, String dealerName, float distance,
			String address, String phone, boolean isShop) {
		super(id, offerPrice, avail, dealerId, dealerName);
		this.distance = distance;
		this.address = address;
		this.phone = phone;
		this.isShop = isShop;
	}

	public float getDistance() { return distance; }
	public String getShopAddress() { return address; }
	public String getShopPhone() { return phone; }
	public boolean isShop() { return isShop; }

}
