/*
 * Parameter map holding the offer id as a decimal string under "offerId", along with the offer
 * wall it belongs to.
 */
package com.talbevan.meet;

import java.util.HashMap;

final class OfferParamsMap extends HashMap<String, String> {
	OfferParamsMap(FlurryOfferWall offerWall, long offerId) {
		this.offerWall = offerWall;
		put("offerId", Long.toString(offerId));
	}
	
	final FlurryOfferWall offerWall;
}
