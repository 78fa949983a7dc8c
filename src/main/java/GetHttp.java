/*
 * Downloads one web page on its own thread and collects proxy addresses from its text into the
 * main UI's table. run opens the URL either through an HTTP proxy typed into a UI field or
 * directly. It then scans each line with the IPFilter helpers and adds one row per "ip:port"
 * match. Every run, including one that logs and returns early, adds its count to the static
 * allproxyfound and increments threadFinished once, both under lock1.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;

public class GetHttp extends Thread{
	private String urlstr;
	private MainUI ui;
	
	public GetHttp(String url,MainUI ui){
		urlstr=url;
		this.ui=ui;
	}
	private static Object lock1=new Object();
	public static int threadFinished=0;
	
	public static int allproxyfound=0;
	/**
	 * Rows added by this run only; summed into allproxyfound in the finally block.
	 */
	private int proxyfound=0;
	
	public void run(){
		InputStream ins=null;
		try{
			URL url=null;
			try {
				url = new URL(urlstr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				ui.writeLog("地址"+urlstr+"不可识别");
				return;
			}
			if(ui.db2.isDownWithProxy()){
				//用代理下载
				String[] ipandPort=IPFilter.splitIPandPort(ui.getjTextField8Text());
				// A null split means the field does not hold a usable ip and port, so no download
				// is tried.
				if(ipandPort==null){
					ui.writeLog("指定用来下载代理的代理设置不对，不能从网址"+urlstr+"下载代理。");
					return;
				}
				
				
		        SocketAddress freegate=new InetSocketAddress(ipandPort[0],Integer.parseInt(ipandPort[1]));
		        Proxy proxy=new Proxy(Proxy.Type.HTTP,freegate);
		        try{
		        ins=url.openConnection(proxy).getInputStream();
		        }
		        catch(IOException ex){
		        	ui.writeLog("从地址"+urlstr+"下载代理失败，请检查指定的破网软件是否运行并且已找到结点");
		        	return;
		        }
			}
			else{
				try{
				ins=url.openConnection().getInputStream();
				}
		        catch(IOException ex){
		        	ui.writeLog("从地址"+urlstr+"下载代理失败，请尝试配合自由门来下载代理");
		        	return;
		        }
			}
			
			BufferedReader breader = new BufferedReader(new InputStreamReader(ins));
			String info=breader.readLine();
			while(info!=null){
				//开始查找ip
				
				   String[] s = IPFilter.findIPandPort(info);
			       if(s!=null){
			    	   for(int i=0;i<s.length;i++){
			    		   String[] tempstr=s[i].split(":");
			    		   // The row follows the field order of ProxyServer(String[]): status, ip,
			    		   // port, response time -1 for not yet measured, and country.
			    		   String[] rowdata={"未知",tempstr[0],tempstr[1],"-1","未知"};
			    		   ui.addRowToTable1(rowdata);
			    		   proxyfound++;
			    	   }
			       }
			   else{
				   // A line where the first pattern found nothing gets two more tries: a looser
				   // ip-port pattern, then this line paired with the next one.
				   boolean haveip=IPFilter.haveIP(info);
			       if(haveip){
			           s = IPFilter.findIp_Port(info);
				       if(s!=null){
				    	   for(int i=0;i<s.length;i++){
				    		   String[] tempstr=s[i].split(":");
				    		   String[] rowdata={"未知",tempstr[0],tempstr[1],"-1","未知"};
				    		   ui.addRowToTable1(rowdata);
				    		   proxyfound++;
				    	   }
				       }
				       else{
				    	   //端口在下一行
				    	   s=IPFilter.findInTwoLine(info, breader.readLine());
					       if(s!=null){
					    	   for(int i=0;i<s.length;i++){
					    		   String[] tempstr=s[i].split(":");
					    		   String[] rowdata={"未知",tempstr[0],tempstr[1],"-1","未知"};
					    		   ui.addRowToTable1(rowdata);
					    		   proxyfound++;
					    	   }
					       }
				       }
				   }
			   }


			   info=breader.readLine();
			}
			
			breader.close();
			ui.writeLog("从"+urlstr+"下载到"+proxyfound+"个代理。");
		}
		catch(IOException e){
			e.printStackTrace();
		}
		finally{
			// Closes the page's stream on every path, also after a failed read.
			try{
				if(ins!=null){
					ins.close();
				}
			}
			catch(IOException e){
			}
			synchronized(lock1){
			allproxyfound+=proxyfound;
				threadFinished++;
			}
			
		}
		
	}

}
