/*
 * Checks the defaults written by dbdotdat.main and that sortProxylist orders proxies by response
 * time, fastest first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class dbdotdatTest {

	@Test
	public void mainWritesTheDefaultConfiguration() throws Exception {
		dbdotdat db = Fixture.newDb();
		assertEquals(808, db.getPort());
		assertEquals(8, db.getProxypageArray().length);
		assertEquals("中国", db.getCountryNameByCode("CN"));
		// The six default refused countries in order; each must also be a choosable country name.
		Object[] red = { "中国", "古巴", "北韩", "越南", "香港", "澳门" };
		assertArrayEquals(red, db.getRedCountry());
		List<Object> names = Arrays.asList(db.getAllCountryName());
		assertTrue(names.containsAll(Arrays.asList(red)));
	}

	@Test
	public void sortProxylistPutsTheFastestFirst() {
		dbdotdat db = new dbdotdat();
		// Times 300, 100, 200 and 50 belong to .1 to .4, so after sorting .4 with 50 comes first,
		// .1 with 300 comes last, and the fastest picker returns .4.
		String[] times = { "300", "100", "200", "50" };
		for (int i = 0; i < times.length; i++) {
			db.addToProxylist(new String[] { "有效", "127.0.0." + (i + 1), "80", times[i], "未知" });
		}
		db.sortProxylist();
		assertEquals("127.0.0.4", db.getOneFromProxylist(0).getIp());
		assertEquals("127.0.0.1", db.getOneFromProxylist(3).getIp());
		assertEquals("127.0.0.4", db.getNextFastestAvailablePrxoy().getIp());
	}
}
