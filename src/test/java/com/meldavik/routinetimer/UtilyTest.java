/*
 * Checks under Robolectric the duration strings that addItem and timeUtily produce, and that each
 * font the screens use loads from assets.
 */
package com.meldavik.routinetimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Typeface;

import com.meldavik.routinetimer.utily.FontUtil;
import com.meldavik.routinetimer.utily.timeUtily;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilyTest {
	Context c = RuntimeEnvironment.getApplication();

	@Test
	public void durationFormats() {
		// 65000 ms is 1 min 5 s, shown without an hour field; 3723000 ms is 1 h 2 min 3 s.
		assertEquals("01:05", addItem.ms2HmsZero(65000));
		assertEquals("01:02:03", addItem.ms2HmsZero(3723000));
		// 90000000 ms is 25 h, expected as 01:00:00, so whole days drop out; 90061000 ms is 25 h 1
		// min 1 s.
		assertEquals("01:00:00", addItem.millisecondToString(90000000));
		assertEquals("01:01:01", new timeUtily(90061000).getString());
	}

	@Test
	public void everyFontTheScreensUseLoadsFromAssets() {
		for (int font : new int[] {FontUtil.LIGHT, FontUtil.THIN, FontUtil.BOLD, FontUtil.R_LIGHT}) {
			Typeface t = FontUtil.getType(c, font);
			assertNotNull(t);
			// A load that fell back to the system default font fails here.
			assertNotEquals(Typeface.DEFAULT, t);
		}
	}
}
