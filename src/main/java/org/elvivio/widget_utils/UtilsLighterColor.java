/*
 * Adjusts packed ARGB ints: get brightens the RGB channels, and changeTransparency scales only the
 * alpha channel.
 */
package org.elvivio.widget_utils;

public class UtilsLighterColor {

	
	
	/**
	 * Each channel is clamped at 255 and alpha is forced to opaque. For example, 0xFFFF80F0 plus
	 * 32 gives 0xFFFFA0FF.
	 */
	public static int get(int poInputColor, int piAddColor) {

		int lRedPart = (poInputColor >> 16) & 0xFF;
		int lGreenPart = (poInputColor >> 8) & 0xFF;
		int lBluePart = (poInputColor >> 0) & 0xFF;

		lBluePart = lBluePart + piAddColor;
		lGreenPart = lGreenPart + piAddColor;
		lRedPart = lRedPart + piAddColor;

		if (lBluePart > 255) { lBluePart = 255; }
		if (lGreenPart > 255) { lGreenPart = 255; }
		if (lRedPart > 255) { lRedPart = 255; }

		
		int liNewColor = (255 << 24) | (lRedPart << 16) | (lGreenPart << 8) | (lBluePart);
		
		return liNewColor;

	}



	
	
	public static int changeTransparency (int poInputColor, float pfPurcentDarker) {
		
		int lAlpha = (poInputColor >> 24) & 0xFF;
		
		int lRGBPart = poInputColor & 0x00FFFFFF;
		
		// The cast truncates, so alpha 200 with factor 0.75 gives 150.
		int liAlphaDarker = (int) (lAlpha * pfPurcentDarker);

		liAlphaDarker = (liAlphaDarker << 24) | lRGBPart;
		
		return liAlphaDarker;


	}
	
	

}
