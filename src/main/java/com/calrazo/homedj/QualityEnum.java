/*
 * Audio quality tiers, each tied to a fixed integer code. Codes of 100 and up are original or
 * hi-res tiers, 0 to 4 are transcoded tiers, and Any and Unknown are negative markers. Other
 * methods map codes back to tiers, to display labels and to bitrates.
 */
package com.calrazo.homedj;

import com.calrazo.homedj.Exceptions.NotSupportedException;

public enum QualityEnum
{
	HiRes192(400),
	HiRes96(300),
	HiRes48(200),
	Original(100),
	Highest(0),
	NearCD(1),
	Optimal(2),
	Good(3),
	FM(4),
	Any(-100),
	Unknown(-200);
	
	private final int value;
	
	private QualityEnum(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}	

	/**
	 * True only for the four codes of 100 and up.
	 */
	public boolean isOriginal()
	{
		return value == Original.getValue() || 
			    value == HiRes48.getValue() ||
			    value == HiRes96.getValue() || 
			    value == HiRes192.getValue();
	}
	
	/**
	 * Any code that is not listed maps to Optimal, so 7 or 500 both give Optimal rather than
	 * failing.
	 */
	public static QualityEnum valueOf(int quality)
	{
		QualityEnum qe;
		switch(quality)
		{
			case 400: qe = HiRes192; break;
			case 300: qe = HiRes96; break;
			case 200: qe = HiRes48; break;
			case 100: qe = Original; break;
			case 0: qe = Highest; break;
			case 1: qe = NearCD; break;
			case 2: qe = Optimal; break;
			case 3: qe = Good; break;
			case 4: qe = FM; break;
			case -100: qe = Any; break;
			case -200: qe = Unknown; break;
			default: qe = Optimal; break;
		}
		
		return qe;
	}
	
	/**
	 * Any and Unknown get an empty string.
	 */
	public String getDescription()
	{
		String desc;
		switch(value)
		{
			case 400 : desc = "HD"; break;
			case 300 : desc = "HiRes"; break;
			case 200 : desc = "Original 24bit"; break;
			case 100 : desc = "Original"; break;
			case 0 : desc = "Highest"; break;
			case 1 : desc = "Near CD"; break;
			case 2 : desc = "Optimal"; break;
			case 3 : desc = "Good"; break;
			case 4 : desc = "FM Radio"; break;
			default: desc = "";
		}
		
		return desc;
	}
	
	/**
	 * For original tiers the mime suffix decides the value. An mp3 gives 320, ogg gives 1000, and
	 * anything else gives the tier's value, for example HiRes96 with "audio/flac" gives 6000.
	 * Transcoded tiers ignore the mime. Any and Unknown throw NotSupportedException.
	 */
	public int toBitrate(String mime)
	{
		int bps;
		switch(value)
		{
			case 400 : if(!mime.toLowerCase().endsWith("mp3")) bps = mime.toLowerCase().endsWith("ogg") ? 1000 : 8000; else bps = 320; break;
			case 300 : if(!mime.toLowerCase().endsWith("mp3")) bps = mime.toLowerCase().endsWith("ogg") ? 1000 : 6000; else bps = 320; break;
			case 200 : if(!mime.toLowerCase().endsWith("mp3")) bps = mime.toLowerCase().endsWith("ogg") ? 1000 : 3000; else bps = 320; break;
			case 100 : if(!mime.toLowerCase().endsWith("mp3")) bps = mime.toLowerCase().endsWith("ogg") ? 1000 : 2000; else bps = 320; break;
			case 0 : bps = 320; break;
			case 1 : bps = 256; break;
			case 2 : bps = 192; break;
			case 3 : bps = 160; break;
			case 4 : bps = 128; break;
			default: throw new NotSupportedException(String.format("Quality value %d is not supported", value));
		}
		
		return bps;
	}
}
