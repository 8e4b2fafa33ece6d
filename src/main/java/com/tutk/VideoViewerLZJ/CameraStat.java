/*
 * Holds one camera's status code and a shared table of status texts indexed by code, so
 * arrStatText[nStatCode] gives the text for the current status. The table starts with English
 * defaults, and setStatTextFromString replaces them with the activity's string resources.
 */
package com.tutk.VideoViewerLZJ;

import android.app.Activity;

class CameraStat {
	static final int STA_CODE_READY = 0;    //摄像头已经连接上	
	static final int STA_CODE_STARTING=1;   //正在启动
	static final int STA_CODE_INITFAIL = 2;	//初始化失败
	static final int STA_CODE_DONTSET = 3;	//empty account	
	static final int STA_CODE_NOINET = 4;	//no network
	static final int STA_CODE_WRONGDEVID = 5;//Wrong DeviceID/Password
	public static int STA_CODE_DEVOFFLINE = 6;	//DeviceID is offline
	static final int STA_CODE_GETSERVFAIL = 7;  //Failed to get the info of server 
	static final int STA_CODE_WRONGUSER = 8;//Wrong viewingAccount/Password
	static final int STA_CODE_STARTFAIL = 9; //启动失败
	static final int STA_CODE_DISCONN = 10;  //摄像头已经断开
	static final int STA_CODE_ILLEGAL_DEV = 11;
	static final int STA_CODE_RECONNING = 12;  //重连、正在重新启动
	static final int STA_CODE_INSUFBAND = 13;
	static final int STA_CODE_CALCUFPS = 14;  //能播放视频，在计算FPS
	/**
	 * Has one entry for each code from 0 to 14, in code order. final fixes only the array
	 * reference, so the entries can be replaced, and because the array is static each change
	 * applies to every instance. Entries 0 (READY) and 14 (CALCUFPS) stay empty, since
	 * setStatTextFromString never sets them.
	 */
	static final String arrStatText[] = {
		"", 
		"Starting...",
		"Failed to Initialize",
		"Empty camera setting",
		"Don't open network",
		"Wrong DeviceID/Password",  //dev_id or dev_pwd error
		"is offline", 
		"Failed to get the info of server",
		"Wrong viewingAccount/Password",//view_acc or view_pwd error
		"Failed to start",
		"Disconnected", 
		"Illegal Device", 
		"Reconnecting...", 
		"Insufficient bandwidth", 
		""};	
	/**
	 * Starts at STA_CODE_READY; other classes write it directly.
	 */
	public int nStatCode = 0;
	public CameraStat(){}
	
	/**
	 * Needs an Activity that can resolve the resource ids. It overwrites codes 1 to 13 in the
	 * shared table, so one call relabels the status text for every CameraStat.
	 */
	public void setStatTextFromString(Activity act){
		arrStatText[STA_CODE_STARTING] = act.getText(R.string.sta_starting).toString();
		arrStatText[STA_CODE_INITFAIL] = act.getText(R.string.sta_initfail).toString();
		arrStatText[STA_CODE_DONTSET] = act.getText(R.string.sta_dontset).toString();
		arrStatText[STA_CODE_NOINET] = act.getText(R.string.sta_noinet).toString();
		arrStatText[STA_CODE_WRONGDEVID] = act.getText(R.string.sta_wrongdevid).toString();
		arrStatText[STA_CODE_DEVOFFLINE] = act.getText(R.string.sta_devoffline).toString();
		arrStatText[STA_CODE_GETSERVFAIL] = act.getText(R.string.sta_getservfail).toString();
		arrStatText[STA_CODE_WRONGUSER] = act.getText(R.string.sta_wronguser).toString();
		arrStatText[STA_CODE_STARTFAIL] = act.getText(R.string.sta_startfail).toString();
		arrStatText[STA_CODE_DISCONN] = act.getText(R.string.sta_disconn).toString();
		arrStatText[STA_CODE_ILLEGAL_DEV] = act.getText(R.string.sta_illegal_dev).toString();
		arrStatText[STA_CODE_RECONNING] = act.getText(R.string.sta_reconning).toString();
		arrStatText[STA_CODE_INSUFBAND] = act.getText(R.string.sta_insufband).toString();		
	}
}
