/*
 * Sets up the UDP video session for IPCamMobile.curCamera, either hole-punched P2P or through a
 * relay server. startCam runs three steps in order: repeatGetLocalServ gets the P2P and relay
 * server addresses, from the stored camera or from the main server, and saves them. isDevOffline
 * sends the device ID and password to the P2P server and reads back a login-time value. Then a
 * ThreadP2PSession is started in P2P mode, and its hole-punch flags are polled with retries. If
 * punching fails, a relay session is tried instead. Only the single threadP2PSession field holds
 * the session, and any earlier session is stopped before a new one starts.
 */
package com.tutk.VideoViewerLZJ;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class CommUdp {
	public static final int SESSION_P2P       = 1;
	public static final int SESSION_RELAY     = 2;
	
	/**
	 * isDevOffline returns 1 once the reported login time reaches this value.
	 */
	public static int TIME_DEV_IS_OFFLINE  = 300;

	public ThreadP2PSession	threadP2PSession 	= null;
	
	protected CamMonitorView 				videoView 			= null;
	
	//构造函数
	public CommUdp(CamMonitorView argVideoView)
	{
		videoView = argVideoView;
	}
	
	//第一步:获取p2pserver和relayserver的IP地址
    //return 1:成功;  -2:请求服务失败; -3:接收服务结果超时; -14:网络错误;
    public int repeatGetLocalServ(){
    	//若从DB读出的p2pserv值为空或无效，直接跳到mainServ去取
    	if(	IPCamMobile.curCamera.local_p2pserv == null || IPCamMobile.curCamera.local_p2pserv.length() <= 0){
    		// Reached only when no P2P server is stored, so the main server is queried once, and
    		// later calls use the saved value.
    		GetLocalServ getServ = new GetLocalServ();
    		int nRet = getServ.getLocalServ(IPCamMobile.MAIN_P2PSERV_IP,Protocol.MAIN_P2PSERV_QUERYLOCAL_PORT);
    		System.out.println("getServ.getLocalServ(.)=" + nRet);
    		// -3 and -14 pass through unchanged; any other negative result becomes -2.
    		if(nRet < 0){
    			if(nRet == -3){
    				return -3;
    			}else if(nRet == -14){
    				return -14;
    			}
    			return -2;
    		}
    		IPCamMobile.curCamera.local_p2pserv = getServ._localP2PServ;
    		IPCamMobile.curCamera.local_relayserv = getServ._relayServ;

    		videoView.saveOneCam(IPCamMobile.curCamera);
    		System.out.println("fromMainServ: localP2PServ=" + IPCamMobile.curCamera.local_p2pserv
    				+ ";relayServ=" + IPCamMobile.curCamera.local_relayserv);
    		getServ.closeSocket();
    	}else{
    		System.out.println("fromDB: localP2PServ=" + IPCamMobile.curCamera.local_p2pserv
    				+ ";relayServ=" + IPCamMobile.curCamera.local_relayserv);
    	}
    	return 1;
    }
    
    //第二步:向P2PS发出打洞请求验证设备是否在线
    //入口参数:remoteIP-P2PServIP;remotPort-30000;timeout_s-接收回复的超时时间(秒)
    //return -1:参数错误;-2:发送错误;-3:接收服务错误;-4:接收数据太少;-5:没有得到有效回复;
    //      -6:摄像机已找到,但认证未通过;
    //		1:nLoginTime达到TIME_DEV_IS_OFFLINE
    //      -14:网络错误
    public int isDevOffline(InetAddress remotAddr,int remotPort,int timeout_s){
    	// Result: 1 login time at or above threshold, -6 server reported -8, -14 port could not be
    	// opened, -2 send failed, -3 receive failed or timed out, -4 empty datagram, -5 reply with
    	// a lower login time.
    	if(IPCamMobile.curCamera == null || remotAddr == null){
    		return -1;
    	}
    	
    	boolean bCreateConnErr = false;  //是否创建连接时出错
    	int nLoginTime = 0;
    	DatagramSocket		dgsDevOffline 		= null;
		
		try {
			// Binds the fixed CLIENT_PORT; if that port is already in use, this fails and the
			// result is -14.
			dgsDevOffline = new DatagramSocket(Protocol.CLIENT_PORT);
			dgsDevOffline.setSoTimeout(timeout_s*1000);
		} catch (SocketException e1) {
			e1.printStackTrace();
			System.out.println("isDevOffline(): SocketException");
			bCreateConnErr = true;
		}
		
		if(bCreateConnErr == true){
			if(dgsDevOffline != null){
				dgsDevOffline.close();
			}
			return -14;
		}
		//向P2PS发送打洞请求
		Packet sendPack = new Packet();
		sendPack.setPacketHead(Protocol.MSGTYPE_TU_DEVINFO, 0, 0);		
		// 40-byte body: device ID in bytes 0–19 and password in 20–39, each cut to 20 bytes, with
		// zero padding after.
		byte[] bodyData = new byte[40];
		String devId = IPCamMobile.curCamera.dev_id;
		System.arraycopy(devId.getBytes(), 0, bodyData, 0, Math.min(devId.getBytes().length, 20));
		String devPasswd = IPCamMobile.curCamera.dev_pwd;
		System.arraycopy(devPasswd.getBytes(), 0, bodyData, 20, Math.min(devPasswd.getBytes().length, 20));
		sendPack.setPacketBody(bodyData, bodyData.length);
		byte[] pack = sendPack.GetPacket();

		try
		{
			DatagramPacket dg = new DatagramPacket(pack,pack.length,remotAddr,remotPort);
			dgsDevOffline.send(dg);
		}catch(IOException ioe){
			ioe.printStackTrace();
			dgsDevOffline.close();
			return -2;
		}
		System.out.println("isDevOffline(.): send ok");
		
		//recv
		int nRecvErrCode = -5;
		byte[] recvBuf = new byte[Packet.RECVBUF_MAXSIZE];
		DatagramPacket  dgRecv = new DatagramPacket(recvBuf,recvBuf.length);
		Packet p = new Packet();
    	// Packets of other types are ignored and the loop keeps receiving until a reply arrives or
    	// the timeout throws.
    	while(true){
			try {
				dgRecv.setData(recvBuf,0,recvBuf.length);
				dgsDevOffline.receive(dgRecv);
			} catch (IOException e) {
				e.printStackTrace();
				nRecvErrCode = -3;
				break;
			}
			if(dgRecv.getLength() <= 0){
				System.out.println("isDevOffline(.): dgRecv.getLength() < 0");
				nRecvErrCode = -4;
				break;
			}
			
			p.setPacket(dgRecv.getData(), dgRecv.getLength());
			//接收到服务器回复的数据报时，解析登录时间
			if(p.getMsgType() == Protocol.MSGTYPE_TU_DEVINFO_R){
				//解析报文体
				byte[] body = p.GetPacketBody();
				if(body != null && body.length >= 10){
					// Big-endian int from body bytes 4–7; 00 00 01 2C gives 300, which reaches
					// TIME_DEV_IS_OFFLINE.
					nLoginTime = ((body[4]&0xff) <<24)|((body[5]&0xff)<<16)|((body[6]&0xff)<<8)|(body[7]&0xff);
System.out.println("isDevOffline(): nLoginTime=" + nLoginTime);
					break;
				}
			}
		}
		dgsDevOffline.close();
    	if(nLoginTime >= TIME_DEV_IS_OFFLINE){
    		return 1;
    	}else if(nLoginTime == -8){                          //摄像机已找到，但认证未通过
    		return -6;
    	}
    	return nRecvErrCode;
    }
    
    /**
     * 判断本摄像机与指定服务器间的会话能否建立
     @return  服务的通信方式：2：P2P	3：Relay
     		-1:参数错误;   -2/-3/-14:repeatGetLocalServ()的错误;   -3:设备认证未通过;    -4:摄像机p2pserv为空;
     		-5:摄像机relayserv为空;        -6:relay失败;     -7:p2pserv地址解析失败;
     		-8:设备验证错误;   -9:目标会话已存在;    -14:网络错误
	*/
    public int startCam(){

    	int nRetValue = 1;
    	if(IPCamMobile.curCamera == null){
    		return -1;
    	}
    	
    	//从DB或mainServ中获取并验证p2pserv,relayServ,以及认证
    	if(IPCamMobile.MAIN_P2PSERV_IP == null){
    		return -14;
    	}
    	// Any negative result from the server lookup is returned unchanged.
    	nRetValue = repeatGetLocalServ();
    	if(nRetValue<0){
			return nRetValue;
		}else{
    		//若已经获取上p2pServIp值，则验证该服务下该设备是否有效，即是否在线
    		if(	IPCamMobile.curCamera.local_p2pserv == null || IPCamMobile.curCamera.local_p2pserv.length() <= 0){
    			return -4;
    		}
    		InetAddress local_p2pservIP = null;
    		try {
    			local_p2pservIP = InetAddress.getByName(IPCamMobile.curCamera.local_p2pserv);
    		} catch (UnknownHostException e) {
    			e.printStackTrace();
    			return -7;
    		}
			System.out.println("local_p2pservIP=" + local_p2pservIP);
			// Waits two seconds for the P2P server's reply.
			nRetValue = isDevOffline(local_p2pservIP,Protocol.MAIN_P2PSERV_QUERYTSTINFO_PORT,2);
			System.out.println("isDevOffline(.)" + nRetValue);
			// A positive result gives -9, -6 gives -3, and every other negative result still goes
			// on to try P2P.
			if(nRetValue > 0 ){
				/*程序中只能有一个ThreadP2PSession，故当有ThreadP2PSession进行会话时，禁止进行其它视频交互。*/
				nRetValue = -9;
			}else if( nRetValue != -6){
				//开始p2p
System.out.println("----startCam():P2P mode going...");
			    int nTimes = 0;
			    // Stops a session left from an earlier call, waiting up to 1.5 s for isSureStop.
			    if(threadP2PSession != null){       	//处理可能意外推出逻辑的线程
			    	threadP2PSession.stop_fin();
			    	do{
			    		try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			    		if(threadP2PSession.isSureStop() == true){
			    			threadP2PSession = null;
			    			break;
			    		}
			    	}while(++nTimes < 15);
			    	if(nTimes >= 15){
						threadP2PSession.interrupt();
					}
			    	System.out.println("threadP2PSession!=null before p2p");
			    }
				// Only still set if the earlier session did not confirm it stopped; its socket is
				// closed so the fixed port is freed.
				if(threadP2PSession != null){
					threadP2PSession.closeUdpSocket();
				}
				
				threadP2PSession = new ThreadP2PSession(this.videoView, IPCamMobile.curCamera.local_p2pserv, Protocol.MAIN_P2PSERV_P2PPORT, SESSION_P2P);
				threadP2PSession.start();
				
//打洞重试
int iCount = 0;
// Up to 3 rounds, each waiting up to 2 s (20 × 100 ms) for both hole flags; after a failed round,
// hole2Server is sent again.
do{
	iCount++;
	nTimes = 0;
	do{
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}while((threadP2PSession._bHole2Server != true || threadP2PSession._bHoleRecvDev != true) && ++nTimes < 20);
	if(threadP2PSession._bHole2Server == true && threadP2PSession._bHoleRecvDev == true){
		break;
	}
	
	if(threadP2PSession.hole2Server() < 0){
		stopCam();
		return -14;
	}
	System.out.println("hole2Server: iCount=" + iCount + ",_bHole2Server=" + threadP2PSession._bHole2Server + ",_bHoleRecvDev=" + threadP2PSession._bHoleRecvDev);
}while(iCount < 3);
// iCount is also 3 when the third round succeeds and breaks, so the flags must be checked again
// here.
if(iCount >= 3){
	if(	threadP2PSession._bHole2Server == true && threadP2PSession._bHoleRecvDev == true ){
		if(threadP2PSession._bAuthOK == false){    //如果是密码错误
   	    	return -8;
   	    }
		threadP2PSession.reqVideo(true,0);
		nRetValue = IPCamMobile.SESSION_P2P;
	}else{
		// P2P failed: the session is stopped and the relay server is tried, unless the password
		// was rejected.
		stopCam();
		
		if(threadP2PSession._bAuthOK == false){    //如果是密码错误
   	    	return -8;
   	    }
		
		System.out.println("----startCam():relay mode going...");
		if(	IPCamMobile.curCamera.local_relayserv == null || IPCamMobile.curCamera.local_relayserv.length() <= 0){
			return -5;
		}
		if(threadP2PSession != null){       	//处理可能意外推出逻辑的线程
	    	threadP2PSession.stop_fin();
	    	nTimes = 0;
	    	do{
	    		try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    		// Waits up to 1.5 s for the P2P session to report it has stopped before a relay
	    		// session takes its place.
	    		if(threadP2PSession.isStoped() == true){
	    			threadP2PSession = null;
	    			break;
	    		}
	    	}while(++nTimes < 15);
	    	if(nTimes >= 15){
				threadP2PSession.interrupt();
			}
	    	System.out.println("stop p2psession before relay");
	    }
		if(threadP2PSession != null){
			threadP2PSession.closeUdpSocket();
		}
		threadP2PSession = new ThreadP2PSession(this.videoView, IPCamMobile.curCamera.local_relayserv, Protocol.MAIN_RELAYSERV_PORT, SESSION_RELAY);
		threadP2PSession.start();
		int iCount2 = 0;
		// Up to 2 rounds of up to 3 s each for _bRelayReady, sending the relay request again
		// between rounds.
		do{
			iCount2++;
			nTimes = 0;
			do{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while(threadP2PSession._bRelayReady != true && ++nTimes < 30);
			if(threadP2PSession._bRelayReady == true){
				break;
			}
			
			if(threadP2PSession.reqRelayService() < 0){
				stopCam();
				return -14;
			}
			System.out.println("reqRelayService: iCount=" + iCount2);
		}while(iCount2 < 2);
		
		System.out.println("startCam():3 threadP2PSession: relay fail. iCount=" + iCount2);
		if(threadP2PSession._bRelayReady == true){
			threadP2PSession.reqVideo(true,0);
			nRetValue = IPCamMobile.SESSION_RELAY;
		}else{
			stopCam();
			nRetValue = -6;
		}
	}
}else{
	// Reached when punching succeeded in round 1 or 2.
	System.out.println("startCam():2 threadP2PSession: p2p ok;iCount=" + iCount);
	if(threadP2PSession._bAuthOK == false){    //如果是密码错误
    	return -8;
    }
	threadP2PSession.reqVideo(true,0);
	nRetValue = IPCamMobile.SESSION_P2P;
}
			}else{  //设备认证未通过
				nRetValue = -3;
			}
		}
    	return nRetValue;
    }
    
    /**
     * 断开用于传视频的连接
     */
    public void stopCam(){
        // Does nothing unless a session with an open socket exists. After a 100 ms pause for
        // stop_fin, the socket is closed, but the threadP2PSession reference is kept.
        System.out.println("threadP2PSession=" + threadP2PSession);
    	if(this.threadP2PSession != null && this.threadP2PSession._dgsSock != null){
    		this.threadP2PSession.stop_fin();
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		this.threadP2PSession.closeUdpSocket(); 
    	}
    }
}
