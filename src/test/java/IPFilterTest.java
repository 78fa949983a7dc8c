/*
 * Checks how IPFilter splits host and port and its three ways of finding a port, including the
 * null result when nothing matches.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IPFilterTest {

	@Test
	public void splitIPandPortNeedsTwoNonEmptyParts() {
		assertArrayEquals(new String[] { "127.0.0.2", "8888" }, IPFilter.splitIPandPort("127.0.0.2:8888"));
		assertArrayEquals(new String[] { "host", "abc" }, IPFilter.splitIPandPort("host:abc"));
		assertNull(IPFilter.splitIPandPort("abc"));
		assertNull(IPFilter.splitIPandPort(":8888"));
		// Three parts are rejected rather than joined.
		assertNull(IPFilter.splitIPandPort("a:b:c"));
	}

	@Test
	public void findsAddressesOnOneLine() {
		assertArrayEquals(new String[] { "1.2.3.4:80", "10.0.0.1:3128" },
				IPFilter.findIPandPort("x 1.2.3.4:80 y 10.0.0.1:3128 z"));
		// A port behind tags is no ip:port match; findIp_Port below is the one that finds it.
		assertNull(IPFilter.findIPandPort("<td>1.2.3.4</td><td>8080</td>"));
		assertTrue(IPFilter.haveIP("<td>1.2.3.4</td>"));
		// Three number groups are not an address, so haveIP is false.
		assertFalse(IPFilter.haveIP("version 1.2.3"));
		assertArrayEquals(new String[] { "1.2.3.4:8080" }, IPFilter.findIp_Port("<td>1.2.3.4</td><td>8080</td>"));
		assertNull(IPFilter.findIp_Port("<td>1.2.3.4</td>"));
	}

	@Test
	public void findsThePortOnTheNextLine() {
		assertArrayEquals(new String[] { "1.2.3.4:8080" }, IPFilter.findInTwoLine("<td>1.2.3.4</td>", "<td>8080</td>"));
		// No digits on the next line gives null, and so does a missing next line.
		assertNull(IPFilter.findInTwoLine("<td>1.2.3.4</td>", "<td>none</td>"));
		assertNull(IPFilter.findInTwoLine("<td>1.2.3.4</td>", null));
	}
}
