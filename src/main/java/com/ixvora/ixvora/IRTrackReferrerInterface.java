/*
 * Callback that hands a referrer string to its implementer through getReferrer.
 */
package com.ixvora.ixvora;

public interface IRTrackReferrerInterface {

	public void getReferrer(String referrer);

}
