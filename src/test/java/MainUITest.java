/*
 * Starts the whole program through MainUI.main with a saved list holding one working plain proxy
 * and one dead SSL proxy, then talks to the local port as a client. It checks that a failed
 * CONNECT closes the tunnel and releases the proxy, that a plain GET comes back through the
 * working upstream, and that the speed list fills while a client stays connected, with each change
 * made on the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

public class MainUITest {

	@Test
	public void startServesTheSavedProxyList() throws Exception {
		dbdotdat db = Fixture.newDb();
		final int port = Fixture.freePort();
		db.setPort("" + port);
		// The 有效 row is backed by the upstream from Fixture; the 有效-SSL row uses a free port with
		// nothing listening on it.
		db.addToProxylist(new String[] { "有效", "127.0.0.1", "" + Fixture.startUpstream(), "10", "未知" });
		db.addToProxylist(new String[] { "有效-SSL", "127.0.0.1", "" + Fixture.freePort(), "20", "未知" });
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("db.dat"));
		oos.writeObject(db);
		oos.close();

		// main runs on a daemon thread so the test can go on; the port accepting a connection is
		// taken as the server being up.
		Thread start = new Thread() {
			public void run() {
				try {
					MainUI.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		start.setDaemon(true);
		start.start();
		Fixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					new Socket("127.0.0.1", port).close();
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		});

		// An array so the anonymous listener can set it; it turns true if any speed list change
		// arrives off the event dispatch thread.
		final boolean[] offEventThread = { false };
		final MainUI ui = MainUI.getMainUI();
		ui.jList1.getModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
			}

			public void intervalRemoved(ListDataEvent e) {
				intervalAdded(e);
			}

			public void contentsChanged(ListDataEvent e) {
				intervalAdded(e);
			}
		});

		// The only SSL proxy is down: the server closes the tunnel and gives the proxy back.
		Socket tunnel = new Socket("127.0.0.1", port);
		OutputStream out = tunnel.getOutputStream();
		out.write("CONNECT 127.0.0.1:443 HTTP/1.1\r\n\r\n".getBytes());
		out.flush();
		// -1 means the server closed the connection without sending a byte.
		assertEquals(-1, tunnel.getInputStream().read());
		tunnel.close();
		assertTrue(Fixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ui.db2.getOneFromProxylist(1).getConcurrentUseThreadCount() == 0;
			}
		}));

		Proxy local = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL("http://127.0.0.1/page").openConnection(local).getInputStream()));
		assertEquals("hello", in.readLine());
		in.close();

		// A client that stays connected keeps its line in the speed list.
		Socket client = new Socket("127.0.0.1", port);
		client.getOutputStream().write("GET http://127.0.0.1/page HTTP/1.0\r\n\r\n".getBytes());
		assertTrue(Fixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ui.jList1.getModel().getSize() > 0;
			}
		}));
		assertFalse(offEventThread[0]);
		client.close();
	}
}
