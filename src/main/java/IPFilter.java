/*
 * Pulls proxy addresses out of web page text with regular expressions over four dot-separated
 * groups of 1 to 3 digits. Each finder returns "ip:port" strings, or null when nothing matched,
 * never an empty array. findIPandPort and findIp_Port both go through findAll, which joins capture
 * groups 1 and 2 of every match in order. findInTwoLine instead pairs the first address on one
 * line with the first run of digits on the next.
 */
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从网页的文字中找出代理的ip和端口
 */
public class IPFilter {
	/**
	 * The \b at both ends keeps a match from starting or ending inside a longer run of digits, so
	 * 1.2.3.4567 gives no address.
	 */
	private static final String IP="\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b";

	private static Pattern ipPattern=Pattern.compile(IP);

	// ip:port 连在一起
	private static Pattern ipAndPortPattern=Pattern.compile("("+IP+"):(\\d{1,5})\\b");

	// ip 后面隔着非数字的文字是端口，如 <td>1.2.3.4</td><td>8080</td>
	private static Pattern ipThenPortPattern=Pattern.compile("("+IP+")\\D+(\\d{1,5})\\b");

	private static Pattern numberPattern=Pattern.compile("\\d+");

	/**
	 * 把 "host:port" 拆成 {host, port}
	 * @return 拆不成两段非空的文字时返回null；端口不检查
	 */
	public static String[] splitIPandPort(String s){
		// split drops trailing empty parts, so "abc:" yields a single part and is rejected just
		// like "abc".
		String[] tmp=s.trim().split(":");
		if(tmp.length!=2||tmp[0].length()==0||tmp[1].length()==0){
			return null;
		}
		return tmp;
	}

	/**
	 * 找出一行中所有的 ip:port
	 * @return 没有时返回null
	 */
	public static String[] findIPandPort(String line){
		return findAll(ipAndPortPattern.matcher(line));
	}

	public static boolean haveIP(String line){
		return ipPattern.matcher(line).find();
	}

	/**
	 * 找出同一行中 ip 和后面的端口
	 * @return "ip:port" 的数组，没有时返回null
	 */
	public static String[] findIp_Port(String line){
		return findAll(ipThenPortPattern.matcher(line));
	}

	/**
	 * ip在这一行，端口是下一行的第一个数
	 * @return {"ip:port"}，下一行为null或没有数时返回null
	 */
	public static String[] findInTwoLine(String line,String nextLine){
		if(nextLine==null){
			return null;
		}
		Matcher ip=ipPattern.matcher(line);
		Matcher port=numberPattern.matcher(nextLine);
		if(!ip.find()||!port.find()){
			return null;
		}
		return new String[]{ip.group()+":"+port.group()};
	}

	private static String[] findAll(Matcher m){
		ArrayList<String> result=new ArrayList<String>();
		while(m.find()){
			result.add(m.group(1)+":"+m.group(2));
		}
		return result.isEmpty()?null:result.toArray(new String[result.size()]);
	}
}
