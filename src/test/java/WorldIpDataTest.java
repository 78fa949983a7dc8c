import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Needs the MaxMind stand-in, stubs/maxmind-server.sh, running (.ci/run starts it). */
public class WorldIpDataTest {

	@Test
	public void updateFetchesGeoIPdat() throws Exception {
		final MainUI ui = new MainUI(Fixture.newDb());
		new File("GeoIP.dat").delete();
		ui.jButton13.doClick();
		assertTrue(Fixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ui.db2.getTimeOfIpData() != null && ui.jButton13.isEnabled();
			}
		}));
		assertEquals("IP国别数据库更新时间：" + ui.db2.getTimeOfIpData(), ui.jLabel3.getText());
		assertTrue(new File("GeoIp.dat.gz").exists());
		assertEquals("中国", new WorldIpData(ui).getCountryNameByIp("1.2.4.8"));
	}
}
