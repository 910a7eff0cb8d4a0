/*
 * Checks, against Robolectric's packaged resources, that the compiled R class and the resource
 * table agree, and that each display string array has as many entries as its raw twin. The first
 * test walks R's nested classes by reflection and resolves every int field back to a resource
 * name. It then compares that name with the field's own type and name, and also checks a few known
 * ids and an exact total. The second test compares array lengths pair by pair.
 */
package org.elvivio.forecast_weather.v2;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The committed R.java is the R class compiled, while aapt numbers the packaged resources: every
 * R.java id of a packaged resource must name that same resource (res/values/public.xml pins them).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	/**
	 * Only nested R classes with these simple names are walked; any other R type is skipped.
	 */
	private static final List<String> TYPES = Arrays.asList("layout", "string", "array", "drawable", "xml", "id");

	@Test
	public void rJavaIdsNameTheirOwnResources() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int resolved = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			if (!TYPES.contains(type.getSimpleName())) {
				continue;
			}
			for (Field f : type.getFields()) {
				String name;
				try {
					// f.getInt(null) reads the static field value; an id with no packaged resource
					// throws NotFoundException and is neither checked nor counted.
					name = res.getResourceName(f.getInt(null));
				} catch (Resources.NotFoundException e) {
					// names of R.java the app does not use have no resource
					continue;
				}
				assertEquals("org.elvivio.forecast_weather.v2:" + type.getSimpleName() + "/" + f.getName(), name);
				resolved++;
			}
		}
		// an empty or misnumbered package must not pass
		assertEquals("org.elvivio.forecast_weather.v2:layout/configure", res.getResourceName(R.layout.configure));
		assertEquals("org.elvivio.forecast_weather.v2:layout/widget_big_cal", res.getResourceName(R.layout.widget_big_cal));
		assertEquals("org.elvivio.forecast_weather.v2:string/app_name", res.getResourceName(R.string.app_name));
		assertEquals("org.elvivio.forecast_weather.v2:xml/widget_big_cal3", res.getResourceName(R.xml.widget_big_cal3));
		assertEquals("org.elvivio.forecast_weather.v2:id/calendar_events_day8", res.getResourceName(R.id.calendar_events_day8));
		// The exact number of R ids that resolved; adding or removing a packaged resource of these
		// types changes this count.
		assertEquals(252, resolved);
	}

	@Test
	public void everyDisplayArrayMatchesItsRawTwin() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int[][] pairs = {
				{ R.array.updateFreq, R.array.updateFreqRaw }, { R.array.tempUnit, R.array.tempUnitRaw },
				{ R.array.mainIcon, R.array.mainIconRaw }, { R.array.provider, R.array.providerRaw },
				{ R.array.providerFull, R.array.providerFullRaw }, { R.array.language, R.array.languageRaw },
				{ R.array.encoding, R.array.encodingRaw }, { R.array.textColor, R.array.textColorRaw },
				{ R.array.dayTimeStart, R.array.dayTimeStartRaw }, { R.array.dayTimeStop, R.array.dayTimeStopRaw },
				{ R.array.webDetails, R.array.webDetailsRaw }, { R.array.calApp, R.array.calAppRaw } };
		for (int[] pair : pairs) {
			// The display array's resource name is the assertion message, so a failure names the
			// pair whose lengths differ.
			assertEquals(res.getResourceName(pair[0]), res.getStringArray(pair[0]).length, res.getStringArray(pair[1]).length);
		}
		// ConfigureActivity's default update position 3 is "3.0" hours
		assertEquals(Float.toString(3), res.getStringArray(R.array.updateFreqRaw)[3]);
	}
}
