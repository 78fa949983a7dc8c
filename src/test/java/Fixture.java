import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Test helpers: the program's working directory (countrycode.txt, GeoIP.dat, db.dat), a fake
 * upstream proxy on 127.0.0.1, and waiting for the program's background threads.
 */
class Fixture {

	/** Runs dbdotdat.main with the shipped countrycode.txt and reads db.dat back. */
	static dbdotdat newDb() throws Exception {
		// Copies only when absent, so files left by an earlier test, such as a fetched GeoIP.dat,
		// are kept.
		copyIfMissing(System.getProperty("basedir") + "/countrycode.txt", "countrycode.txt");
		copyIfMissing("/usr/share/GeoIP/GeoIP.dat", "GeoIP.dat");
		dbdotdat.main(new String[0]);
		return readDb();
	}

	static dbdotdat readDb() throws Exception {
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream("db.dat"));
		try {
			return (dbdotdat) ois.readObject();
		} finally {
			ois.close();
		}
	}

	private static void copyIfMissing(String from, String to) throws Exception {
		if (!new File(to).exists()) {
			Files.copy(Paths.get(from), Paths.get(to));
		}
	}

	static int freePort() throws Exception {
		// Port 0 gets a free port. It is closed before returning so the caller can bind it, or use
		// it as an address with nothing listening.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/**
	 * An upstream proxy on 127.0.0.1: answers CONNECT with "200 Connection established" and any
	 * other request with the body "hello". Returns its port.
	 */
	static int startUpstream() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		Thread t = new Thread() {
			public void run() {
				while (true) {
					try {
						Socket s = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Reads all headers up to the blank line before replying; the first line
						// decides CONNECT or plain request.
						String first = in.readLine();
						String line = first;
						while (line != null && line.length() > 0) {
							line = in.readLine();
						}
						OutputStream out = s.getOutputStream();
						// Closes right after the reply, so a CONNECT tunnel carries no data.
						out.write((first.startsWith("CONNECT") ? "HTTP/1.0 200 Connection established\r\n\r\n"
								: "HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello").getBytes());
						out.flush();
						s.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Daemon, so the endless accept loop doesn't keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** Waits up to 30 seconds for the condition. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 300 polls × 100 ms = 30 s.
		for (int i = 0; i < 300; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
