/*
 * Verifies three proxies, one on a closed port, one outside address and one working local
 * upstream, then checks that each table row shows its proxy's status, that only the upstream
 * counts as valid and SSL-capable, and that both proxy pickers then hand it out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class RunVerifyTest {

	@Test
	public void verifyMarksRowsAndServesOnlyTheWorkingProxy() throws Exception {
		dbdotdat db = Fixture.newDb();
		db.setHttpTestPage("http://127.0.0.1/");
		db.setSSLTestPage("https://127.0.0.1/");
		db.addToProxylist(new String[] { "未知", "127.0.0.1", "" + Fixture.freePort(), "-1", "未知" });
		db.addToProxylist(new String[] { "未知", "1.2.4.8", "80", "-1", "未知" });
		db.addToProxylist(new String[] { "未知", "127.0.0.1", "" + Fixture.startUpstream(), "-1", "未知" });
		final MainUI ui = new MainUI(db);
		ui.jButton9.doClick();
		assertTrue(Fixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ui.jTextArea1.getText().contains("验证完毕");
			}
		}));
		assertTrue(ui.jTextArea1.getText().contains("有效代理1个，其中支持SSL的1个"));
		for (int row = 0; row < 3; row++) {
			ProxyServer ps = ui.db2.getOneFromProxylist(row);
			assertEquals(ps.getStatus(), ui.jTable1.getValueAt(row, 0));
			if (ps.getIp().equals("1.2.4.8")) {
				assertEquals("无效", ps.getStatus());
				assertEquals("中国", ps.getCountry());
			} else if (ps.getResponseTime() >= 0) {
				assertEquals("有效-SSL", ps.getStatus());
			} else {
				assertEquals("无效", ps.getStatus());
			}
		}
		ProxyServer served = ui.db2.getNextProxy();
		assertEquals("有效-SSL", served.getStatus());
		assertEquals(served, ui.db2.getNextSSLProxy());
	}
}
