/*
 * A package-private callback that receives the artwork request whose image has been updated.
 */
package com.calrazo.homedj.views;

interface OnImageUpdateListener {
	void onImageUpdate(ArtworkRequest bm);
}
