/*
 * Declares one callback that receives a PlaylistItem and an int mix seed id.
 */
package com.calrazo.homedj.domain;

import com.calrazo.homedj.Model.PlaylistItem;

interface OnMixCreatedListener {
	public void Created(PlaylistItem first, int mixseedid);
}
