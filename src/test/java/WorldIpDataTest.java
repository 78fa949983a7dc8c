/*
 * Presses the update button for the country database and waits on its background work, once with
 * GeoIP.dat deleted so it has to be fetched again, and once with an unusable download proxy so it
 * fails. Both cases wait for jButton13 to be enabled again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JDialog;

import org.junit.Test;

/** Needs the MaxMind stand-in, stubs/maxmind-server.sh, running (.ci/run starts it). */
public class WorldIpDataTest {

	@Test
	public void updateFetchesGeoIPdat() throws Exception {
		final MainUI ui = new MainUI(Fixture.newDb());
		// Deleted after the window is built, so the lookup at the end can only use freshly fetched
		// data.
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

	@Test
	public void badDownloadProxyGivesTheButtonsBack() throws Exception {
		final MainUI ui = new MainUI(Fixture.newDb());
		ui.db2.setDownWithProxy(true);
		ui.jTextField8.setText("abc");
		ui.jButton13.doClick();
		assertTrue(Fixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ui.jButton13.isEnabled();
			}
		}));
		// Closes the error dialog, as the user does.
		assertTrue(Fixture.waitFor(new Callable<Boolean>() {
			// The dialog may appear after the first poll, so open dialogs are closed on every poll
			// until the buttons come back.
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog) {
						w.dispose();
					}
				}
				return ui.jButton13.isEnabled() && ui.jButton4.isEnabled() && ui.jButton9.isEnabled();
			}
		}));
	}
}
