/*
 * Streams JPEG video from a camera over one TCP connection and hands each complete frame to
 * CamMonitorView. startCam resolves the device address, connects, sends an HTTP-style GET for a
 * JPEG stream, and then starts a receive thread running run(). run() adds the bytes it reads to a
 * frame buffer, and doRecvData with findJpegHeadTail finds one frame between the header's blank
 * line and the JPEG end marker. The caller and the thread share sktClient and the volatile
 * bStop/bSureStop pair: stopCam raises bStop, polls bSureStop, and only then closes the socket.
 */
package com.tutk.VideoViewerLZJ;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;

public class CommTcp implements Runnable {

	//下面两个参数,表示怎样请求图象
	public static final int 	REQONEJPG 		= 1;		//请求一帧图象
	public static final int 	REQJPGSTREAM 	= 2;		//请求图象流
	
	//下面两个常量在findJpegHeadTail()中使用
	private static final int	DIRFIND_HEAD	= 1;		//从头部找jpeg起始位置
	private static final int	DIRFIND_TAIL	= 2;		//从尾部找jpeg结束位置
	
	/*CommTcp直接连接设备,使用线程循环接收设备传过来的jpeg流数据.
	 * 目前只需要监控一个设备,所以直接使用下面的sktClient*/
	protected Socket		sktClient	= null;			//Socket
	protected CamMonitorView _videoView	= null;
	protected Thread		threadRecv	= null;
	protected String		base64_viewAccPwd = null;
	protected InetAddress	devAddr = null;
	protected String		devHost	= null;
	protected int			devPort = 0;

	/* 当传递视频图象时,bStop为false,接收线程根据该变量决定是否中断接收.
	 * 上层调用stopCam()时把bStop置为true,并等待一段时间让线程停止*/
	protected volatile boolean		bStop		= true;
	/*bSureStop指示该线程是否已经不再工作
	 *上层对该变量只能读*/
	protected volatile boolean		bSureStop   = true;

    //信令中需要的字符串vid--viewer id
    private static String strVid			= "vid=tutkp2p";
	/**
	 * Sentinel passed up from findJpegHeadTail through doRecvData; when run() sees it, it closes
	 * the socket and reports an illegal device.
	 */
	private static int nILLEGAL_DEV		    = -10000;			//非法设备
	/**
	 * The check for strVid is not run on every frame, only on each 10th blank-line separator
	 * found.
	 */
	private static int MAXNUM_COUNT		    = 10;
	/**
	 * Counts separators across calls and frames, so the strVid check keeps its place between
	 * connections made by the same object.
	 */
	protected long m_nCountStrVid           = 0;

	/*************************构造实现函数***********************************/
	public CommTcp(CamMonitorView argVideoView, String argHost, int argPort,  String argBase64ViewAccPwd)
	{
		// A host name given here is resolved again on each startCam, and it takes priority over
		// devAddr.
		_videoView = argVideoView;
		devHost = argHost;
		devPort = argPort;
		base64_viewAccPwd = argBase64ViewAccPwd;
	}
	
	public CommTcp(CamMonitorView argVideoView, InetAddress argDevAddr, int argPort,  String argBase64ViewAccPwd)
	{
		_videoView = argVideoView;
		devAddr = argDevAddr;
		devPort = argPort;
		base64_viewAccPwd = argBase64ViewAccPwd;
	}

	/**
	 * The receive timeout does not end the stream: run() catches it and sends the stream request
	 * again.
	 */
	private static final int SOCKET_TIMEOUT_CONN = 2500;		//连接IPC的超时时间
	private static final int SOCKET_TIMEOUT_RECV = 2000;		//recv IPC jpeg数据的超时时间
	
	//启动Cam,主要控制Socket,在交互时调用
	public int startCam(){

		// Result: 1 started, -1 no current camera or no/empty host, -2 host not resolvable, -3
		// socket setup, connect or request failure.
		int ret = 1;
		
		if(IPCamMobile.curCamera == null){
			ret = -1;
		}else if(devHost == null && devAddr == null){
			ret = -1;
		}else if(devHost != null && devHost.length() <= 0){
			ret = -1;
		}else{
			if(devHost != null){
				try {
					devAddr = InetAddress.getByName(devHost);
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
					return -2;
				}
			}
			
			boolean bErr = false;
			if(sktClient != null){
				// Stops any earlier receive thread before its socket is replaced, so two threads
				// never read at once.
				stopCam();
			}
			sktClient = new Socket();
			try {
				// Binding to null picks an ephemeral local port and a local address.
				sktClient.bind(null);
				sktClient.setReceiveBufferSize(81920);
				sktClient.setSoTimeout(SOCKET_TIMEOUT_RECV);					//设置接收数据超时时间
				sktClient.connect((new InetSocketAddress(devAddr,devPort)),SOCKET_TIMEOUT_CONN);
				//接着就是请求图象了
				reqVideo(REQJPGSTREAM);
	
				// Flags must be cleared before start(), or run() would see bStop true and exit at
				// once.
				bStop = false;
				bSureStop = false;
				threadRecv = new Thread(this);
				threadRecv.start();
			} catch (SocketException se) {
				se.printStackTrace();
				Log.i("ju", "CommTcp:startCam(.), se=" + se.getMessage());
				bErr = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				Log.i("ju", "CommTcp:startCam(.), ioe=" + ioe.getMessage());
				bErr = true;
			}
			if(bErr == true){//出错
				if(sktClient != null ){
					try {
						sktClient.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				sktClient = null;
				ret = -3;
			}
		}
		
		return ret;
	}
	
	
	//停止cam
	public void stopCam(){
		int nTimes = 0;
		// Waits up to 15 × 100 ms = 1.5 s for run() to set bSureStop.
		bStop = true;
		do{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}while(bSureStop != true && ++nTimes < 15);
		if(nTimes >= 15 && threadRecv != null)
		{
			// interrupt() does not unblock a socket read. Closing the socket just after makes the
			// blocked read throw, and because bStop is already true, run() then skips the
			// disconnect message.
			threadRecv.interrupt();
		}
		
		closeSocket();
	}

	//关闭Socket
	protected void closeSocket(){
		if(sktClient != null ){
			try {
				sktClient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sktClient = null;
		}	
	}
	
	/*接收图象，并上传到Activity中的ImageView中。*/
	public void run(){
		byte[] recvBufTmp = new byte[CamMonitorView.MAX_FRAMEBUF_READONCE];								//临时buf
		byte[] recvBuf = new byte[CamMonitorView.MAX_FRAMEBUF];							//自定义100多k的buf
		int nDataSize = 0;		
		while(bStop != true){
			try {
				InputStream in = sktClient.getInputStream(); 
				// Drops any partial data when another full read might not fit, so arraycopy can't
				// run past recvBuf; a frame split across the reset is lost.
				if((nDataSize + recvBufTmp.length) >= recvBuf.length){
					nDataSize = 0;
				}
				// A result of -1 (end of stream) or 0 goes to the else branch and is treated as a
				// disconnect.
				int nReadRet = in.read(recvBufTmp,0,recvBufTmp.length);
				if(nReadRet > 0){
					//拷贝数据
					System.arraycopy(recvBufTmp, 0, recvBuf, nDataSize, nReadRet);
					nDataSize = nDataSize + nReadRet;
					int nDoRet = doRecvData(recvBuf,nDataSize);
					// A positive result means one frame was delivered, so the buffer starts over.
					// Otherwise the bytes are kept and later reads are added to them.
					if(nDoRet > 0){
						nDataSize = 0;
					}else{
						if(nDoRet == nILLEGAL_DEV)
						{
							closeSocket();
							_videoView.mainHandler.sendEmptyMessageDelayed(CamMonitorView.MainHandler.UPDATE_UI_STATUTXT_ILLEGAL_DEV, 0);
							break;
						}
					}
				}else{
					closeSocket();
					_videoView.mainHandler.sendEmptyMessageDelayed(CamMonitorView.MainHandler.UPDATE_UI_STATUTXT_TCP_DISCONN, 0);
					break;
				}
			} catch (SocketTimeoutException sote) {
				reqVideo(REQJPGSTREAM);        //将要求服务器重传jpg的request放到这里
				Log.i("ju","CommTcp::run(): IOException," + sote.getMessage());
			} catch (IOException e) {
				Log.i("ju","CommTcp::run(): " + getDateTime() + " IOException," + e.getMessage());
				// Skipped while stopping, since the exception then comes from stopCam closing the
				// socket, not from the device.
				if(!bStop){
					closeSocket();
					_videoView.mainHandler.sendEmptyMessageDelayed(CamMonitorView.MainHandler.UPDATE_UI_STATUTXT_TCP_DISCONN, 0);
				}
				break;
			}
		}
		// Set on every exit path so stopCam's poll ends early.
		bStop = true;
		bSureStop = true;
		
		Log.i("ju","CommTcp::run() is over");
	}
	
	/**
	 * Builds year-month-day hour:minute:second.millis with zero-padding for month through second
	 * only, so 5 ms prints as ".5".
	 */
	public static String getDateTime()
    {
            Calendar c = Calendar.getInstance();
            //-----------获取年月日时分秒--------
            int mYear = c.get(Calendar.YEAR); //获取当前年份
            int mMonth = c.get(Calendar.MONTH) + 1;//获取当前月份
            int mDay = c.get(Calendar.DAY_OF_MONTH);//获取当前月份的日期号码
            int mHour = c.get(Calendar.HOUR_OF_DAY);//时
            int mMinute = c.get(Calendar.MINUTE);//分
            int mSec = c.get( Calendar.SECOND );//秒
            int mMillsec = c.get( Calendar.MILLISECOND );
           
            StringBuffer sb = new StringBuffer();
            sb.append(mYear);
            sb.append('-');
            if(mMonth< 10){
            	sb.append('0');
            }
            sb.append(mMonth);
            sb.append('-');
            if(mDay< 10){
            	sb.append('0');
            }
            sb.append(mDay);
            sb.append(' ');
            if(mHour< 10){
            	sb.append('0');
            }
            sb.append(mHour);
            sb.append(':');
            if(mMinute< 10){
            	sb.append('0');
            }
            sb.append(mMinute);
            sb.append(':');
            if(mSec< 10){
            	sb.append('0');
            }
            sb.append(mSec);
            sb.append('.');
            sb.append(mMillsec);
          
    		return sb.toString();           
    }

	//在接收缓冲区(server传来的流数据)中查找jpg的起始或结束位置.
	//没有找到则返回-1,检测到非法设备时返回nILLEGAL_DEV
	protected int findJpegHeadTail(byte[] bytBuf, int nSize,int nDirFind){
		int nPos = -1;
		if(nDirFind == DIRFIND_HEAD)
		{
			for(int i = 0; i+1 < nSize; i++)
			{
				// Two line feeds in a row end the text header. The JPEG start marker 0xFF 0xD8
				// must follow right after them.
				if( bytBuf[i] == (byte)10 &&
					bytBuf[i + 1] == (byte)10 )
				{
					m_nCountStrVid++;
					if(m_nCountStrVid >= MAXNUM_COUNT)
					{
						m_nCountStrVid = 0;
						// Only the header text before the separator is checked; if it lacks
						// strVid, the device is rejected.
						String strTmp = new String(bytBuf,0,i);
						int k = strTmp.indexOf(strVid);
						if(k == -1)
						{
							return nILLEGAL_DEV;					//非法设备
						}
					}

					// Moves past the separator. If no start marker follows, scanning goes on from
					// there for a later separator.
					i += 2;
					if(i + 1 < nSize &&
					   bytBuf[i] == (byte)0xff &&
					   bytBuf[i+1] == (byte)0xd8	)
					{
						nPos = i;
						break;
					}
				}
			}
		}else if(nDirFind == DIRFIND_TAIL)
		{ 
			// Only the last two bytes are checked, so a frame is recognised only when a read ends
			// exactly on the 0xFF 0xD9 end marker.
			int nPosTmp = nSize - 2;
			if(nPosTmp >= 0)
			{
				if( bytBuf[nPosTmp] == (byte)0xff &&
					bytBuf[nPosTmp+ 1] == (byte)0xd9)
				{
					nPos = nPosTmp;
				}
			}
		}
		return nPos;
	}

	/*********************************************************/
	/*对接收到数据进行处理
	 * 返回值:正常取到帧时为1,否则不大于0*/
	/*********************************************************/
	protected int doRecvData(byte[] data, int dataSize){
		//先找jpg的尾部,再找jpg的头部
		int nPos2 = findJpegHeadTail(data,dataSize,DIRFIND_TAIL);
		if(nPos2 > 0){
			int nPos1 = findJpegHeadTail(data,dataSize,DIRFIND_HEAD);
			if(nPos1 > 0){
				// The size includes both end-marker bytes: head at 40 and tail at 1039 give 1039 −
				// 40 + 2 = 1001 bytes.
				int nFrmSize = nPos2 - nPos1 + 2;
				if(nFrmSize < CamMonitorView.MAX_FRAMEBUF){
					if((data[nPos1] == (byte)0xff &&
					    data[nPos1+1] == (byte)0xd8 &&
					    data[nPos1+nFrmSize-2] == (byte)0xff &&
					    data[nPos1+nFrmSize-1] == (byte)0xd9	)){
						// The frame is copied into the view's own buffer, so recvBuf can be reused
						// at once; then newFrame runs and a UI update is posted.
						System.arraycopy(data, nPos1, this._videoView._imgBuff, 0, nFrmSize);
						_videoView._imgLen = nFrmSize;
						_videoView.newFrame(1);
						_videoView.mainHandler.sendEmptyMessageDelayed(CamMonitorView.MainHandler.UPDATE_UI_RESOTXT, 0);
					}else{
						return -2;
					}
					return 1;
				}else{
					return -1;
				}
			}else if(nPos1 == nILLEGAL_DEV)
			{
				return nILLEGAL_DEV;             //-10000
			}
		}
		
		// -1 means no complete frame yet (or a head or tail at index 0), so run() keeps adding
		// bytes.
		return -1;
	}

	//立即请求传输图象,其中包含鉴权
	protected void reqVideo(int nReqType){
		// Only REQONEJPG and REQJPGSTREAM build a request body.
		String strBody = null;
		if(nReqType == REQONEJPG)	//请求一帧图象
		{
			StringBuffer sb = new StringBuffer("GET /image.jpg HTTP/1.1\r\n");
			sb.append("Connection: Keep-Alive\r\n");
			sb.append("Authorization: Basic ");
			if(base64_viewAccPwd != null)
			{
				sb.append(base64_viewAccPwd);
			}
			sb.append("\r\n\r\n");
			strBody = sb.toString();
		}else if(nReqType == REQJPGSTREAM)	//请求连续jpg流
		{
			StringBuffer sb = new StringBuffer("GET /image HTTP/1.1\r\n");
			sb.append("Connection: Keep-Alive\r\n");
			sb.append("Authorization: Basic ");
			if(base64_viewAccPwd != null)
			{
				sb.append(base64_viewAccPwd);
			}
			sb.append("\r\n");
			sb.append("\r\n");
			strBody = sb.toString();
		}
		
		try {
			// Write failures are only logged; callers get no error result.
			OutputStream out = sktClient.getOutputStream();
			byte[] data = strBody.getBytes();
			out.write(data,0,data.length);

			out.flush();
			Log.i("ju","CCommTcp::reqVideo() success");
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("ju","CCommTcp::reqVideo() failure. " + e.getMessage());
		}
	}

}
