package com.calrazo.homedj.Model;

/**
 * Mix source kinds; MixSeed stores Track's ordinal, zero, as its code.
 */
public enum MixTypes {
	Track,
	Album,
	Artist,
	Folder,
	Genre,
	Random,
	GenreGroup
}
