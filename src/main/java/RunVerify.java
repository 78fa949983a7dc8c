/**
 * Checks the proxy at one row of the UI's list on its own thread, counting live runs in
 * currentThreadCount under lock1. The row first shows a checking state, then gets its country from
 * WorldIpData. If isRedCountry holds, the row and the list entry are set invalid without any
 * network test. Otherwise verify runs, and its status and time fill the row.
 */
class RunVerify implements Runnable {
	// 线程计数器
	public static int currentThreadCount = 0;

	public static Object lock1 = new Object();

	public static Object lock2 = new Object();

	public static Object lock3 = new Object();

	private int row;
	
	private MainUI ui;

	RunVerify(int row,MainUI ui) {
		this.row = row;
		this.ui=ui;
	}

	public void run() {
		// 线程数加1
		synchronized (lock1) {
			currentThreadCount++;
		}
		ProxyServer ps = (ProxyServer) ui.db2.getProxylist().get(row);
		try {
			// 设置状态、响应时间和国家
			ui.setjTable1(row, "正在检测", "正在检测", "正在检测");

			WorldIpData wid = new WorldIpData(ui);
			String country = wid.getCountryNameByIp(ps.getIp());
			ps.setCountry(country);
			if (wid.isRedCountry(country)) {
				String[] newelement = { "无效", ps.getIp(),
						ps.getPort() + "", "-1", country };
				ui.setjTable1(row, "无效", "-1", country);
				ui.db2.setProxylist(row, newelement);
				return;
			}

			ps.verify(ui.db2.getSSLTestPage(),ui.db2.getHttpTestPage());
			ui.setjTable1(row, ps.getStatus(), ps.getResponseTime() + "",
					country);
		} finally {
			// 线程数减一，与加1使用同一把锁
			synchronized (lock1) {
				currentThreadCount--;
			}
		}
	}

}
