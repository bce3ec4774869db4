/*
 * Builds ARGB images in memory: a per-row alpha fade of one color, or a solid fill with a fixed
 * alpha.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class Images {

	public static Image createFadeImage(int color, int width, int height) {
		int[] imageData = new int[width * height];
		// Alpha restarts at 255 on each row and drops per pixel, or every other pixel when wider
		// than 180; a 200-wide row ends at alpha 155.
		int alpha = 0xFF, step = width > 180 ? 2 : 1;
		
		for(int i = 0; i < imageData.length; i++)
		{
			if( (i % width) == 0)
				alpha = 0xFF;
			imageData[i] = (alpha << 24) | color;
			if( (i % step) == 0)
				alpha--;
		}
		
		return Image.createRGBImage(imageData, width, height, true);
	}
	
	public static Image createFilledImage(int alpha, int color, int width, int height) {
		int[] imageData = new int[width * height];
		int alphaChannel = alpha << 24;
		
		for(int i = 0; i < imageData.length; i++)
			imageData[i] = alphaChannel | color;
				
		return Image.createRGBImage(imageData, width, height, true);
	}
	
}
