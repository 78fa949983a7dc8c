import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;

public class MainUITest {

	@Test
	public void startServesTheSavedProxyList() throws Exception {
		dbdotdat db = Fixture.newDb();
		final int port = Fixture.freePort();
		db.setPort("" + port);
		db.addToProxylist(new String[] { "有效", "127.0.0.1", "" + Fixture.startUpstream(), "10", "未知" });
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("db.dat"));
		oos.writeObject(db);
		oos.close();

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

		Proxy local = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL("http://127.0.0.1/page").openConnection(local).getInputStream()));
		assertEquals("hello", in.readLine());
		in.close();
	}
}
