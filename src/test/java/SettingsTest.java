/*
 * Exercises the settings tab: saving fields into db2 and db.dat, editing the table of listing
 * pages, the list of refused countries, and deleting or clearing proxy rows, checking each time
 * that db2 and the visible model agree.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void savedSettingsReachTheProxyPickerAndDbdotdat() throws Exception {
		dbdotdat db = Fixture.newDb();
		db.addToProxylist(new String[] { "有效", "127.0.0.21", "80", "10", "未知" });
		db.addToProxylist(new String[] { "有效", "127.0.0.22", "80", "20", "未知" });
		db.sortProxylist();
		MainUI ui = new MainUI(db);
		ui.jTextField1.setText("8081");
		ui.jTextField2.setText("http://127.0.0.1/");
		ui.jTextField4.setText("5");
		// Index 2 is the third method, saved as 3; with two proxies it alternates, so the first,
		// second and third picks go A, B, A.
		ui.jComboBox1.setSelectedIndex(2);
		ui.jCheckBox3.setSelected(true);
		ui.jTextField8.setText("127.0.0.2:8888");
		ui.jButton1.doClick();

		assertEquals(3, ui.db2.getSwitchProxyMethod());
		String first = ui.db2.getNextProxy().getIp();
		assertFalse(first.equals(ui.db2.getNextProxy().getIp()));
		assertEquals(first, ui.db2.getNextProxy().getIp());

		dbdotdat saved = Fixture.readDb();
		assertEquals(8081, saved.getPort());
		assertEquals("http://127.0.0.1/", saved.getHttpTestPage());
		assertEquals(5, saved.getTestThread());
		assertEquals(3, saved.getSwitchProxyMethod());
		assertTrue(saved.isDownWithProxy());
		assertEquals("127.0.0.2:8888", saved.getUserDefinedProxy());
	}

	@Test
	public void listingPagesAddEditDelete() throws Exception {
		MainUI ui = new MainUI(new dbdotdat());
		ui.jTextField9.setText("http://127.0.0.1/a.html");
		ui.jButton2.doClick();
		ui.jTextField9.setText("http://127.0.0.1/b.html");
		ui.jButton2.doClick();
		ui.jTable2.setValueAt("http://127.0.0.1/c.html", 1, 1);
		ui.jTable2.setRowSelectionInterval(0, 0);
		ui.jButton3.doClick();
		// Row 1 was edited before row 0 was deleted, so the one page left is the edited c.html.
		assertEquals(1, ui.db2.getProxypageArray().length);
		assertArrayEquals(new Object[] { "支持", "http://127.0.0.1/c.html" }, ui.db2.getOneFromProxypage(0));
		assertEquals(1, ui.jTable2.getRowCount());
	}

	@Test
	public void redCountryAddedIsRejectedAndRemovedIsNot() throws Exception {
		MainUI ui = new MainUI(Fixture.newDb());
		WorldIpData wid = new WorldIpData(ui);
		String us = wid.getCountryNameByIp("8.8.8.8");
		assertFalse(wid.isRedCountry(us));
		ui.jComboBox2.setSelectedItem(us);
		ui.jButton5.doClick();
		assertTrue(wid.isRedCountry(us));
		// The default list holds six countries, so the added one makes seven.
		assertEquals(7, ui.jList2.getModel().getSize());
		ui.jList2.setSelectedIndex(0);
		ui.jButton6.doClick();
		assertFalse(Arrays.asList(ui.db2.getRedCountry()).contains("中国"));
		assertFalse(wid.isRedCountry(wid.getCountryNameByIp("1.2.4.8")));
	}

	@Test
	public void proxyListDeleteAndClear() throws Exception {
		MainUI ui = new MainUI(new dbdotdat());
		for (int i = 1; i <= 3; i++) {
			ui.addRowToTable1(new String[] { "未知", "127.0.0." + i, "80", "-1", "未知" });
		}
		ui.jTable1.setRowSelectionInterval(0, 0);
		// Rows 0 and 2 are deleted together, which leaves the right row only if deletion runs from
		// the highest index down.
		ui.jTable1.addRowSelectionInterval(2, 2);
		ui.jButton7.doClick();
		assertEquals(1, ui.jTable1.getRowCount());
		// The middle row moves to index 0 in both db2 and the table.
		assertEquals("127.0.0.2", ui.db2.getOneFromProxylist(0).getIp());
		ui.jButton8.doClick();
		assertEquals(0, ui.jTable1.getRowCount());
		assertEquals(0, ui.db2.getProxylist().size());
	}
}
