/*
 * Holds the program's serializable configuration and proxy state: proxy list pages, the full proxy
 * list, the working HTTP and SSL subsets, country code tables with per-country IP ranges, refused
 * countries and assorted settings. sortProxylist orders the full list with ProxyComparator and
 * rebuilds both working subsets from proxy status. getNextProxy and getNextSSLProxy then pick from
 * those subsets by one of three strategies chosen by switchProxyMethod. The pickers advance shared
 * index fields, and the fastest-available pickers raise a per-proxy use count. main builds a
 * default instance, fills it from countrycode.txt and writes it to db.dat.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * 初始化内存中的配置
 */
public class dbdotdat implements Serializable{
	/**
	 * Static, so it is not part of the serialized state.
	 */
	private static Logger log=Logger.getLogger(dbdotdat.class);

	/**
	 * Builds the default db.dat: eight proxy list pages, port 808, the two test pages, then
	 * country codes, empty range lists and refused countries. The object is written out and read
	 * back once.
	 */
	public static void main(String[] args) {
		dbdotdat db = new dbdotdat();
		 
		db.addToProxypage(new String[]{"支持",
		 "http://www.cybersyndrome.net/plr4.html"});
		 db.addToProxypage(new String[]{"支持",
		 "http://www.cybersyndrome.net/pla4.html"});
		 db.addToProxypage(new String[]{"支持",
		 "http://www.cybersyndrome.net/pld4.html"});
		 db.addToProxypage(new String[]{"支持",
		 "http://www.cybersyndrome.net/pls4.html"});
		 db.addToProxypage(new String[]{"支持",
		 "http://www.publicproxyservers.com/page1.html"});
		 db.addToProxypage(new String[]{"支持",
		 "http://www.proxy4free.com/page1.html"});
		 db.addToProxypage(new String[]{"支持",
		 "http://eliteproxy.us/proxy.php?act=list&page=1"});
		 db.addToProxypage(new String[]{"支持",
		 "http://www.proxylists.net/proxylist.php?HTTP"});
		
		db.setPort("808");
		db.setHttpTestPage("http://www.google.com");
		db.setSSLTestPage("https://www.fastmail.fm");
		db.setTestProxyWhenStart(false);
		
		try {
			FileInputStream fis2 = new FileInputStream("countrycode.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis2));
			String line;
			// Each line is expected as name:code. Lines without a colon are skipped, text after a
			// second colon is ignored, and a repeated code keeps the last name.
			while ((line = br.readLine()) != null) {
				String[] tmp = line.split(":");
				if (tmp.length > 1) {
					String country = tmp[0];
					String code = tmp[1];
					db.addCode_country(code, country);
				}
			}
			br.close();
			// Gives every known code an empty range list, so addIpSegmentByCode can append to it.
			Iterator it = db.code_country.keySet().iterator();
			while (it.hasNext()) {
				db.code_iprange.put((String) it.next(), new ArrayList ());
			}
			db.addRedCountry("中国");
			db.addRedCountry("古巴");
			db.addRedCountry("北韩");
			db.addRedCountry("越南");
			db.addRedCountry("香港");
			db.addRedCountry("澳门");
			
			FileOutputStream fos = new FileOutputStream("db.dat");
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(db);
			oos.close();
			FileInputStream fis = new FileInputStream("db.dat");
			ObjectInputStream ois = new ObjectInputStream(fis);
			dbdotdat db2=(dbdotdat)ois.readObject();
			ois.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cap on concurrent users of one proxy, checked by the fastest-available pickers.
	 */
	private int allowMaxThreadCountPerProxy=3;
	private LinkedList<ProxyServer> availableProxyList = new LinkedList<ProxyServer> ();//有效代理的列表
	private HashMap<String,String> code_country=new HashMap<String,String>();//国家代码对国家名的关联map
	private HashMap<String, ArrayList<String>> code_iprange=new HashMap<String, ArrayList<String>>();//国家代码对国家的IP地址范围的map
	private boolean downWithProxy=false;//用来更新IP数据库时是否启用代理
	private ArrayList<String> dtwip=new ArrayList<String>();//动态网IP
	private String httpTestPage;//http测试地址
	/**
	 * Position of the last pick from availableProxyList; shared by the circular and random pickers
	 * and not reset by sortProxylist.
	 */
	private int index;//正向循环所取到的代理的位置
	private LinkedList<String> ipofchina=new LinkedList<String>();//中国IP
	private int itemIndex=0;
	private int limitFastestProxyCount=10;//限定最快代理循环时的数目
	private int port;//默认端口号
	private LinkedList<ProxyServer> proxylist=new LinkedList<ProxyServer> ();//完整的代理列表
	private LinkedList<String[]> proxypage=new LinkedList<String[]> ();//代理列表下载页面
	private ArrayList<String> redCountry=new ArrayList<String>();//拒绝连接的国家
	private int sslIndex;//正向循环所取到的ssl代理的位置
	private ArrayList<ProxyServer> sslProxyList=new ArrayList<ProxyServer>();//有效SSL代理的列表
	private String sslTestPage;//ssl测试地址
	/**
	 * 1 takes the fastest available proxy, 2 picks at random with a bias toward the front, and any
	 * other value cycles through in order.
	 */
	private int switchProxyMethod=1;//选取代理的方式
	private boolean testProxyWhenStart=false;//启动时是否测试代理的可用性
	private int testThread=20;//测试代理时所用线程数
	private String timeOfDtwip=null;//动态网IP更新时间
	private String timeOfIpData=null;//IP库更新时间
	private boolean useFrontProxy=false;//是否限定用快代理循环
	private String userDefinedProxy="";
	
	public dbdotdat(){
		
	}
	
	public void addCode_country(String code,String country){
		code_country.put(code,country);
	}
	
	/**
	 * Replaces any range list already stored for code.
	 */
	public void addCode_ipData(String code,ArrayList al){
		code_iprange.put(code,al);
	}
	
	public void addDongtaiwangIP(String ipstr){
		dtwip.add(ipstr);
	}
	
	/**
	 * code must already have a list in code_iprange, as main and clearWorldIpData arrange; the put
	 * stores the same list back.
	 */
	public void addIpSegmentByCode(String code,String ipsegment){
		ArrayList<String> al=code_iprange.get(code);
		al.add(ipsegment);
		code_iprange.put(code,al);
	}
	
	public void addRedCountry(String country){
		redCountry.add(country);
	}
	
	public void addToIpofchina(String s){
		ipofchina.add(s);
	}
	
	public void addToProxylist(String[] s){
		proxylist.add(new ProxyServer(s));
	}
	
	public void addToProxypage(String[] s){
		proxypage.add(s);
	}
	
	public void clearDongtaiwangIP(){
		dtwip.clear();
	}
	
	public void clearProxylist(){
		proxylist.clear();
	}
	
	public void clearWorldIpData(){
		// Putting new values for existing keys does not structurally change the HashMap, so
		// calling put while iterating its key set does not fail.
		Iterator it=code_iprange.keySet().iterator();
		while(it.hasNext()){
			code_iprange.put((String)it.next(),new ArrayList<String>());	
		}
	}
	
	/**
	 * 清除中国IP；
	 */
	public void deleteAllFromIpofchina(){
		ipofchina.clear();
	}
	
	/**
	 * 删除代理列表中一个项目
	 * @param index 要删除的项目的索引
	 */
	public void deleteOneFromProxylist(int index){
		proxylist.remove(index);
	}
	
	/**
	 * 删除列表中指定索引的项目;
	 * @param index 代理列表的索引
	 */
	public void deleteOneFromProxypage(int index){
		proxypage.remove(index);
	}
	
	/**
	 * 返回hashmap中所有的国家名，并排序 
	 * @return 所有的国家名数组。
	 */
	public Object[] getAllCountryName(){
		// Copies the names so sorting leaves the map alone; sorted in natural String order, and a
		// name shared by two codes appears twice.
		LinkedList ll=new LinkedList(code_country.values());
		Collections.sort(ll);
		return ll.toArray();
	}
	
	public String[] getAllFromIpofchina(){
		Object[] tmp=ipofchina.toArray();
		String[] strArray = new String[tmp.length];
		for(int i=0;i<tmp.length;i++){
			strArray[i] = (String)tmp[i];
		}
		return strArray;
	}
	
	public int getAllowMaxThreadCountPerProxy() {
		return allowMaxThreadCountPerProxy;
	}

	public String getCountryNameByCode(String code){
		return code_country.get(code);
	}
	
	public ArrayList<String> getDongtaiwangIp(){
		return this.dtwip;
	}
	
	public String getHttpTestPage(){
		return httpTestPage;
	}
	
	public int getItemIndex(){
		return itemIndex;
	}
	
	public int getLimitFastestProxyCount() {
		return this.limitFastestProxyCount;
	}
	
	/**
	 * Walks the list from the front, which after sortProxylist is ProxyComparator order. It takes
	 * the first proxy under the thread cap whose status is not 无效 and raises its use count. If
	 * none qualifies it falls back to the circular picker, which leaves counts untouched.
	 */
	public ProxyServer getNextFastestAvailablePrxoy() {
		Iterator it=availableProxyList.iterator();
		ProxyServer ps;
		while(it.hasNext()){
			ps=(ProxyServer)it.next();
			if(ps.getConcurrentUseThreadCount()<getAllowMaxThreadCountPerProxy()&&!ps.getStatus().equals("无效")){
				ps.addConcurrentUseThreadCount();
				log.debug("get a proxy,ip is "+ps.getIp()+",use thread count:"+ps.getConcurrentUseThreadCount());
				return ps;
			}
		}
		return getProxyCircle();
	}
	
	/**
	 * Same rule applied to sslProxyList, falling back to the SSL circular picker.
	 */
	public ProxyServer getNextFastestAvailableSSLPrxoy() {
		Iterator it=sslProxyList.iterator();
		ProxyServer ps;
		while(it.hasNext()){
			ps=(ProxyServer)it.next();
			if(ps.getConcurrentUseThreadCount()<getAllowMaxThreadCountPerProxy()&&!ps.getStatus().equals("无效")){
				ps.addConcurrentUseThreadCount();
				log.debug("get a ssl proxy,ip is "+ps.getIp()+",use thread count:"+ps.getConcurrentUseThreadCount());
				return ps;
			}
		}
		return getSSLProxyCircle();
	}
	
	/**
	 * 根据switchProxyMethod决定下一个代理；
	 */
	public ProxyServer getNextProxy(){
		// Returns null when sortProxylist found no working proxy, so the pickers below never see
		// an empty list.
		if(this.getProxyCount()==0){
			return null;
		}
		if(this.getSwitchProxyMethod()==1){
			return this.getNextFastestAvailablePrxoy();
		}
		else if(this.getSwitchProxyMethod()==2){
			return this.getProxyRandomForward();
		}
		else{
			return this.getProxyCircle();
		}
	}
	
	public ProxyServer getNextSSLProxy(){
		// Same empty check and strategy choice as getNextProxy, applied to the SSL subset.
		if(this.getSSLProxyCount()==0){
			return null;
		}
		if(this.getSwitchProxyMethod()==1){
			return this.getNextFastestAvailableSSLPrxoy();
		}
		else if(this.getSwitchProxyMethod()==2){
			return this.getSSLProxyRandomForward();
		}
		else{
			return this.getSSLProxyCircle();
		}
	}
	
	/**
	 * 获取从代理列表中的指定索引项
	 * @param index 所要获取的索引
	 * @return ProxyServer对象
	 */
	public ProxyServer getOneFromProxylist(int index){
		return proxylist.get(index);
	}
	
	/**
	 * 从代理列表网页列表中选择特定索引的网页
	 */
	public String[] getOneFromProxypage(int index){
		return proxypage.get(index);
	}
	
	public int getPort() {
		return port;
	}

	/**
	 * 正向循环获取代理；
	 */
	public ProxyServer getProxyCircle(){
		// With useFrontProxy on and more working proxies than the limit, only the first limit+1
		// are cycled: with limit 10, index runs 0,1,…,10,0. Otherwise the whole list is cycled,
		// starting after the stored index.
		if(isUseFrontProxy()&&getLimitFastestProxyCount()<availableProxyList.size()){
			index=(index+1)%(getLimitFastestProxyCount()+1);
		}
		else{
			index=(index+1)%availableProxyList.size();
		}
		return availableProxyList.get(index);
	}
	

	public int getProxyCount(){
		return availableProxyList.size();
	}

	public LinkedList getProxylist() {
		return this.proxylist;
	}

	/**
	 * One display row per proxy, in list order, with the columns status, ip, port, response time
	 * and country.
	 */
	public Object[][] getProxylistArray(){
		Object[][] o=new Object[proxylist.size()][];
		for(int i=0;i<proxylist.size();i++){
			ProxyServer ps=proxylist.get(i);
			o[i]=new Object[5];
			o[i][0]=ps.getStatus();
			o[i][1]=ps.getIp();
			o[i][2]=ps.getPort();
			o[i][3]=ps.getResponseTime();
			o[i][4]=ps.getCountry();
		}
		return o;
	}
	
	/**
	 * 以网页列表组成的数组
	 * @return 网页列表组成的数组
	 */
	public Object[][] getProxypageArray(){
		// The rows are the stored String arrays themselves, so editing a row changes the stored
		// page entry.
		Object[] tmp=proxypage.toArray();
		Object[][] o=new Object[tmp.length][];
		for(int i=0;i<tmp.length;i++){
			o[i]=(Object[])tmp[i];
		}
		return o;
	}
	
	
	public ProxyServer getProxyRandomForward(){
		// random(n) returns 0..n, so front mode picks among the first limit+1 proxies and full
		// mode among all of them, favouring earlier ones.
		if(isUseFrontProxy()&&getLimitFastestProxyCount()<availableProxyList.size()){
			index=random(getLimitFastestProxyCount());
		}
		else{
			index=random(availableProxyList.size()-1);
		}
		return availableProxyList.get(index);
	}
	
	public Object[] getRedCountry(){
		return redCountry.toArray();
	}
	
	/**
	 * 正向循环获取ssl代理；
	 */
	public ProxyServer getSSLProxyCircle(){
		if(isUseFrontProxy()&&getLimitFastestProxyCount()<sslProxyList.size()){
			sslIndex=(sslIndex+1)%(getLimitFastestProxyCount()+1);
		}
		else{
			sslIndex=(sslIndex+1)%sslProxyList.size();
		}
		return sslProxyList.get(sslIndex);
	}
	

	public int getSSLProxyCount(){
		return sslProxyList.size();
	}

	public ProxyServer getSSLProxyRandomForward(){
		if(isUseFrontProxy()&&getLimitFastestProxyCount()<sslProxyList.size()){
			sslIndex=random(getLimitFastestProxyCount());
		}
		else{
			sslIndex=random(sslProxyList.size()-1);
		}
		return sslProxyList.get(sslIndex);
	}
	
	public String getSSLTestPage(){
		return sslTestPage;
	}
	
	public int getSwitchProxyMethod() {
		return switchProxyMethod;
	}
	
	public boolean getTestProxyWhenStart(){
		return this.testProxyWhenStart;
	}
	
	/**
	 * 测试代理的线程数
	 * @return 线程数
	 */
	public int getTestThread() {
		return testThread;
	}
	
	public String getTimeOfDongtaiwangIP(){
		return timeOfDtwip;
	}
	
	public String getTimeOfIpData(){
		return this.timeOfIpData;
	}
	
	public String getUserDefinedProxy() {
		return userDefinedProxy;
	} 
	
	public HashMap getWorldIpData(){
		return code_iprange;
	}
	
	public boolean isDownWithProxy() {
		return downWithProxy;
	}
	
	public boolean isUseFrontProxy() {
		return useFrontProxy;
	}
	
	/**
	 * 也就是在0到max之间，越靠前几率越大
	 * @param max 最大数
	 * @return 随机数
	 */
	public int random(int max){
		max=max+1;
		int r=(int)(Math.random()*(1+max)*max/2);
		int sum=0;
		for(int i=0;i<max;i++){
			sum+=(max-i);
			if(r<sum){
				return i;
			}
		}
		return -1;
	}
	
	public String removeRedCountry(int index){
		return redCountry.remove(index);
	}
	
	public void setAllowMaxThreadCountPerProxy(int allowMaxThreadCountPerProxy) {
		this.allowMaxThreadCountPerProxy = allowMaxThreadCountPerProxy;
	}

	public void setDownWithProxy(boolean downWithProxy) {
		this.downWithProxy = downWithProxy;
	}
	
	public void setHttpTestPage(String url) {
		if(!url.equals("")){
			if(url.length()>7){
				if(url.substring(0,7).equalsIgnoreCase("http://")){
					this.httpTestPage=url;
				}
				else{
					JOptionPane.showMessageDialog(null,"http代理验证地址非法！","Sorry,",JOptionPane.WARNING_MESSAGE);
				}
			}
			else{
				JOptionPane.showMessageDialog(null,"http代理验证地址非法！","Sorry,",JOptionPane.WARNING_MESSAGE);
			}
		}
		else{
			JOptionPane.showMessageDialog(null,"http代理验证地址不能为空！","Sorry,",JOptionPane.WARNING_MESSAGE);
		}
	}
	
	public void setItemIndex(int itemIndex){
		this.itemIndex=itemIndex;
	}
	
	public void setLimitFastestProxyCount(String num){
		try{
			// Integer.decode also accepts hex and octal forms, so 0x0A and 012 both give 10; on
			// failure a warning is shown and the old value is kept.
			this.limitFastestProxyCount=Integer.decode(num);
		}catch (Exception e) {
			log.debug("", e);
			JOptionPane.showMessageDialog(null,"数值非法！","Sorry,",JOptionPane.WARNING_MESSAGE);
		}
	}
	
	public void setPort(String port) {
		try{
			// Same decode rules as setLimitFastestProxyCount, and the old port stays when the text
			// cannot be parsed.
			this.port=Integer.decode(port);
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(null,"端口数值非法！","Sorry,",JOptionPane.WARNING_MESSAGE);
		}
	}
	
	public void setProxylist(int index,String[] s){
		proxylist.set(index,new ProxyServer(s));
	}
	
	/**
	 * Replaces the list wholesale; the working subsets keep their old entries until sortProxylist
	 * runs.
	 */
	public void setProxylist(LinkedList<ProxyServer> proxylist){
		this.proxylist=proxylist;
	}
	
	/**
	 * 设置代理列表网页的地址
	 * @param row
	 * @param s
	 */
	public synchronized void setProxyPage(int row,String[] s){
			proxypage.set(row, s);
	}

	public void setSSLTestPage(String url){
		if(!url.equals("")){
			if(url.length()>8){
				if(url.substring(0,8).equalsIgnoreCase("https://")){
					this.sslTestPage=url;
				}
				else{
					JOptionPane.showMessageDialog(null,"https代理验证地址非法！","Sorry,",JOptionPane.WARNING_MESSAGE);
				}
			}
			else{
				JOptionPane.showMessageDialog(null,"https代理验证地址非法！","Sorry,",JOptionPane.WARNING_MESSAGE);
			}
		}
		else{
			JOptionPane.showMessageDialog(null,"https代理验证地址不能为空！","Sorry,",JOptionPane.WARNING_MESSAGE);
		}
	}
	
	public void setSwitchProxyMethod(int switchProxyMethod) {
		this.switchProxyMethod = switchProxyMethod;
	}

	public void setTestProxyWhenStart(boolean b){
		this.testProxyWhenStart=b;
	}
	
	public void setTestThread(String threadCount){
		try{
			// Same decode and keep-on-failure behaviour as the other numeric setters.
			this.testThread=Integer.decode(threadCount);
		}catch (Exception e) {
			JOptionPane.showMessageDialog(null,"线程数不可识别！","Sorry,",JOptionPane.WARNING_MESSAGE);
		}
	}
	
	public void setTimeOfDongtaiwangIP(String time){
		this.timeOfDtwip=time;
	}
	
	public void setTimeOfIpData(String s){
		this.timeOfIpData=s;
	}
	
	public void setUseFrontProxy(boolean b){
		this.useFrontProxy=b;
	}
	
	public void setUserDefinedProxy(String userDefinedProxy) {
		this.userDefinedProxy = userDefinedProxy;
	}

	/**
	 * 根据速度排序代理
	 */
	public void sortProxylist(){
		// Must run before the pickers, since it rebuilds both subsets from scratch in sorted
		// order. A proxy marked 有效-SSL goes into both lists, one marked 有效 only into the HTTP
		// list, and any other status into neither.
		Collections.sort(proxylist,new ProxyComparator());
		Iterator it=proxylist.iterator();
		this.availableProxyList.clear();
		this.sslProxyList.clear();
		while(it.hasNext()){
			ProxyServer ps=(ProxyServer)it.next();
			String status=ps.getStatus();
			if(status.equals("有效")||status.equals("有效-SSL")){
				this.availableProxyList.add(ps);
			}
			if(ps.getStatus().equals("有效-SSL")){
				this.sslProxyList.add(ps);
			}
		}
		log.debug("proxy list count:"+proxylist.size());
		log.debug("available proxy list count:"+availableProxyList.size());
		log.debug("available ssl proxy list count:"+sslProxyList.size());
	}
	
}
