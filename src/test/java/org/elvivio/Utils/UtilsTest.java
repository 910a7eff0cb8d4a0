package org.elvivio.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The widgets' text cutting (text widths measure 0 here, so only user breaks end lines). */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void lineEndingAtAUserBreakKeepsItsLastWord() {
		// The expected text keeps the user break and starts the line after it with a tab.
		assertEquals("one two\n\tthree", Utils.cutText("one two\nthree", 2, 10, 0, 100, false));
	}
}
