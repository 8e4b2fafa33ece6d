/*
 * Runs the main camera screen: it lists stored cameras in a spinner, lets the user add, modify or
 * delete them through ActSetting, connects to the selected camera, shows its status and frame
 * rate, and saves snapshots to external storage. The Start button copies the selected database row
 * into the static curCamera. It then tries a UDP search on the LAN when on Wi‑Fi, falls back to
 * camView.connCam() through the resolved p2p server, and starts a 2‑second TimerRefresh whose
 * callback turns frames counted through addFPSCount into an FPS line. nFrmCount is guarded by the
 * activity's lock, and sysDestroy tears down the connection, LAN search and timer.
 */
package com.tutk.VideoViewerLZJ;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.tutk.Util.ActivtyUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

public class IPCamMobile extends Activity implements TimerRefresh.IUpdate {
	public static final String			THIS_APP_VER = "1.0.0.13";
	public static int 					NET_STATE_EMPTY  = 0;
	public static int 					NET_STATE_WIFI   = 1;
	public static int 					NET_STATE_MOBILE = 2;
	public enum UISWITCH_TYPE { UI_EDIT, UI_CAM_START, UI_CAM_STOP};	// UI display style
	final static public int				RESULT_REQ_CODE_ADD   		= 0;	// request code for ActSetting add account
	final static public int				RESULT_REQ_CODE_MODI		= 1;	// request code for ActSetting modify account
	public static final int				SESSION_LAN	 	   			= 1;	// connection session type
	public static final int				SESSION_P2P 	   			= 2;	// connection session type
	public static final int				SESSION_RELAY	 			= 3;	// connection session type
	/**
	 * Filled from the selected spinner row and its database record in the Start listener, and read
	 * by the status and FPS text builders.
	 */
	public static Camera 				curCamera = new Camera();			// current camera
	/**
	 * Stays null when the hostname lookup in testOpenNetwork fails; the Start listener checks it
	 * before trying the p2p path.
	 */
	public static InetAddress 			MAIN_P2PSERV_IP = null;				// p2p server IP address

	/**
	 * Its nStatCode picks the entry of CameraStat.arrStatText that updateStatus and calculateFPS
	 * display.
	 */
	CameraStat 			curCameraStat = new CameraStat();
	private SimpleCursorAdapter 		adapter;
	
	/** View */
	protected Spinner 	spinnerCamList;		// Spinner
	protected TextView	txtView01;			// TextView
	protected Button   	btnAdd;				// Button add
	protected Button    btnModify;			// Button modify
	protected Button    btnDelete;			// Button delete
	protected Button   	btnStart;			// Button Start
	protected Button 	btnStop;			// button stop
	protected Button 	btnSnap;			// button snapshot
	protected CamMonitorView     camView;			// Camera preview
	protected TextView 	txtStatus;			// display camera status
	protected TextView 	txtReso;			// display camera Resolution
	
	/** sdcard */
	protected String	SDPATH = null;							// SD card
	
	/**
	 * Calls back onTimerUpdate; started by the Start listener and stopped only in sysDestroy.
	 */
	protected TimerRefresh 	timerRefresh = new TimerRefresh(this);
	/**
	 * Exists only during a Start attempt on Wi‑Fi; it is set back to null after each search, so
	 * every attempt opens a new query port.
	 */
	protected CommUdpSearch commUdpSearch = null;
	
	/**
	 * Set by testOpenNetwork; only NET_STATE_WIFI makes the Start listener search the LAN before
	 * using the p2p server.
	 */
	public int m_netState = NET_STATE_EMPTY;			// init net state
	
	/** FPS */
	long	nFrmCount = 0;
	
	/**
	 * Shared teardown used by onDestroy and the Exit menu item, so it can run twice when Exit is
	 * followed by the activity being destroyed; the null check on commUdpSearch keeps the search
	 * from being stopped twice.
	 */
	protected void sysDestroy ()
	{
		/** Stop camera */
		camView.disConnCamQuietly();
		/** Stop TCP listening */
		camView.lanTcpStop();
		if (commUdpSearch != null)
		{
			Log.i("ju", "before commUdpSearch.stopQueryDev()");
			commUdpSearch.stopQueryDev();
			commUdpSearch = null;
		}
		/**  stop timer */
		timerRefresh.stopTimer();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** Screen stays on constantly */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		
		Log.i("ju", "IPCamMobile:onCreate(),this=" + this);
		
		// findView must run first because fillDataWithCursor, setListenner and uiSwitch all use
		// the view fields it assigns; uiSwitch comes after the fill because it reads the spinner's
		// item count.
		findView();
		fillDataWithCursor();
		setListenner();
		uiSwitch(UISWITCH_TYPE.UI_CAM_STOP);
		
		String strTitle = getTitle() + "(V" + THIS_APP_VER + ")";
		this.setTitle(strTitle);
		/**  get sdcard */
		SDPATH = Environment.getExternalStorageDirectory() + "/";
		// Loads the status texts before testOpenNetwork calls updateStatus, which indexes
		// CameraStat.arrStatText.
		curCameraStat.setStatTextFromString(this);
		/** Check if network is available */
		testOpenNetwork();
	}
	
	@Override
	protected void onDestroy() {
		Log.i("ju", "IPCamMobile:onDestroy()");
		sysDestroy();
		super.onDestroy();
	}
	

	/**
	 * Drops the camera connection and restores the normal layout whenever the screen is left, so
	 * on return the user must press Start again.
	 */
	@Override
	protected void onStop() {
		/** Disconnect the camera when closing this form */
		camView.disConnCamQuietly();
		/** Reset display */
		camView.bFullScreen = false;
		switchFullScreen(false);
		/** User interface changes */
		uiSwitch(UISWITCH_TYPE.UI_CAM_STOP);
		Log.i("ju", "IPCamMobile: onStop()");
		super.onStop();
	}
	
	/**
	 * Returns true when the directory already exists or mkdir succeeds; mkdir creates only the
	 * last path level, so callers must create the parent first.
	 */
	protected boolean createDir (String strPath)
	{
		boolean bResult = true;
		
		File   dir = new File(strPath);
		if (!dir.exists()) {
			try {
				bResult = dir.mkdir();
			} catch (SecurityException se) {
				System.out.println(se.getMessage());
				bResult = false;
			}
		}
		return bResult;
	}
	
	
	/**
	 * Hides or shows every control except camView, so in full screen only the camera preview stays
	 * on screen.
	 */
	public void switchFullScreen (boolean bFullScreen)
	{
		if (bFullScreen)
		{
			txtView01.setVisibility(TextView.GONE);
			spinnerCamList.setVisibility(Spinner.GONE);
			btnStart.setVisibility(Button.GONE);
			btnStop.setVisibility(Button.GONE);
			btnSnap.setVisibility(Button.GONE);
			
			btnDelete.setVisibility(Button.GONE);
			btnModify.setVisibility(Button.GONE);
			btnAdd.setVisibility(Button.GONE);
			
			txtStatus.setVisibility(TextView.GONE);
			txtReso.setVisibility(TextView.GONE);
		}
		else
		{
			txtView01.setVisibility(TextView.VISIBLE);
			spinnerCamList.setVisibility(Spinner.VISIBLE);
			btnStart.setVisibility(Button.VISIBLE);
			btnStop.setVisibility(Button.VISIBLE);
			btnSnap.setVisibility(Button.VISIBLE);
			
			btnDelete.setVisibility(Button.VISIBLE);
			btnModify.setVisibility(Button.VISIBLE);
			btnAdd.setVisibility(Button.VISIBLE);
			
			txtStatus.setVisibility(TextView.VISIBLE);
			txtReso.setVisibility(TextView.VISIBLE);
		}
	}
	
	/**
	 * Menu
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 1 and 2 are the cases handled in onMenuItemSelected.
    	menu.add(0, 1, 1, R.string.menu_exit);
    	menu.add(0, 2, 2, R.string.menu_about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case 1:		// Exit
        	Log.i("ju", "onMenuItemSelected(.):onDestroy()");
        	// Tears down before finish() so the connection and timer stop at once rather than
        	// waiting for onDestroy.
        	sysDestroy();
            finish();
            break;
        case 2:		// About
        	DlgAbout about = new DlgAbout(IPCamMobile.this, getText(R.string.menu_about).toString());
        	about.show();
        	break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
	
	/**
	 * Check if p2p server is available
	 */
	public void testOpenNetwork()
	{
		// Resolves the p2p server name on the calling thread; success marks the status ready,
		// failure marks it as having no internet and leaves MAIN_P2PSERV_IP null.
		m_netState = getNetworkState();
		try {
			MAIN_P2PSERV_IP = InetAddress.getByName("p2pserver.example");
			curCameraStat.nStatCode = CameraStat.STA_CODE_READY;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			curCameraStat.nStatCode = CameraStat.STA_CODE_NOINET;
		}
		updateStatus();
		Log.i("ju", "MAIN_P2PSERV_IP="+MAIN_P2PSERV_IP+",curCameraStat.nStatCode="+curCameraStat.nStatCode);
	}
	
	/**
	 * Check network status
	 * @return
	 */
	public int getNetworkState() {
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        // Treats the network as absent when there is no active network or background data is
        // turned off; active types other than Wi‑Fi and mobile also map to NET_STATE_EMPTY.
        if (info != null && mgr.getBackgroundDataSetting()) {
            int nNetType = info.getType();
            return nNetType == ConnectivityManager.TYPE_WIFI ? (NET_STATE_WIFI)
                    : nNetType == ConnectivityManager.TYPE_MOBILE ? (NET_STATE_MOBILE)
                            : NET_STATE_EMPTY;
        } else {
        		return NET_STATE_EMPTY;
        }
	}
	
	public void updateResoText (String resoText)
	{
		txtReso.setText(resoText);
	}
	
	protected void updateStatus ()
	{
		// A ready status clears the text; codes from 1 up to but not including STA_CODE_CALCUFPS
		// show their text with the channel name; any other code leaves the text as it is.
		if (curCameraStat.nStatCode == CameraStat.STA_CODE_READY)
		{
			txtStatus.setText("");
		} else if (curCameraStat.nStatCode > 0 &&
				   curCameraStat.nStatCode < CameraStat.STA_CODE_CALCUFPS)
		{
			StringBuffer sb = null;
			// For the offline status the channel name goes first, as "(name) text"; every other
			// status shows it after the text, as "text(name)".
			if (curCameraStat.nStatCode == CameraStat.STA_CODE_DEVOFFLINE)
			{
				sb = new StringBuffer();
				if (curCamera != null &&
						!curCamera.chan_name.equals(""))
				{
					sb.append("(");
					sb.append(curCamera.chan_name);
					sb.append(") ");
				}
				sb.append(CameraStat.arrStatText[curCameraStat.nStatCode]);
			} else
			{
				sb = new StringBuffer(CameraStat.arrStatText[curCameraStat.nStatCode]);	
				if (curCamera != null &&
				    !curCamera.chan_name.equals(""))
				{
					sb.append("(");
					sb.append(curCamera.chan_name);
					sb.append(")");
				}
			}
			txtStatus.setText(sb.toString());
		}
	}
	
	/**
	 * The 2 passed to calculateFPS must match the TimerRefresh.TIMESPAN2 interval the timer is
	 * started with, or the computed rate will be off by their ratio.
	 */
	@Override
	public void onTimerUpdate ()
	{
		// calculate FPS
		calculateFPS(2);
	}
	
	
	private void findView() {
		spinnerCamList = (Spinner) this.findViewById(R.id.spinner_camList);
		// Selection changes are only logged; the buttons read the selected row themselves when
		// clicked.
		spinnerCamList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("ju", "id="+id+", position="+position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.i("ju", "Spinner.onNothingSelected()");
			}
		});
		txtView01	   = (TextView)   this.findViewById(R.id.TextView01);
		btnAdd         = (Button)     this.findViewById(R.id.BtnAdd);
		btnModify      = (Button)     this.findViewById(R.id.BtnModify);
		btnDelete      = (Button)     this.findViewById(R.id.BtnDelete);
		btnStart   	   = (Button)     this.findViewById(R.id.BtnStart);
		btnStop     = (Button)     this.findViewById(R.id.BtnStop);
		btnSnap      = (Button)     this.findViewById(R.id.BtnSnap);
		camView        = (CamMonitorView)      this.findViewById(R.id.camView);
		
		txtStatus      = (TextView)   this.findViewById(R.id.TextStatus);
		txtReso        = (TextView)   this.findViewById(R.id.TextReso);
	}
	
	/**
	 * Rebuilds the spinner from all stored camera names. Column 0 of each row is the id and column
	 * 1 the name, which is what the button listeners read. If loading throws, count stays 0, so
	 * Delete, Modify and the spinner are disabled.
	 */
	private void fillDataWithCursor() {
		int count = 0;
		DatabaseHelper helper = new DatabaseHelper(this);
		try {
			Cursor cursor = helper.loadAllName();
			count = cursor.getCount();
			cursor.moveToFirst();
			// Closes the previous adapter's cursor before it is replaced, so repeated reloads
			// after add, modify or delete do not keep old cursors open.
			if (adapter != null) adapter.getCursor().close();
			
			// Binds only the "chan_name" column to the row text; SimpleCursorAdapter also needs an
			// "_id" column in the cursor.
			adapter = new SimpleCursorAdapter(
					this, android.R.layout.simple_spinner_item, cursor,
					new String[] {"chan_name"},
					new int[] { android.R.id.text1 });
			/** 设置下拉列表中显示的View */
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCamList.setAdapter(adapter);
		} catch (Exception e)
		{
			String str = "fillDataWithCursor" + e.getMessage();
			ActivtyUtil.showAlert(IPCamMobile.this, "Exception", str, getText(R.string.btn_ok));
		}
		helper.close();
		
		spinnerCamList.refreshDrawableState();
		/** Set enabled or disabled according to the number of records */
		if (count <= 0)
		{
			btnDelete.setEnabled(false);
			btnModify.setEnabled(false);
			spinnerCamList.setEnabled(false);
		} else
		{
			btnDelete.setEnabled(true);
			btnModify.setEnabled(true);
			spinnerCamList.setEnabled(true);
		}
	}
	
	private void setListenner() {
		btnAdd.setOnClickListener(btnAddListener);
		btnModify.setOnClickListener(btnModifyListener);
		btnDelete.setOnClickListener(btnDeleteListener);
		btnStart.setOnClickListener(btnStartListener);
		btnStop.setOnClickListener(btnStopListener);
		btnSnap.setOnClickListener(btnSnapListener);
	}
	
	/**
	 * Process the returned result
	 */
	protected void
	onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ju", "IPCamMobile: onActivityResult(),requestCode=" + requestCode +
			  ",resultCode=" + resultCode);
		// An add only needs a reload, but a modify first saves the spinner position because
		// setting a new adapter resets the selection to the first row.
		if (requestCode == RESULT_REQ_CODE_ADD)
		{
			if (resultCode == android.app.Activity.RESULT_OK)
			{
				fillDataWithCursor();
			}
		} else if (requestCode == RESULT_REQ_CODE_MODI)
		{
			if (resultCode == android.app.Activity.RESULT_OK)
			{
				int pos = spinnerCamList.getSelectedItemPosition();
				fillDataWithCursor();
				spinnerCamList.setSelection(pos, false);
			}
		}
	}
	
	/**
	 * Add
	 */
	private View.OnClickListener btnAddListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IPCamMobile.this, ActSetting.class);
			IPCamMobile.this.startActivityForResult(intent, RESULT_REQ_CODE_ADD);
		}
	};
	
	/**
	 * Modify
	 */
	private View.OnClickListener btnModifyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The selected item is the adapter's cursor positioned at the chosen row; an empty
			// name is treated as no camera selected.
			Cursor curs=(Cursor)spinnerCamList.getSelectedItem();
			if (curs != null)
			{
				final int id = curs.getInt(0);
				if (curs.getString(1).equals(""))
				{
					ActivtyUtil.showAlert(IPCamMobile.this, getText(R.string.tips), 
							getText(R.string.tips_select_cam), getText(R.string.btn_ok));
				} else
				{
					Intent intent = new Intent(IPCamMobile.this, ActSetting.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id", id);
					intent.putExtras(bundle);
					IPCamMobile.this.startActivityForResult(intent, RESULT_REQ_CODE_MODI);
				}
			}
		}
	};
	
	/**
	 * Delete
	 */
	private View.OnClickListener btnDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Cursor curs=(Cursor)spinnerCamList.getSelectedItem();
				if (curs != null)
				{
					// Final so the dialog's Yes handler, which runs after this click returns, can
					// delete this id.
					final int id = curs.getInt(0);
					String chan_name = curs.getString(1);
					if (chan_name.equals(""))
					{
						ActivtyUtil.showAlert(IPCamMobile.this, getText(R.string.tips), 
								getText(R.string.tips_select_cam), getText(R.string.btn_ok));
					} else
					{
						StringBuffer sbTips = new StringBuffer (getText(R.string.tips_del2));
						sbTips.append(" [");
						sbTips.append(chan_name);
						sbTips.append("]?");
						new AlertDialog.Builder(IPCamMobile.this)
						.setTitle(getText(R.string.tips_del1))
						.setIcon(R.drawable.icon)
						.setMessage(sbTips.toString())
						.setPositiveButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								try {
									DatabaseHelper.delete(IPCamMobile.this, id);
									// Reloading after the delete refreshes the list and turns
									// Delete, Modify and the spinner off when no rows remain.
									fillDataWithCursor();
									ActivtyUtil.openToast(IPCamMobile.this,
											getText(R.string.tips_del3).toString());
								} catch (Exception e) {
									ActivtyUtil.openToast(IPCamMobile.this, e.getMessage());
								}
							}
						})
						.setNegativeButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
							}
						}).show();
					}
				}
			} catch (Exception e)
			{
				String str = "btnDeleteListener:" + e.getMessage();
				ActivtyUtil.showAlert(IPCamMobile.this, "Exception", str, getText(R.string.btn_ok));
			}
		}
	};
	
	/**
	 * Connect to the device and start monitoring
	 */
	private View.OnClickListener btnStartListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the old resolution before a new connection attempt.
			updateResoText("");
			Cursor curs=(Cursor)spinnerCamList.getSelectedItem();
			if (curs != null)
			{
				// Overwrites the shared static camera with the selected row before its full record
				// is read.
				curCamera._id 	 		= curs.getInt	(0);
				curCamera.chan_name	  	= curs.getString(1);
				if (curCamera.chan_name.equals(""))
				{
					ActivtyUtil.showAlert(IPCamMobile.this, getText(R.string.tips), 
							getText(R.string.tips_select_cam), getText(R.string.btn_ok));
				} else
				{
					/**
					 * dev_id,dev_pwd,view_acc,view_pwd,local_p2pserv,local_relayserv
					 */
					boolean bRead = false;
					DatabaseHelper helper = new DatabaseHelper (v.getContext());
					Cursor cursor=null;
					try
					{
						// Columns 2 to 7 of this query hold dev_id, dev_pwd, view_acc, view_pwd,
						// local_p2pserv and local_relayserv; if the query throws, cursor stays
						// null and the attempt ends after the alert.
						cursor = helper.query(curCamera._id);
					} catch (Exception e)
					{
						e.printStackTrace();
						ActivtyUtil.showAlert(IPCamMobile.this, "Exception", "Exception:" + e.getMessage(), getText(R.string.btn_ok));
					}
					if (cursor != null)
					{
						bRead = true;
						cursor.moveToFirst();
						curCamera.dev_id      = cursor.getString(2);
						curCamera.dev_pwd     = cursor.getString(3);
						curCamera.view_acc    = cursor.getString(4);
						curCamera.view_pwd    = cursor.getString(5);
						curCamera.local_p2pserv = cursor.getString(6);
						curCamera.local_relayserv = cursor.getString(7);
						cursor.close();
					}
					helper.close();
					
					if (bRead)
					{
						// Encodes the view account and password together; on the LAN path this
						// value is compared with what the device reports.
						curCamera.strBase64 = Packet.base64Encode(curCamera.view_acc, curCamera.view_pwd);
						System.out.println("curCamera.strBase64 len="+curCamera.strBase64.length());
						
						/* Update camera status */
						timerRefresh.startTimer(TimerRefresh.TIMESPAN2);		// interval of 2 sec

						// Stays -1 unless a LAN TCP session is started; only a positive result
						// from lanTcpStart counts as connected.
						int nConnCamInLan = -1;
						if (m_netState == NET_STATE_WIFI)
						{
							// search the LAN for the device first
							if (commUdpSearch == null)
							{
								commUdpSearch = new CommUdpSearch();
								// Picks a query port from 20000 to 29999 from the clock; for
								// example, a millisecond count ending in 4321 gives port 24321.
								int nQueryPort = (int) (System.currentTimeMillis() % 10000) + 20000;
								commUdpSearch.startQueryDev(nQueryPort);
							}
							try {
								// Blocks the UI thread for 1.5 s so device replies can arrive
								// before the search is stopped and its results are read.
								Thread.sleep(1500);
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
							commUdpSearch.stopQueryDev();
							if (commUdpSearch.isExistThisDev(curCamera.dev_id)) {
								InetAddress argInetAddr = commUdpSearch.getDevIP();
								int nTcpPort = commUdpSearch.getDevPort();
								// verify access password
								String base64_viewAccPwd = commUdpSearch.getDevViewAccPwd(false);
								Log.i("ju", "base64_viewAccPwd " + (base64_viewAccPwd == null ? "absent" : "received"));
								// A device that reports no password is accepted; a reported value
								// that differs from the stored one sets the wrong-user status and
								// returns without trying the p2p path.
								if (base64_viewAccPwd != null &&
									!base64_viewAccPwd.equals(curCamera.strBase64))
								{
									curCameraStat.nStatCode = CameraStat.STA_CODE_WRONGUSER;
									commUdpSearch = null;
									updateStatus();
									return;
								}
								nConnCamInLan = camView.lanTcpStart(argInetAddr, nTcpPort, base64_viewAccPwd);
							}
							commUdpSearch = null;
							// A LAN connection skips the p2p path entirely.
							if (nConnCamInLan > 0)
							{
								uiSwitch(UISWITCH_TYPE.UI_CAM_START);
								return;
							}
						}
						// Without a resolved p2p server the dialog offers to redo the lookup; even
						// if that succeeds, nothing connects until Start is pressed again.
						if (MAIN_P2PSERV_IP == null)
						{
							new AlertDialog.Builder(IPCamMobile.this)
							.setTitle(getText(R.string.sta_noinet))
							.setMessage(getText(R.string.tips_opennet))
							.setIcon(R.drawable.icon)
							.setPositiveButton(getText(R.string.btn_yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									testOpenNetwork();
									if (MAIN_P2PSERV_IP == null)
									{
										ActivtyUtil.openToast(IPCamMobile.this, CameraStat.arrStatText[CameraStat.STA_CODE_NOINET]);
									}
								}
							})
							.setNegativeButton(getText(R.string.btn_no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
								}
							}).show();
						} else
						{
							// Only a positive connCam result switches the buttons to the running
							// state; otherwise they stay as they were.
							if (camView.connCam() > 0)
							{
								uiSwitch(UISWITCH_TYPE.UI_CAM_START);
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Disconnect from the device
	 */
	private View.OnClickListener btnStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stops both connection kinds, because either the p2p or the LAN TCP path may be the
			// one in use.
			camView.disConnCam();
			camView.lanTcpStop();
			uiSwitch(UISWITCH_TYPE.UI_CAM_STOP);
		}
	};
	
	/**
	 * Screenshot
	 */
	private View.OnClickListener btnSnapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isSdcarValid())
			{
				// Builds SDPATH + "DCIM/P2PIPCamLite" one level at a time, because createDir uses
				// mkdir; a failure at either level shows the same message.
				String savePath = SDPATH+"DCIM";
				if (createDir(savePath))
				{
					savePath = savePath + "/P2PIPCamLite";
					if (createDir(savePath))
					{
						String fileName = getFileNameWithTime();
						if (camView.saveImage(savePath, fileName))
						{
							StringBuffer sb = new StringBuffer (getText(R.string.tips_snap1));
							sb.append('"');sb.append(savePath);sb.append("\".");
							ActivtyUtil.openToast(IPCamMobile.this, 
									sb.toString());
						} else
						{
							ActivtyUtil.openToast(IPCamMobile.this, 
									getText(R.string.tips_save3).toString());
						}
					} else
					{
						ActivtyUtil.openToast(IPCamMobile.this,
								getText(R.string.tips_save9).toString());
					}
				} else
				{
					ActivtyUtil.openToast(IPCamMobile.this,
							getText(R.string.tips_save9).toString());
				}
			} else
			{
				ActivtyUtil.openToast(IPCamMobile.this,
						getText(R.string.tips_save1).toString());
			}
		}
	};
	
	/**
	 * Check if sdcard is available
	 */
	public boolean isSdcarValid() {
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds a name of the form "M" + year + MMDD_HHMMSS + ".jpg"; for month 3, day 5 and 9:07:03
	 * the part after the year is "0305_090703". Two snapshots taken in the same second get the
	 * same name.
	 */
	public static String getFileNameWithTime ()
	{
		Calendar c = Calendar.getInstance();
		int mYear  = c.get(Calendar.YEAR); // year
		// Calendar months start at 0, hence the +1.
		int mMonth = c.get(Calendar.MONTH) + 1; // month (0-11) for this calendar
		int mDay   = c.get(Calendar.DAY_OF_MONTH); // useful day to display 1-31 days
		int mHour  = c.get(Calendar.HOUR_OF_DAY); // 24 hrs value
		int mMinute= c.get(Calendar.MINUTE); // minute
		int mSec   = c.get(Calendar.SECOND); // second
		StringBuffer sb = new StringBuffer();
		sb.append('M');
		sb.append(mYear);
		if (mMonth < 10)
			sb.append('0');
		sb.append(mMonth);
		if (mDay < 10)
			sb.append('0');
		sb.append(mDay);
		sb.append('_');
		if (mHour < 10)
			sb.append('0');
		sb.append(mHour);
		if (mMinute < 10)
			sb.append('0');
		sb.append(mMinute);
		if (mSec < 10)
			sb.append('0');
		sb.append(mSec);
		sb.append(".jpg");
		return sb.toString();
	}
	
	/**
	 * UI Display
	 */
	protected void uiSwitch (UISWITCH_TYPE uiType)
	{
		// Running disables editing and Start and enables Snap and Stop; stopped enables Modify,
		// Delete and the spinner only when the spinner has rows.
		switch (uiType)
		{
		case UI_CAM_START:
			spinnerCamList.setEnabled(false);
			btnAdd.setEnabled(false);
			btnModify.setEnabled(false);
			btnDelete.setEnabled(false);
			btnStart.setEnabled(false);
			btnSnap.setEnabled(true);
			btnStop.setEnabled(true);
			break;
		case UI_CAM_STOP:
			boolean bHasCam = spinnerCamList.getCount() > 0;
			spinnerCamList.setEnabled(bHasCam);
			btnAdd.setEnabled(true);
			btnModify.setEnabled(bHasCam);
			btnDelete.setEnabled(bHasCam);
			btnStart.setEnabled(true);
			btnSnap.setEnabled(false);
			btnStop.setEnabled(false);
			break;
		}
	}
	
	/**
	 * Uses the same lock as the read-and-reset in calculateFPS, so no increment is lost between
	 * reading the count and zeroing it.
	 */
	public synchronized void addFPSCount() {
		++nFrmCount;
	}
	public synchronized void zeroFPSCount() {
		nFrmCount = 0;
	}
	/**
	 * calculate FPS
	 * @param nElapseTime	unit/second
	 */
	public void calculateFPS(long nElapseTime) {
		if (nElapseTime > 0)
		{
			// Kept as an integer scaled by 100 to keep two decimals without floating point; for
			// example, 31 frames over 2 seconds gives 3100 / 2 = 1550, shown as "15.50".
			long nFPS = 0;		// FPS multiplied by 100
			synchronized (this) {
				nFPS = (nFrmCount * 100) / nElapseTime;
				// Reset under the same lock so the next interval counts only new frames.
				nFrmCount = 0;
			}
			// The FPS line appears only while video is present and the status is
			// STA_CODE_CALCUFPS; otherwise the status text is rebuilt much as updateStatus does,
			// except that a ready status shows its text instead of clearing it.
			if (camView.hasVideo() && curCameraStat.nStatCode == CameraStat.STA_CODE_CALCUFPS)
			{
				if (curCamera.chan_name.length() > 0)
				{
					int nConnType = camView.getConnType ();
					StringBuffer sb = new StringBuffer(curCamera.chan_name);
					String strConnType = "";
					// Session types 1, 2 and 3 get the tags LAN, P2P and RLY; any other value gets
					// no tag.
					if (nConnType == SESSION_LAN) {
						strConnType = "(LAN): ";
					} else if (nConnType == SESSION_P2P) {
						strConnType = "(P2P): ";
					} else if (nConnType == SESSION_RELAY) {
						strConnType = "(RLY): ";
					} else
						strConnType = ": ";
					sb.append(strConnType);
					sb.append(FormatFPS(nFPS));
					sb.append("FPS");
					txtStatus.setText(sb.toString());
				}
			}  else
			{
				StringBuffer sb = null;
				if (curCameraStat.nStatCode == CameraStat.STA_CODE_DEVOFFLINE)
				{
					sb = new StringBuffer();
					if (curCamera != null &&
							!curCamera.chan_name.equals(""))
					{
						sb.append("(");
						sb.append(curCamera.chan_name);
						sb.append(") ");
					}
					sb.append(CameraStat.arrStatText[curCameraStat.nStatCode]);
				} else
				{
					sb = new StringBuffer(CameraStat.arrStatText[curCameraStat.nStatCode]);	
					// The channel name is added only for codes inside the same range updateStatus
					// uses.
					if (curCameraStat.nStatCode > 0 &&
						curCameraStat.nStatCode < CameraStat.STA_CODE_CALCUFPS &&
						curCamera.chan_name.length() > 0)
					{	
						sb.append("(");
						sb.append(curCamera.chan_name);
						sb.append(")");
					}
				}
				txtStatus.setText(sb.toString());
			}
		}
	}
	
	/**
	 * Format a value scaled by 100 with two decimal places
	 */
	protected String FormatFPS (long nFPS) {
		// Inserts a decimal point two digits from the right, padding short values: 1550 becomes
		// "15.50", 50 becomes "0.50", 5 becomes "0.05" and 0 becomes "0.00".
		StringBuffer sb = new StringBuffer (Long.toString(nFPS));
		int len = sb.length();
		if (len > 2) {
			sb.insert(len - 2, '.');
		} else if (len == 2) {
			sb.insert(0, "0.");
		} else {
			sb.insert(0, "0.0");
		}
		return sb.toString();
	}
}
