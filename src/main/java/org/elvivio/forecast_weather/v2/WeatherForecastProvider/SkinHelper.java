package org.elvivio.forecast_weather.v2.WeatherForecastProvider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;

import org.elvivio.forecast_weather.v2.R;
import org.elvivio.forecast_weather.v2.SkinManager;

/**
 * Base for icon and background lookup. Subclasses map a condition string to a built-in drawable id
 * and to a file name inside a skin folder.
 */
public abstract class SkinHelper {

	// debug/log tag
	private static final String TAG = "SkinHelper";
	
	// no data/icon default resource id
	public static String DEFAULT_ICON_NAME 		 		= "na";
	public static int DEFAULT_NA_ICON_ID 		 		= R.drawable.weather_large_na;
	public static int DEFAULT_SKIN_NA_ICON_ID 	 		= R.drawable.weather_large_na_skin;
	public static int DEFAULT_BACKGROUN_ID		 		= R.drawable.widget_bg_normal;
	
	public enum BitmapSize {
		LARGE_128, 
		MEDIUM_64,
		SMALL_32,
	};
	
	// abstract methods
	public abstract int getInternalIconForForecast(String icon_url, boolean daytime);
	/**
	 * Returns the skin file name for a condition, or "" when there is nothing to look up. The
	 * instance method below treats "" as "use the default icon".
	 */
	public abstract String getIconBitmapForForecast(String icon_url, boolean daytime, boolean withExtension);

	/**
	 * Get the bitmap form the sdcard in the right size
	 * @param iconBitmapPath
	 * @param size
	 * @return
	 */
	public static Bitmap getIconBitmapInSize(String iconBitmapPath, BitmapSize size) {

		BitmapFactory.Options bfo 	= new BitmapFactory.Options();
		bfo.inPreferredConfig 		= Bitmap.Config.RGB_565;
		bfo.inJustDecodeBounds 		= true;	
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight, so icon is
		// still null until one branch decodes again. If size matches no branch, null is returned.
		Bitmap icon					= BitmapFactory.decodeFile(iconBitmapPath, bfo);

		if (size == BitmapSize.MEDIUM_64) {
			
			// For MEDIUM_64, an icon of 64 px or less is kept at full size and a larger one is
			// halved, for example 128 becomes 64.
			if (bfo.outWidth <= 64)
				bfo.inSampleSize 		= 1;
			else
				bfo.inSampleSize 	= 2;
			
			bfo.inJustDecodeBounds = false;	
			icon				= BitmapFactory.decodeFile(iconBitmapPath, bfo);
			
		} else if (size == BitmapSize.SMALL_32) {
			
			// For SMALL_32, 64 px and below is sampled by 2, so 64 becomes 32. Larger icons use 4,
			// so 128 becomes 32.
			if (bfo.outWidth <= 64)
				bfo.inSampleSize 		= 2;
			else
				bfo.inSampleSize 	= 4;
			
			bfo.inJustDecodeBounds = false;	
			icon				= BitmapFactory.decodeFile(iconBitmapPath, bfo);
			
		} else if (size == BitmapSize.LARGE_128) {
				
			// Icons of 64 px or less are scaled up to exactly 128x128. The width and height are
			// scaled separately, so a non-square source is stretched.
			if (bfo.outWidth <= 64) {

				final int newWidth  = 128;
				final int newHeight = 128;

				// For a 48x32 source this gives 2.67 and 4.0.
				float scaleWidth  = ((float) newWidth) / bfo.outWidth;
				float scaleHeight = ((float) newHeight) / bfo.outHeight;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);

				// This decodes with default options, not RGB_565, because bfo is still in
				// bounds-only mode.
				Bitmap iconNormal = BitmapFactory.decodeFile(iconBitmapPath);
				
				icon = Bitmap.createBitmap(iconNormal, 0, 0, bfo.outWidth, bfo.outHeight, matrix, true);
				
			} else {
				bfo.inJustDecodeBounds = false;	
				icon				= BitmapFactory.decodeFile(iconBitmapPath, bfo);
			}
		}

		return icon;
	}
	
	
	/**
	 * Return icon bitmap for the forecast
	 * @param context
	 * @param icon_url
	 * @param daytime
	 * @param useSkin
	 * @param skinName
	 * @param size
	 * @return
	 */
	public Bitmap getIconBitmapForForecast(Context context, String icon_url, boolean daytime, boolean useSkin, String skinName, BitmapSize size) {		

		Bitmap icon = null;
		
		Log.d(TAG, "icon_url = " + icon_url);
		
		BitmapFactory.Options bfo 	= new BitmapFactory.Options();
		bfo.inPreferredConfig 		= Bitmap.Config.RGB_565;
		
		// The sample size is applied only to resource decodes in this method. Skin files are sized
		// by getIconBitmapInSize instead.
		if (size == BitmapSize.LARGE_128)
			bfo.inSampleSize = 1;
		else if (size == BitmapSize.MEDIUM_64)
			bfo.inSampleSize = 2;
		else if (size == BitmapSize.SMALL_32)
			bfo.inSampleSize = 4;

		if (useSkin) {
			
			String bitmapResourcePath 	= getIconBitmapForForecast(icon_url, daytime, true);
			String skinPath 		  	= SkinManager.getSkinPathOnSd(context, SkinManager.SkinType.ICONS);	
			
			// An empty name means no icon url was given or the helper knows no skin icon for it, so
			// the built-in "na" icon is used and not the skin one.
			if (bitmapResourcePath.equals("")) {
				icon = BitmapFactory.decodeResource(context.getResources(), DEFAULT_NA_ICON_ID, bfo);
			} else {
				
				String iconBitmapPath = skinPath + skinName + "/" + bitmapResourcePath;
				if (new File(iconBitmapPath).exists()) {
					icon = getIconBitmapInSize(iconBitmapPath, size);
				} else {
					// If the skin has no file for the requested time of day, retry with the
					// daytime name before falling back to the skin "na" icon.
					bitmapResourcePath 	= getIconBitmapForForecast(icon_url, true, true);
					iconBitmapPath = skinPath + skinName + "/" + bitmapResourcePath;
					if (new File(iconBitmapPath).exists())
						icon = getIconBitmapInSize(iconBitmapPath, size);
					else
						icon = BitmapFactory.decodeResource(context.getResources(), DEFAULT_SKIN_NA_ICON_ID, bfo);
				}
				
			}
		
		} else {
			// Without a skin, the built-in drawable is chosen from the url by the subclass
			// mapping.
			icon = BitmapFactory.decodeResource(context.getResources(), getInternalIconForForecast(icon_url, daytime), bfo);
		}

		return icon;
	}

	/**
	 * Return background bitmap (9 patch)
	 * @param context
	 * @param useSkin
	 * @param skinName
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap getBackgroundBitmap(Context context, boolean useSkin, String skinName, int width, int height) {
	
		// The background path is joined with "/" here, while the icon path above is appended
		// directly to the skin name.
		String skinPath						= SkinManager.getSkinPathOnSd(context, SkinManager.SkinType.BACKGROUND);
		
		Bitmap bitmap = null;
		if (useSkin) {
			String iconBitmapPath = skinPath + "/" + skinName + ".png";
			if (new File(iconBitmapPath).exists())
				bitmap = BitmapFactory.decodeFile(iconBitmapPath);
			else
				bitmap = BitmapFactory.decodeResource(context.getResources(), DEFAULT_BACKGROUN_ID);
		} else {
			bitmap = BitmapFactory.decodeResource(context.getResources(), DEFAULT_BACKGROUN_ID);
		}
		
	    // Only a 25x25 skin image or the built-in background is stretched as a nine-patch. Other
	    // skin images are returned at their own size and width and height are ignored.
	    if ((bitmap.getHeight() == 25 && bitmap.getWidth() == 25) || (!useSkin)) {
			byte[] chunck = bitmap.getNinePatchChunk();
			if (chunck != null) {
				// The stretched drawable is rendered into a new ARGB_8888 bitmap of the requested
				// size, which then replaces the source bitmap.
				NinePatchDrawable d = new NinePatchDrawable(bitmap, chunck, new Rect(0,0,width,height), null);
				d.setBounds(0, 0, width, height);
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				d.draw(canvas);
			} else {
				
				// default nine-patch chunk, stretching around pixel 12..13
				byte[] defaultChunck = new byte[] { 
							(byte) 0x01, (byte) 0x02, (byte) 0x02, (byte) 0x09,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x0C, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x0C, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x0C, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x0C, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x0C, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x0D, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x0C, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x0D, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x7F,
							(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
							(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00
				};			
				
				// get transparent color
				int p = bitmap.getPixel(12, 12);
				// Unpacks the ARGB int into its bytes so they can be written into the chunk in b,
				// g, r, a order.
				int b=0, g=0, r=0, alpha=0;
				b = p&0xff;      // Isolate the blue component
				p = p>>8;        // Shift down to remove the blue component
				g = p&0xff;      // Isolate the green component
				p = p>>8;        // Shift down to remove the green component
				r = p&0xff;      // Isolate the red component
				p = p>>8;        // Shift down to remove the red component
				alpha = p&0xff;	// Isolate the alpha component

				// add this color to the chunck
				defaultChunck[0x40] = (byte) b;
				defaultChunck[0x41] = (byte) g;
				defaultChunck[0x42] = (byte) r;
				defaultChunck[0x43] = (byte) alpha;
				
				NinePatchDrawable d = new NinePatchDrawable(bitmap, defaultChunck, new Rect(0,0,width,height), null);
				d.setBounds(0, 0, width, height);
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				d.draw(canvas);
			}
	    } 
	    
		return bitmap;
	}

	
	/**
	 * Return the name of the skin folder following the given one
	 * @param skin_path
	 * @param conditions
	 * @return
	 */
	public String getNextSkinForDemo(String skin_path, String conditions) {
		
		// Only subfolders count. Each one is a skin name.
		FileFilter fileFilter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				if (file.isDirectory())
					return true;
				return false;
			}
			
		};
		
		// listFiles returns null if the path is not a readable directory, and then no skin is
		// found. The order of the entries is whatever the file system returns.
		File[] fileList = new File(skin_path).listFiles(fileFilter);
		
		String new_conditions = "";
		
		boolean found = false;
		// Finds the current skin and returns the next one, wrapping from the last to the first. If
		// the current skin is not found, "" is returned.
		for(int i=0; (!found && fileList != null && i<fileList.length);i++) {
			
			if (fileList[i].getName().equals(conditions)) {

				if (i < (fileList.length - 1))
					new_conditions = fileList[i+1].getName();
				else
					new_conditions = fileList[0].getName();
				
				found = true;
				
			}
			
		}
		
		return new_conditions;
		
	}
	
}
