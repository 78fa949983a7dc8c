/*
 * Holds one upstream proxy's address, test results and usage counters. verify probes it over a
 * fresh socket, first with a CONNECT tunnel request and, if that fails, with a plain GET, and
 * records status and response time on the instance. genSocket opens the raw connection the
 * forwarding server relays through, counting failures and marking the proxy invalid in the UI
 * table once five accumulate. The concurrent use count changes only through the two synchronized
 * methods and is transient, so a deserialized instance starts at 0.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class ProxyServer implements Serializable{
	private static Logger log=Logger.getLogger(ProxyServer.class);
	private String anonymity;
	// 并发使用此代理的线程数
	private transient int concurrentUseThreadCount = 0;

	/**
	 * Only setConnectFailTimes resets it; genSocket compares it with the threshold of 5.
	 */
	private int connectFailTimes = 0;

	// 代理服务器所在的国家名
	private String country;
	
	//代理服务器所在国家的简写
	private String countryCode;

	// ip地址。
	private String ip;

	private int port;

	// 响应时间
	private long responseTime;

	// 状态：有效或者无效
	private String status;

	public ProxyServer(String ip, String port) {
		setStatus("未知");
		setIp(ip);
		setPort(Integer.parseInt(port));
		setResponseTime(-1);
		setCountry("未知");
	}

	/**
	 * Expects the row layout status, ip, port, response time, country; a non-numeric port or time
	 * throws NumberFormatException.
	 */
	public ProxyServer(String[] proxy) {
		setStatus(proxy[0]);
		setIp(proxy[1]);
		setPort(Integer.parseInt(proxy[2]));
		setResponseTime(Long.parseLong(proxy[3]));
		setCountry(proxy[4]);
	}

	public synchronized int addConcurrentUseThreadCount() {
		return ++concurrentUseThreadCount;
	}

	public Proxy genHttpProxy() {
		SocketAddress socketAddress = new InetSocketAddress(this.ip, this.port);
		return new Proxy(Proxy.Type.HTTP, socketAddress);
	}

	public Socket genSocket() {
		try {
			return new Socket(this.ip, this.port);
		} catch (IOException e) {
			synchronized (this) {
				connectFailTimes++;
			}
			// Nothing here resets the count after a successful connect, so the fifth failure and
			// every later one set the status and refresh the table row.
			if (connectFailTimes >= 5) {
				setStatus("无效");
				int index = getIndexInProxyList();
				if (index != -1) {
					// 设置状态、响应时间和国家
					MainUI.getMainUI().setjTable1(index, "无效",
							responseTime + "", country);
				}
			}
			log.debug("connect to proxy:"+this.ip,e);
			return null;
		}

	}
	
	/**
	 * Matches on ip only, so the first list entry with the same ip is returned whatever its port;
	 * -1 when none matches.
	 */
	public int getIndexInProxyList(){
		LinkedList proxylist = MainUI.getMainUI().db2.getProxylist();
		for (int i = 0; i < proxylist.size(); i++) {
			if (ip.equals(((ProxyServer) proxylist.get(i)).getIp())) {
				return i;
			}
		}
		return -1;
	}

	public String getAnonymity() {
		return anonymity;
	}

	public int getConcurrentUseThreadCount() {
		return concurrentUseThreadCount;
	}

	public int getConnectFailTimes() {
		return connectFailTimes;
	}

	public String getCountry() {
		return country;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public String getStatus() {
		return status;
	}

	public synchronized int reduceConcurrentUseThreadCount() {
		return --concurrentUseThreadCount;
	}

	public void setAnonymity(String anonymity) {
		this.anonymity = anonymity;
	}

	public void setConnectFailTimes(int connectFailTimes) {
		this.connectFailTimes = connectFailTimes;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * A tunnel success returns at once and keeps the SSL status; the plain test runs only after
	 * the tunnel test failed, and its result overwrites status and time.
	 */
	public boolean verify(String SSLtestpage,String testpage) {
		// 先测https，通了返回
		if (verifyHttpsSupport(SSLtestpage)) {
			return true;
		}
		// 不通了测 经典http
		return verifyHttpSupport(testpage);

	}

	private boolean verifyHttpsSupport(String SSLtestpage) {
		
		boolean isvalid = false;
		Socket socket = null;

		try {
			// Response time covers name lookup, TCP connect and the first response line, in
			// milliseconds.
			long beforeconnect = System.currentTimeMillis();
			socket = new Socket(InetAddress.getByName(ip), port);
			// Each read waits at most 5 seconds; a timeout lands in the catch and marks the proxy
			// invalid.
			socket.setSoTimeout(5000);

			URL url = new URL(SSLtestpage);

			String sslHost = url.getHost();
			// A test URL without an explicit port tunnels to 443.
			int sslPort = (url.getPort() == -1 ? 443 : url.getPort());

			OutputStream streamToProxy = socket.getOutputStream();
			InputStream streamFromProxy = socket.getInputStream();

			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					streamToProxy));

			String request = "CONNECT " + sslHost + ":" + sslPort
					+ " HTTP/1.1\r\n\r\n";
			bw.write(request);
			bw.flush();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					streamFromProxy));

			String response = br.readLine();

			// Accepts any HTTP version with status 200, such as "HTTP/1.1 200 Connection
			// established" or "HTTP/1.0 200"; a null line from a closed connection throws inside
			// the try and ends as invalid.
			if (response.matches("HTTP/\\S+\\s+200(\\s.*)?")) {
				long afterconnect = System.currentTimeMillis();
				setStatus("有效-SSL");
				setResponseTime(afterconnect - beforeconnect);
				isvalid = true;
			} else {
				setStatus("无效");
				setResponseTime(-1);
			}

			br.close();
			bw.close();
			socket.close();
		} catch (Exception e) {
			// 发生异常，无法连接代理
			log.debug("", e);
			setStatus("无效");
			setResponseTime(-1);

		} finally {
			// Closes the socket on the error paths too.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}

		return isvalid;
	}

	private boolean verifyHttpSupport(String testpage) {
		
		boolean isvalid = false;
		Socket socket = null;
		
		try {
			long beforeconnect = System.currentTimeMillis();
			socket = new Socket(InetAddress.getByName(ip), port);
			socket.setSoTimeout(5000);

			OutputStream streamToProxy = socket.getOutputStream();
			InputStream streamFromProxy = socket.getInputStream();

			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					streamToProxy));

			// The test page string goes out as the request target, with no Host header.
			String request = "GET " + testpage + " HTTP/1.1\r\n\r\n";
			bw.write(request);
			bw.flush();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					streamFromProxy));

			String response = br.readLine();

			String[] tmp = response.split("\\s");
			
			if (tmp.length > 1) {
				String code = tmp[1];
				// Only the status class is checked: "HTTP/1.1 302 Found" gives code 302, class 3,
				// valid; 404 or 503 is invalid, as is a line with no second token.
				String firstChar = code.substring(0, 1);
				if (firstChar.equals("1") || firstChar.equals("2")
						|| firstChar.equals("3")) {
					// 此代理返回的是正常的结果
					long afterconnect = System.currentTimeMillis();
					setStatus("有效");
					setResponseTime(afterconnect - beforeconnect);
					isvalid = true;
				} else {
					setStatus("无效");
					setResponseTime(-1);
				}
			} else {
				setStatus("无效");
				setResponseTime(-1);
			}

			br.close();
			bw.close();
			socket.close();

		} catch (Exception e) {
			// 发生异常，无法连接代理
			log.debug("",e);
			setStatus("无效");
			setResponseTime(-1);
		} finally {
			// Closes the socket on the error paths too.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}

		return isvalid;
	}

	

}
