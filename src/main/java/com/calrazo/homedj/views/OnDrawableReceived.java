/*
 * A callback through which fetched artwork bytes arrive, paired with the request that produced
 * them.
 */
package com.calrazo.homedj.views;

public interface OnDrawableReceived {
	public void Received(ArtworkRequest key, byte[] bm);
}
