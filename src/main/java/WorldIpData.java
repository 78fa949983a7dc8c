/*
 * Refreshes the local GeoIP country database on a background thread and answers country lookups
 * for IP addresses from it. run disables two UI buttons and relabels a third. It then downloads
 * the gzipped database, either directly or through an HTTP proxy read from a UI text field,
 * unpacks it to GeoIP.dat and records the update time in the shared dbdotdat settings held by
 * ui.db2. getCountryNameByIp reads that same GeoIP.dat and turns the returned country code into a
 * name through ui.db2. The blacklist checks compare that name with ui.db2's list of refused
 * countries.
 */
import com.maxmind.geoip.LookupService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

public class WorldIpData extends Thread{
	/**
	 * Shared UI; its db2 field supplies the proxy switch, the code-to-name map and the
	 * refused-country list used below.
	 */
	private MainUI ui;

	public WorldIpData(MainUI ui){
		this.ui=ui;
	}
	public void run() {
		try {
			ui.setjButton4(false);
			ui.setjButton9(false);
			// The enabled states and labels set here are put back on each early return below and
			// after a successful update.
			ui.setjButton13("正在更新,请稍候...",false);
			URL url=new URL("https://www.maxmind.com/download/geoip/database/GeoIP.dat.gz");
			if(ui.db2.isDownWithProxy()){
				// Expects host and port from text field 8; a null result means the text could not
				// be split, so the update stops and the buttons are restored.
				String[] ipandPort=IPFilter.splitIPandPort(ui.getjTextField8Text());
				if(ipandPort==null){
					JOptionPane.showMessageDialog(null,"指定用来更新的代理格式设置不对，不能更新。","Sorry",JOptionPane.ERROR_MESSAGE);
					ui.setjButton13("更新",true);
					ui.setjButton4(true);
					ui.setjButton9(true);
					return;
				}
				SocketAddress freegate=new InetSocketAddress(ipandPort[0],Integer.parseInt(ipandPort[1]));
				Proxy proxy=new Proxy(Proxy.Type.HTTP, freegate);
				try{
					InputStream in=url.openConnection(proxy).getInputStream();
					// The download is first written whole to a gzip file on disk and then unpacked
					// in a second pass.
					OutputStream out=new FileOutputStream("GeoIp.dat.gz");
					byte[] buf=new byte[1024];
					int len;
					while ((len=in.read(buf))>0){
						out.write(buf,0,len);
					}
					in.close();
					out.close();
					// The gzip file is GeoIp.dat.gz, while the unpacked output is GeoIP.dat; the
					// two names differ in case.
					GZIPInputStream in2=new GZIPInputStream(new FileInputStream("GeoIp.dat.gz"));
					// same file name as read by getCountryNameByIp
					OutputStream out2=new FileOutputStream("GeoIP.dat");
					while ((len=in2.read(buf))>0){
						out2.write(buf,0,len);
					}
					in2.close();
					out2.close();
				}catch(IOException ex){
					JOptionPane.showMessageDialog(null, "更新失败，请检查指定的破网软件是否运行并且已找到结点",
							"Sorry", JOptionPane.ERROR_MESSAGE);
					ui.setjButton13("更新",true);
					ui.setjButton4(true);
					ui.setjButton9(true);
					return;
				}
			}
			else{
				try{
					InputStream in=url.openConnection().getInputStream();
					OutputStream out=new FileOutputStream("GeoIp.dat.gz");
					byte[] buf=new byte[1024];
					int len;
					while ((len=in.read(buf))>0){
						out.write(buf,0,len);
					}
					in.close();
					out.close();
					GZIPInputStream in2=new GZIPInputStream(new FileInputStream("GeoIp.dat.gz"));
					OutputStream out2=new FileOutputStream("GeoIP.dat");
					while ((len=in2.read(buf))>0){
						out2.write(buf,0,len);
					}
					in2.close();
					out2.close();
				}catch(IOException ex){
					JOptionPane.showMessageDialog(null, "更新失败，请尝试配合反封锁软件来更新数据库",
							"Sorry", JOptionPane.ERROR_MESSAGE);
					ui.setjButton13("更新",true);
					ui.setjButton4(true);
					ui.setjButton9(true);
					return;
				}
			}
			// Reached only after one of the two download branches finished without an IOException;
			// the stamp goes into db2 and is shown in label 3.
			ui.db2.setTimeOfIpData(GetDate());
			ui.setjLabel3("IP国别数据库更新时间："+ui.db2.getTimeOfIpData());
			ui.setjButton13("更新",true);
			ui.setjButton4(true);
			ui.setjButton9(true);
			JOptionPane.showMessageDialog(null, "IP国别数据库更新完毕。","完成",JOptionPane.INFORMATION_MESSAGE);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Opens a new LookupService with memory caching on every call, so each lookup loads GeoIP.dat
	 * again. The returned code is mapped to a name through db2, and both an unknown code and an
	 * IOException give 未知.
	 */
	public String getCountryNameByIp(String ipstr){
		String result="未知";
		String dbfile="GeoIP.dat";
		try {
			LookupService cl= new LookupService(dbfile,LookupService.GEOIP_MEMORY_CACHE );		
			String code=cl.getCountry(ipstr).getCode();
			String countryName=ui.db2.getCountryNameByCode(code);
			return countryName==null?"未知":countryName;
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
	} 
	
	/**
	 * True when the name resolved for ipstr equals a red-country entry; an address resolving to 未知
	 * counts only if 未知 itself is listed.
	 */
	public boolean isInTheBlackList(String ipstr){
		boolean result=false;
		String name=getCountryNameByIp(ipstr);
		if(name!=null){
			Object[] blacklist=ui.db2.getRedCountry();
			for(int i=0;i<blacklist.length;i++){
				if(name.equals(blacklist[i])){
					result= true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Same membership test as isInTheBlackList, but on a name already known; name must be non-null
	 * because equals is called on it.
	 */
	public boolean isRedCountry(String name){
		boolean result=false;
		Object[] s=ui.db2.getRedCountry();
		if(s.length>0){
			for(int i=0;i<s.length;i++){
				if(name.equals(s[i])){
					result= true;
					break;
				}
			}
		}
		return result;
	}
	
	public static String GetDate() {
		   // Minute precision in the default time zone; used as the IP database update stamp.
		   return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
	
	public static void main(String[] args) {
		
	}

}
