/*
 * Runnable that makes the given offer wall process its offers when run.
 */
package com.talbevan.meet;

final class OfferWallRefresher implements Runnable {
	OfferWallRefresher(FlurryOfferWall offerWall) {
		this.offerWall = offerWall;
	}
	
	final FlurryOfferWall offerWall;

	@Override
	public final void run() {
		offerWall.processOffers();
	}
	
}
