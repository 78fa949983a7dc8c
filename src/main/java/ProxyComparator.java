/*
 * Orders proxies by ascending response time, fastest first; because -1 marks untested or failed
 * proxies, those sort ahead of every measured one.
 */
import java.util.Comparator;

//代理比较器
public class ProxyComparator implements Comparator{
    /**
     * 用来对两个代理根据相应时间进行排序，相应速度快的排在前面，从小到大排序
     * @return o1时间小，返回-1,相等返回0,否则返回1
     */
	public int compare(Object o1, Object o2) {
		ProxyServer p1=(ProxyServer)o1;
		ProxyServer p2=(ProxyServer)o2;
		if(p1.getResponseTime()<p2.getResponseTime()){
			return -1;
		}
		else if(p1.getResponseTime()==p2.getResponseTime()){
			return 0;
		}
		else{
			return 1;
		}
		
	}
	}
