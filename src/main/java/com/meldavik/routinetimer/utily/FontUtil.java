/*
 * Maps an int selector to a typeface loaded from a font file in the app's assets. If loading
 * throws, it falls back to Typeface.DEFAULT. A selector outside the defined constants matches no
 * case and returns null. Each call loads the file again.
 */
package com.meldavik.routinetimer.utily;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtil {
	
	 /**
	  * These values are the selectors that getType switches on; each one picks a single font file.
	  */
	 public static final int LIGHT = 0;
	 public static final int THIN = 1;
	 public static final int BOLD = 2;
	 public static final int COCON = 3;
	 public static final int ULTRA = 4;
	 public static final int R_LIGHT = 5;


	public static Typeface getType(Context c, int font) {
		Typeface typeFace = null;
		switch (font) {
		case LIGHT:{
			try {
				typeFace = Typeface.createFromAsset(c.getAssets(),"fonts/AndroidClockMono-Light.ttf"); 
		       } catch (Exception e) {
		    	   typeFace =Typeface.DEFAULT;
		       }
			break;
		}
		case THIN:{
			try {
				typeFace = Typeface.createFromAsset(c.getAssets(),"fonts/AndroidClockMono-Thin.ttf"); 
		       } catch (Exception e) {
		    	   typeFace =Typeface.DEFAULT;
		       }
			break;
		}
		case BOLD:{
			try {
				typeFace = Typeface.createFromAsset(c.getAssets(),"fonts/AndroidClockMono-Bold.ttf"); 
		       } catch (Exception e) {
		    	   typeFace =Typeface.DEFAULT;
		       }
			break;
		}
		case COCON:{
			try {
				typeFace = Typeface.createFromAsset(c.getAssets(),"fonts/Cocon-Light.otf"); 
		       } catch (Exception e) {
		    	   typeFace =Typeface.DEFAULT;
		       }
			break;
		}
		case ULTRA:{
			try {
				typeFace = Typeface.createFromAsset(c.getAssets(),"fonts/UltraCn_num.ttf"); 
		       } catch (Exception e) {
		    	   typeFace =Typeface.DEFAULT;
		       }
			break;
		}

		case R_LIGHT:{
			try {
				typeFace = Typeface.createFromAsset(c.getAssets(),"fonts/Roboto-Light.ttf"); 
		       } catch (Exception e) {
		    	   typeFace =Typeface.DEFAULT;
		       }
			break;
		}

		}
		return typeFace;
	}
	

	

}
