/*
 * Checks that a day of TV programmes stored with DataCache.setMultiProgram can be read back with
 * getMultiProgram under the same date string. The write is not visible at once, so the test polls
 * the read.
 */
package cz.renlebex.apps.fdb.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.renlebex.apps.fdb.api.Program;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerializationSaveThreadTest {

	@Test
	public void dataCacheReadsBackADayWrittenThroughTheThread() throws Exception {
		String datum = "2020-06-15";
		Program p = new Program();
		p.id = 7;
		p.starttime = "20:15";
		ArrayList<Program> list = new ArrayList<Program>();
		list.add(p);
		Hashtable<Integer, ArrayList<Program>> day = new Hashtable<Integer, ArrayList<Program>>();
		day.put(4, list);

		// Precondition: nothing is cached for this date before the write.
		assertTrue(DataCache.notPresent(datum));
		DataCache.setMultiProgram(day, datum);
		Hashtable<Integer, ArrayList<Program>> back = DataCache.getMultiProgram(datum);
		// Polls up to 200 times with 20 ms sleeps, about 4 s, until the read is non-empty.
		for (int i = 0; i < 200 && back.isEmpty(); i++) {
			Thread.sleep(20);
			back = DataCache.getMultiProgram(datum);
		}
		// the file's time is the day's noon, which is what notPresent compares
		assertFalse(DataCache.notPresent(datum));
		// Both the start time and the id must survive the round trip under the same station key 4.
		assertEquals("20:15", back.get(4).get(0).starttime);
		assertEquals(7, back.get(4).get(0).id);
	}
}
