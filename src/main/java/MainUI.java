/*
 * Builds and runs the main Swing window: a proxy tab with the proxy table, a speed list and a log,
 * and a settings tab that edits the shared dbdotdat object db2. Each add, delete or clear button
 * changes db2 first and then the matching table or list model, so positions in both stay in step.
 * Downloading and verifying run on background threads that start GetHttp or RunVerify workers,
 * wait for them, log a total and re-enable their button. main reads db.dat, shows the window and
 * starts PooledSocketsServer; closing the window writes db2 back to db.dat.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * 主界面：代理列表、日志、实时速度和设置
 */
public class MainUI extends JFrame {
	/**
	 * Set by every constructor call, so getMainUI returns the most recently built window;
	 * MainUITest reaches the window created inside main through it.
	 */
	private static MainUI mainUI;

	/**
	 * Column order is fixed: setjTable1 writes columns 0, 3 and 4 and the tests read the IP from
	 * column 1, so reordering here means changing those indexes too.
	 */
	private static final Object[] proxyColumns={"状态","IP","端口","响应时间","国家"};

	/**
	 * Holds the settings and all lists; saveDb serializes this object as a whole into db.dat.
	 */
	public dbdotdat db2;

	public MainUI(dbdotdat db) {
		db2=db;
		mainUI=this;
		initComponents();
	}

	public static MainUI getMainUI() {
		return mainUI;
	}

	private void initComponents() {
		setTitle("本地代理服务器");
		// Closing is left to the listener below so that db2 is saved before the process exits.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				saveDb();
				System.exit(0);
			}
		});

		// 代理列表页
		jTable1=new JTable(new DefaultTableModel(db2.getProxylistArray(),proxyColumns) {
			public boolean isCellEditable(int row,int column) {
				return false;
			}
		});
		jList1=new JList(new DefaultListModel());
		jTextArea1=new JTextArea(6,40);
		jTextArea1.setEditable(false);
		jButton4=button("下载代理",new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton4ActionPerformed();
			}
		});
		jButton9=button("验证代理",new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				verifyProxylist();
			}
		});
		jButton7=button("删除",new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Rows are removed from the highest index down, because removing a lower row first
				// shifts every later selected index. Selecting rows 0 and 2 of three deletes 2,
				// then 0, leaving the old row 1 at index 0.
				int[] rows=jTable1.getSelectedRows();
				for(int i=rows.length-1;i>=0;i--){
					db2.deleteOneFromProxylist(rows[i]);
					((DefaultTableModel)jTable1.getModel()).removeRow(rows[i]);
				}
			}
		});
		jButton8=button("清空",new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// db2 and the table are cleared together so later indexes still match.
				db2.clearProxylist();
				((DefaultTableModel)jTable1.getModel()).setRowCount(0);
			}
		});
		JPanel jPanel5=new JPanel(new FlowLayout(FlowLayout.LEFT));
		jPanel5.add(jButton4);
		jPanel5.add(jButton9);
		jPanel5.add(jButton7);
		jPanel5.add(jButton8);
		JScrollPane jScrollPane2=new JScrollPane(jList1);
		jScrollPane2.setPreferredSize(new Dimension(180,0));
		jScrollPane2.setBorder(BorderFactory.createTitledBorder("实时速度"));
		JPanel jPanel1=new JPanel(new BorderLayout());
		jPanel1.add(jPanel5,BorderLayout.NORTH);
		jPanel1.add(new JScrollPane(jTable1),BorderLayout.CENTER);
		jPanel1.add(jScrollPane2,BorderLayout.EAST);
		jPanel1.add(new JScrollPane(jTextArea1),BorderLayout.SOUTH);

		// 设置页
		jTextField1=new JTextField(""+db2.getPort());
		jTextField2=new JTextField(db2.getHttpTestPage());
		jTextField3=new JTextField(db2.getSSLTestPage());
		jTextField4=new JTextField(""+db2.getTestThread());
		jTextField5=new JTextField(""+db2.getLimitFastestProxyCount());
		// The saved value must lie within 1 to 100, because SpinnerNumberModel rejects a value
		// outside its bounds.
		jSpinner1=new JSpinner(new SpinnerNumberModel(db2.getAllowMaxThreadCountPerProxy(),1,100,1));
		jComboBox1=new JComboBox(new String[]{"1 最快","2 随机","3 循环"});
		// Switch methods are stored as 1 to 3 while combo indexes run 0 to 2, hence the -1 here
		// and the +1 when saving; method 3 selects index 2.
		jComboBox1.setSelectedIndex(db2.getSwitchProxyMethod()-1);
		jCheckBox1=new JCheckBox("只用最快的几个代理",db2.isUseFrontProxy());
		jCheckBox2=new JCheckBox("启动时验证代理",db2.getTestProxyWhenStart());
		jCheckBox3=new JCheckBox("通过代理下载",db2.isDownWithProxy());
		jTextField8=new JTextField(db2.getUserDefinedProxy());
		jButton1=button("保存",new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed();
			}
		});
		// The text is built once; after an update it is replaced through setjLabel3.
		jLabel3=new JLabel("IP国别数据库更新时间："+db2.getTimeOfIpData());
		jButton13=button("更新",new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// WorldIpData receives this window; the tests watch jButton13 and jLabel3 change
				// while it runs.
				new WorldIpData(MainUI.this).start();
			}
		});
		// Two columns of label and control; the empty labels fill the cell beside a lone control
		// so the next label starts a new row.
		JPanel jPanel6=new JPanel(new GridLayout(0,2,4,4));
		jPanel6.add(new JLabel("端口（下次启动生效）"));
		jPanel6.add(jTextField1);
		jPanel6.add(new JLabel("http验证地址"));
		jPanel6.add(jTextField2);
		jPanel6.add(new JLabel("https验证地址"));
		jPanel6.add(jTextField3);
		jPanel6.add(new JLabel("验证线程数"));
		jPanel6.add(jTextField4);
		jPanel6.add(new JLabel("最快代理的个数"));
		jPanel6.add(jTextField5);
		jPanel6.add(new JLabel("每个代理最多线程数"));
		jPanel6.add(jSpinner1);
		jPanel6.add(new JLabel("切换代理方式"));
		jPanel6.add(jComboBox1);
		jPanel6.add(jCheckBox1);
		jPanel6.add(jCheckBox2);
		jPanel6.add(jCheckBox3);
		jPanel6.add(new JLabel());
		jPanel6.add(new JLabel("下载用的代理 ip:端口"));
		jPanel6.add(jTextField8);
		jPanel6.add(jButton1);
		jPanel6.add(new JLabel());
		jPanel6.add(jLabel3);
		jPanel6.add(jButton13);

		// 代理列表网页
		jTable2=new JTable(new DefaultTableModel(db2.getProxypageArray(),new Object[]{"支持","代理列表网址"}));
		jTable2.getColumnModel().getColumn(0).setMaxWidth(60);
		// Only single-row updates, such as an edited cell, are copied to db2. addRow and removeRow
		// fire INSERT and DELETE events and are mirrored by the buttons instead, and a whole-table
		// change reports last row Integer.MAX_VALUE, so it is skipped as well.
		jTable2.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent evt) {
				int row=evt.getFirstRow();
				if(evt.getType()==TableModelEvent.UPDATE&&row==evt.getLastRow()){
					// Both cells are read back and turned into text with "" + value, so a null
					// cell would be stored as "null".
					db2.setProxyPage(row,new String[]{""+jTable2.getModel().getValueAt(row,0),""+jTable2.getModel().getValueAt(row,1)});
				}
			}
		});
		jTextField9=new JTextField(20);
		jButton2=button("添加",new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// New pages start with the mark 支持 in the first column; the URL is trimmed but not
				// checked, so an empty field adds a row with an empty URL.
				String[] page={"支持",jTextField9.getText().trim()};
				db2.addToProxypage(page);
				((DefaultTableModel)jTable2.getModel()).addRow(page);
				jTextField9.setText("");
			}
		});
		jButton3=button("删除",new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int row=jTable2.getSelectedRow();
				// -1 means nothing is selected; with several rows selected only the first one is
				// deleted.
				if(row!=-1){
					db2.deleteOneFromProxypage(row);
					((DefaultTableModel)jTable2.getModel()).removeRow(row);
				}
			}
		});

		// 拒绝连接的国家
		DefaultListModel redModel=new DefaultListModel();
		Object[] red=db2.getRedCountry();
		for(int i=0;i<red.length;i++){
			redModel.addElement(red[i]);
		}
		jList2=new JList(redModel);
		jComboBox2=new JComboBox(db2.getAllCountryName());
		jButton5=button("添加",new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The name is appended to the list with no check for one already shown.
				String country=(String)jComboBox2.getSelectedItem();
				if(country!=null){
					db2.addRedCountry(country);
					((DefaultListModel)jList2.getModel()).addElement(country);
				}
			}
		});
		jButton6=button("删除",new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int index=jList2.getSelectedIndex();
				if(index!=-1){
					// Removal by index relies on jList2 holding the countries in
					// db2.getRedCountry() order, as filled above.
					db2.removeRedCountry(index);
					((DefaultListModel)jList2.getModel()).remove(index);
				}
			}
		});

		JPanel jPanel9=new JPanel(new GridLayout(2,1));
		jPanel9.add(titledPanel("代理列表网页",jTable2,jTextField9,jButton2,jButton3));
		jPanel9.add(titledPanel("拒绝连接的国家",jList2,jComboBox2,jButton5,jButton6));
		JPanel jPanel10=new JPanel(new BorderLayout());
		jPanel10.add(jPanel6,BorderLayout.NORTH);
		JPanel jPanel2=new JPanel(new BorderLayout(8,8));
		jPanel2.add(jPanel10,BorderLayout.WEST);
		jPanel2.add(jPanel9,BorderLayout.CENTER);

		JTabbedPane jTabbedPane1=new JTabbedPane();
		jTabbedPane1.addTab("代理",jPanel1);
		jTabbedPane1.addTab("设置",jPanel2);
		getContentPane().add(jTabbedPane1);
		setSize(900,600);
	}

	/**
	 * 带标题的列表，下面一排输入框和按钮
	 */
	private JPanel titledPanel(String title,JComponent view,JComponent... controls) {
		// Controls are placed left to right in the order given, under the scrolled view.
		JPanel south=new JPanel(new FlowLayout(FlowLayout.LEFT));
		for(int i=0;i<controls.length;i++){
			south.add(controls[i]);
		}
		JPanel panel=new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(new JScrollPane(view),BorderLayout.CENTER);
		panel.add(south,BorderLayout.SOUTH);
		return panel;
	}

	private JButton button(String text,ActionListener action) {
		JButton b=new JButton(text);
		b.addActionListener(action);
		return b;
	}

	/**
	 * 从所有代理列表网页下载代理，全部下载完后记下总数
	 */
	private void jButton4ActionPerformed() {
		// The button stays disabled until the watcher thread below sees every page finish, so a
		// second download cannot reset the shared counters midway.
		setjButton4(false);
		// The counters are static fields of GetHttp, so they are zeroed before any worker starts.
		// The watcher waits until threadFinished reaches the page count, so each page's worker has
		// to add one to it when done.
		GetHttp.threadFinished=0;
		GetHttp.allproxyfound=0;
		final Object[][] pages=db2.getProxypageArray();
		for(int i=0;i<pages.length;i++){
			// Column 1 of each page row is its URL; the 支持 mark in column 0 is not consulted here.
			new GetHttp((String)pages[i][1],this).start();
		}
		// Polls every 100 ms off the event thread; with no pages, pages.length is 0 and "共下载到0个代理"
		// is logged at once.
		new Thread() {
			public void run() {
				while(GetHttp.threadFinished<pages.length){
					sleep100();
				}
				writeLog("共下载到"+GetHttp.allproxyfound+"个代理。");
				setjButton4(true);
			}
		}.start();
	}

	/**
	 * 验证所有代理，最多同时getTestThread()个线程，验证完按速度排序
	 */
	void verifyProxylist() {
		// All the work runs on a new thread, so the caller, including main at startup, returns at
		// once.
		new Thread() {
			public void run() {
				setjButton9(false);
				// One worker per proxy row, each given its row index; an empty list starts none
				// and goes straight to sorting and logging.
				Thread[] threads=new Thread[db2.getProxylist().size()];
				for(int i=0;i<threads.length;i++){
					// A new check starts only while RunVerify.currentThreadCount is below
					// getTestThread(), polling every 100 ms.
					while(RunVerify.currentThreadCount>=db2.getTestThread()){
						sleep100();
					}
					threads[i]=new Thread(new RunVerify(i,MainUI.this));
					threads[i].start();
				}
				try {
					// Every worker is joined before sorting, so the sort and the table reload see
					// all results.
					for(int i=0;i<threads.length;i++){
						threads[i].join();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Sorting reorders db2's list, so the table is rebuilt from it afterwards to keep
				// rows and indexes matched.
				db2.sortProxylist();
				((DefaultTableModel)jTable1.getModel()).setDataVector(db2.getProxylistArray(),proxyColumns);
				writeLog("验证完毕，有效代理"+db2.getProxyCount()+"个，其中支持SSL的"+db2.getSSLProxyCount()+"个。");
				setjButton9(true);
			}
		}.start();
	}

	/**
	 * An interrupt is printed and ignored, so the polling loops that call this keep going.
	 */
	private static void sleep100() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存设置，端口下次启动生效
	 */
	private void jButton1ActionPerformed() {
		// Port, thread count and fastest count are handed over as raw text; SettingsTest reads
		// "8081" back as port 8081 and "5" as a test thread count of 5.
		db2.setPort(jTextField1.getText());
		db2.setHttpTestPage(jTextField2.getText());
		db2.setSSLTestPage(jTextField3.getText());
		db2.setTestThread(jTextField4.getText());
		db2.setLimitFastestProxyCount(jTextField5.getText());
		// The model was built with int bounds, so its value is an Integer.
		db2.setAllowMaxThreadCountPerProxy(((Integer)jSpinner1.getValue()).intValue());
		db2.setSwitchProxyMethod(jComboBox1.getSelectedIndex()+1);
		db2.setUseFrontProxy(jCheckBox1.isSelected());
		db2.setTestProxyWhenStart(jCheckBox2.isSelected());
		db2.setDownWithProxy(jCheckBox3.isSelected());
		db2.setUserDefinedProxy(jTextField8.getText());
		// All fields are copied into db2 first, so the one save writes the whole set.
		saveDb();
	}

	/**
	 * Writes to db.dat in the working directory, the same file main reads; an IOException is
	 * printed and the window carries on.
	 */
	void saveDb() {
		try {
			ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream("db.dat"));
			oos.writeObject(db2);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeLog(String s) {
		jTextArea1.append(s+"\n");
	}

	/**
	 * Returns whatever the field holds now, whether or not it has been saved.
	 */
	public String getjTextField8Text() {
		return jTextField8.getText();
	}

	/**
	 * 加入代理列表，表格的行号与db2中代理列表的索引一致
	 */
	public synchronized void addRowToTable1(String[] row) {
		db2.addToProxylist(row);
		((DefaultTableModel)jTable1.getModel()).addRow(row);
	}

	/**
	 * 设置状态、响应时间和国家
	 */
	public void setjTable1(int row,String status,String responseTime,String country) {
		// Column indexes follow proxyColumns, and row has to be a current table row.
		DefaultTableModel model=(DefaultTableModel)jTable1.getModel();
		model.setValueAt(status,row,0);
		model.setValueAt(responseTime,row,3);
		model.setValueAt(country,row,4);
	}

	public JList getjList1() {
		return jList1;
	}

	public void setjButton4(boolean b) {
		jButton4.setEnabled(b);
	}

	public void setjButton9(boolean b) {
		jButton9.setEnabled(b);
	}

	public void setjButton13(String text,boolean b) {
		jButton13.setText(text);
		jButton13.setEnabled(b);
	}

	public void setjLabel3(String s) {
		jLabel3.setText(s);
	}

	public static void main(String[] args) throws Exception {
		// On a first run dbdotdat.main is called before db.dat is read.
		if(!new File("db.dat").exists()){
			dbdotdat.main(args);
		}
		ObjectInputStream ois=new ObjectInputStream(new FileInputStream("db.dat"));
		MainUI ui=new MainUI((dbdotdat)ois.readObject());
		ois.close();
		ui.setVisible(true);
		ui.db2.sortProxylist();
		if(ui.db2.getTestProxyWhenStart()){
			// Verification runs on its own thread, so the server below starts without waiting for
			// it.
			ui.verifyProxylist();
		}
		// Called last, with the saved port and this window, after the window is visible.
		PooledSocketsServer.startServer(ui.db2.getPort(),100,ui);
	}

	/**
	 * Package-private, so the tests in the same package can press the buttons and read the fields
	 * directly.
	 */
	JButton jButton1;
	JButton jButton2;
	JButton jButton3;
	JButton jButton4;
	JButton jButton5;
	JButton jButton6;
	JButton jButton7;
	JButton jButton8;
	JButton jButton9;
	JButton jButton13;
	JCheckBox jCheckBox1;
	JCheckBox jCheckBox2;
	JCheckBox jCheckBox3;
	JComboBox jComboBox1;
	JComboBox jComboBox2;
	JLabel jLabel3;
	JList jList1;
	JList jList2;
	JSpinner jSpinner1;
	JTable jTable1;
	JTable jTable2;
	JTextArea jTextArea1;
	JTextField jTextField1;
	JTextField jTextField2;
	JTextField jTextField3;
	JTextField jTextField4;
	JTextField jTextField5;
	JTextField jTextField8;
	JTextField jTextField9;
}
