/*
 * Runs a local forwarding proxy that relays each accepted client connection through an upstream
 * proxy taken from the UI's proxy database. startServer builds a single instance, starts a fixed
 * number of handler threads and then blocks forever in the accept loop, which appends sockets to a
 * shared FIFO queue. A handler takes a socket, picks an upstream by request method and starts a
 * DirectProxyResponse thread for the upstream-to-client direction. The handler itself copies
 * client-to-upstream. The static speed array holds one display line per live connection; a slot is
 * reserved under lock and cleared when the connection ends.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class PooledSocketsServer {
	private static Logger log=Logger.getLogger(PooledSocketsServer.class);

	private int threadPoolInitSize;

	private int listenPort;

	/**
	 * FIFO of accepted sockets shared by the accept loop and every handler; its own monitor guards
	 * it and carries the wait/notify signalling.
	 */
	private static List requestQueue = new LinkedList();

	private static PooledSocketsServer pooledServer = null;

	int timeout0=0;
	int timeout10=10000;
	int timeout30=30000;
	
	private int BUFSIZ = 1024;
	
	private MainUI ui;
	
	/**
	 * One display string per active connection, an ip followed by a rate; null marks a free slot.
	 */
	public static String[] speed=new String[100];
	
	public static Object lock=new Object();
	
	protected PooledSocketsServer(int port, int poolsize,
			MainUI ui) {
		this.listenPort = port;
		this.threadPoolInitSize = poolsize;
		this.ui=ui;
	}

	public static void startServer(int port, int poolsize,
			MainUI ui) {
		// Only the first call does anything, and since acceptRequests loops forever, that call
		// never returns.
		if (pooledServer == null) {
			pooledServer = new PooledSocketsServer(
					port, poolsize, ui);
			pooledServer.initThreadPool();
			pooledServer.acceptRequests();
		}

	}

	private void initThreadPool() {
		for (int i = 0; i < threadPoolInitSize; i++) {
            PooledRequestHandler handler = new PooledRequestHandler();
			(new Thread(handler, "handler" + i)).start();
		}
	}

	private void acceptRequests() {

		ServerSocket server = null;
		try {
			// The backlog equals the pool size. A port already in use ends the process with status
			// -1, any other bind error with -2.
			server = new ServerSocket(listenPort, threadPoolInitSize);
			new updateSpeed(ui).start();
		} catch (BindException e) {			
			System.exit(-1);
		} catch (IOException e) {		
			System.exit(-2);
		}

		while (true) {
			try {
				// Errors from accept are ignored and the loop keeps listening.
				putToQueue(server.accept());
			} catch (Exception ignored) {

			}
		}
	}

	private void putToQueue(Socket request) {
		synchronized (requestQueue) {			
			requestQueue.add(requestQueue.size(), request);
			requestQueue.notifyAll();
		}
	}

	class PooledRequestHandler implements Runnable {
		private Socket clientSocket = null;

		public void run() {
			while (true) {
				synchronized (requestQueue) {
					// Checks in a loop because notifyAll wakes every idle handler and only one of
					// them gets the socket.
					while (requestQueue.isEmpty()) {
						try {
							requestQueue.wait();							
						} catch (InterruptedException e) {							
							log.error("", e);
							return;
						}
					}
					// Taking from index 0 while adding at the end keeps arrival order.
					clientSocket = (Socket) requestQueue.remove(0);

				}
				try {
					handleSocket();
				} catch (ConnectException e) {										
					
				} catch (SocketException e) {
					log.error("catch exception: " + e.getLocalizedMessage(), e);
				} catch (Exception e) {
					log.error("catch exception: " + e.getLocalizedMessage() ,e);
					
				} finally {
					closeSocket(clientSocket);
				}
			}
		}

		private void closeSocket(Socket socket) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {

			}
		}
		
		private void handleSocket() throws Exception {
     	   log.info("handle a socket begin!");
     	   int speedPos=-1;
     	   ProxyServer proxy=null;
     	   Socket proxySocket=null;
     	   Thread prt=null;
           try{
        	   clientSocket.setSoTimeout(timeout10);
	    	   DataInputStream streamFromClient = new DataInputStream(new PushbackInputStream(clientSocket.getInputStream()));
	    	   // The client gets 10 seconds to send this first line. readLine strips the line
	    	   // ending, which is why it is added back when the line is forwarded.
	    	   String headstr=streamFromClient.readLine(); //头一行 如 "CONNECT www.baidu.com:443 HTTP/1.1"        
	           StringTokenizer st = new StringTokenizer(headstr);
	           String method = st.nextToken();
	           // CONNECT requests draw from the SSL proxy source and every other method from the
	           // plain one; with no proxy, the return leaves run to close the client socket.
	           if(!method.equalsIgnoreCase("CONNECT")){
	        	   proxy=ui.db2.getNextProxy();
	           }
	           else{
	        	   proxy=ui.db2.getNextSSLProxy();
	           }
	           if(proxy==null){
	        	   
	        	   return;
	           }
	           //查找位置
	           synchronized(lock){
	        	   // The first free slot is taken; the lock keeps two handlers from claiming the
	        	   // same one.
	        	   for(int i=0;i<speed.length;i++){
	        		   if(speed[i]==null){
	        			   speedPos=i;
	        			   speed[i]=proxy.getIp()+"     0k/s ↑";
	        			   break;
	        		   }
	        	   }
	           }
	           
	    	   proxySocket=proxy.genSocket();
	    	   if(proxySocket==null){	    		   
	    		   return;
	    	   }
               
	    	  proxySocket.setSoTimeout(timeout10);        		    		 
	    	   OutputStream streamToClient = clientSocket.getOutputStream();
	           InputStream streamFromProxy = proxySocket.getInputStream();
	            
	           // Started before the head line is sent, so the upstream's reply is copied to the
	           // client while this thread keeps forwarding.
	           DirectProxyResponse pr = new DirectProxyResponse(streamFromProxy,streamToClient,proxy, speedPos);
	           prt = new Thread(pr, Thread.currentThread().getName()
							+ "'s response");
			   prt.start();
	    	   //发头一段到代理   
	    	   OutputStream streamToProxy = proxySocket.getOutputStream();
	    	   streamToProxy.write((headstr+"\r\n").getBytes());
			   
	    	   byte[] buff = new byte[BUFSIZ];
               int len;
               long beforeRead;
 			   long afterRead;
               
               try {	    	   	          
					while (true) {
						beforeRead = System.currentTimeMillis();
						// The loop ends at client EOF or, through SocketTimeoutException, after 10
						// seconds with no client data.
						if (clientSocket.isInputShutdown() || ((len = streamFromClient.read(buff)) == -1)) {
							break;	
						}
						if (len > 0) {

							streamToProxy.write(buff, 0, len);
							streamToProxy.flush();

							afterRead = System.currentTimeMillis();
							try{
								// Rate in KB/s from one chunk: 1024 bytes in 50 ms gives
								// 1024*1000/50/1024 = 20. A 0 ms read divides by zero, and the
								// catch leaves the slot's previous text.
								speed[speedPos] = proxy.getIp()+ "     "
										+ Long.toString(len * 1000
												/ (afterRead - beforeRead) / 1024)
										+ "k/s ↑";
							}
							catch (Exception e) {

							}
						} else {
							speed[speedPos] = proxy.getIp()
							+ "     0k/s ↑";
						}						
					}
				} catch (SocketTimeoutException e) {
					log.debug("", e);
				}			
			   // Waits for the upstream-to-client copy to end before the streams are closed.
			   prt.join();	
			   //关闭streamToProxy	      
			   streamToProxy.close();
			   streamFromClient.close();
			   streamToClient.close();
			   streamFromProxy.close();
			   proxySocket.close();
               
           } catch (Exception e) {
        	  
               throw e;
           } finally {
        	   // Closing both sockets ends the response thread, which is waited for before its
        	   // display slot is freed.
        	   closeSocket(proxySocket);
        	   closeSocket(clientSocket);
        	   if(prt!=null){
        		   prt.join();
        	   }
        	   // Under switch method 1 the proxy's use count is decremented here, on every exit
        	   // path once a proxy was taken.
        	   if(proxy!=null&&ui.db2.getSwitchProxyMethod()==1){
				   //代理池替换策略，要减掉socket使用的代理。
				   proxy.reduceConcurrentUseThreadCount();
				   log.debug("socket colosed! "+proxy.getIp()+" use thread count:"+proxy.getConcurrentUseThreadCount());
			   }
        	   if(speedPos!=-1){
        		   speed[speedPos]=null;
        	   }
        	   log.info("handle a socket end!");
           }
		
		}

	}
	
	/**
	 * Copies upstream bytes to the client until the upstream reaches EOF or stays silent past its
	 * 10-second read timeout. It writes the download rate into the same speed slot the uploading
	 * handler uses, so each direction overwrites the other's text.
	 */
	class DirectProxyResponse implements Runnable {

		private OutputStream m_outputStream;

		private InputStream m_inputStream;

		private ProxyServer proxy = null;
		
		private int speedPos;

		public DirectProxyResponse(InputStream in, OutputStream out,
				ProxyServer proxy, int speedPos) {
			m_inputStream = in;
			m_outputStream = out;
			this.proxy = proxy;
			this.speedPos = speedPos;
		}

		public void run() {
			log.info("response begin!");

			try {
	 		   byte[] buff = new byte[BUFSIZ];
	           int len;
	           long beforeRead;
	           long afterRead;
	            
	           try {
				while (true) {
						beforeRead = System.currentTimeMillis();
						if ((len = m_inputStream.read(buff)) == -1) {
							break;
						}
						if (len > 0) {
							m_outputStream.write(buff, 0, len);
							m_outputStream.flush();

							afterRead = System.currentTimeMillis();
							// Same KB/s formula as the upload side, marked with a down arrow; a
							// zero elapsed time is absorbed by the catch.
							try {
								speed[speedPos] = proxy.getIp()
										+ "     "
										+ Long
												.toString(len * 1000
														/ (afterRead - beforeRead)
														/ 1024) + "k/s ↓";
							} catch (Exception e) {

							}
						} else {
							log.info("read 0 byte from proxy,continue;");
							speed[speedPos] = proxy.getIp()
									+ "     0k/s ↓";
						}

					}
					log.info("read from proxy stream retrurn -1,break;");
				} catch (SocketTimeoutException e) {
					log.debug("", e);
				}
	          
				
			} catch (IOException ioe) {
				log.error("", ioe);
			} catch (Exception e) {
				log.error("", e);
			} finally {
				log.info("response end!");
			}

		}
	}

}
