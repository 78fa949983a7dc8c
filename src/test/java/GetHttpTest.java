/*
 * Drives the download button against a local page holding three address layouts and checks what
 * reaches the table and db2, once for a plain download and once through a malformed download
 * proxy. download writes list.html, registers its file URL as the only listing page, sets the
 * proxy field and waits for the total to be logged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

public class GetHttpTest {

	private MainUI download(boolean withProxy, String proxy) throws Exception {
		File page = new File("list.html");
		FileOutputStream out = new FileOutputStream(page);
		// One line each for ip:port together, for ip and port in neighbouring cells, and for ip
		// with the port on the next line.
		out.write(("<p>127.0.0.11:8080</p>\n<td>127.0.0.12</td><td>3128</td>\n<td>127.0.0.13</td>\n<td>8000</td>\n")
				.getBytes());
		out.close();
		dbdotdat db = new dbdotdat();
		db.addToProxypage(new String[] { "支持", page.toURI().toString() });
		db.setDownWithProxy(withProxy);
		final MainUI ui = new MainUI(db);
		ui.jTextField8.setText(proxy);
		ui.jButton4.doClick();
		assertTrue(Fixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ui.jTextArea1.getText().contains("共下载到");
			}
		}));
		return ui;
	}

	@Test
	public void downloadAddsEveryLayoutToTheTable() throws Exception {
		MainUI ui = download(false, "");
		assertTrue(ui.jTextArea1.getText().contains("共下载到3个代理"));
		assertEquals(3, ui.jTable1.getRowCount());
		assertEquals(3, ui.db2.getProxylist().size());
		for (int i = 0; i < 3; i++) {
			ProxyServer ps = ui.db2.getOneFromProxylist(i);
			assertEquals(ps.getIp(), ui.jTable1.getValueAt(i, 1));
			assertEquals("未知", ps.getStatus());
		}
		assertEquals(8000, ui.db2.getOneFromProxylist(2).getPort());
	}

	@Test
	public void badDownloadProxyAddsNothing() throws Exception {
		MainUI ui = download(true, "abc");
		assertTrue(ui.jTextArea1.getText().contains("指定用来下载代理的代理设置不对"));
		assertTrue(ui.jTextArea1.getText().contains("共下载到0个代理"));
		assertEquals(0, ui.jTable1.getRowCount());
	}
}
