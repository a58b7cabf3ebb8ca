/*
 * Holds the fields shared by every offer kind, set once by the constructor and read through
 * getters, plus two static helpers that check offer ids and choose an availability icon.
 */
package de.torvirel;

/**
 * Basic info for an offer
 */
public class OfferInfo {

	// Data fields
	protected String dbId;
	protected int offerPrice;
	protected int avail;
	protected int dealerId;
	protected String dealerName;

	// Constructor
    protected OfferInfo(String id, int offerPrice,
                    int avail, int dealerId, String dealerName) {
        super();
        this.dbId = id;
        this.offerPrice = offerPrice;
        this.avail      = avail;
        this.dealerId   = dealerId;
        this.dealerName = dealerName;
    }
	
    /**
     * @return offer id
     */
    public String getDbId() { return this.dbId; }
    public int getOfferPrice() { return this.offerPrice; }
    public int getAvail() { return this.avail; }
    public int getDealerId() { return this.dealerId; }
    public String getDealerName() { return this.dealerName; }

    /**
     * Check if string contains a valid positive numeric id, optionally prefixed by "m_" or "b_"
     * @return result
     */
    public static boolean isValidId(String id) {
    	// Only one prefix is stripped, and the rest must be digits with at least one nonzero:
    	// "m_007" and "42" pass, while "0", "" and "m_" fail.
    	if (id.startsWith("m_")
        ||  id.startsWith("b_"))
    		return id.substring(2).matches("[0-9]*[1-9][0-9]*");
    	else
    		return id.matches("[0-9]*[1-9][0-9]*");
    }

    public static int getAvailImageResource(int avail) {
		// Availability values outside 1 to 9 return -1 instead of a drawable id.
		int resourceId = -1;
		switch (avail) {
		case 1:
			resourceId = R.drawable.avail_1;
			break;
		case 2:
			resourceId = R.drawable.avail_2;
			break;
		case 3:
			resourceId = R.drawable.avail_3;
			break;
		case 4:
			resourceId = R.drawable.avail_4;
			break;
		case 5:
			resourceId = R.drawable.avail_5;
			break;
		case 6:
			resourceId = R.drawable.avail_6;
			break;
		case 7:
			resourceId = R.drawable.avail_7;
			break;
		case 8:
			resourceId = R.drawable.avail_8;
			break;
		case 9:
			resourceId = R.drawable.avail_9;
			break;
		}
		return resourceId;
    }
}
