/*
 * Runs one UDP video session with a camera, either by hole punching through a server or through a
 * relay. run opens the socket, sends a hole-punch or relay request to the server, then loops on
 * receive and dispatches each datagram by message type. The server's reply (parseHPSUC or
 * parseRLSTR) fills _devIP, _devPort and _AddrDev, which every later send uses. Image packets are
 * placed into _videoView._imgBuff by byte offset. Missing pieces are requested again, and a
 * complete JPEG is passed to the view before the next frame is requested. createConn must run
 * before any send, and stop_fin ends the loop.
 */
package com.tutk.VideoViewerLZJ;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/*
 * 
 * 创建P2PUDP套接字。向Server注册。连接维持。接收P2P消息，进行处理。
 * 发送视频请求，接收处理视频消息包。
 * 
 */
class ThreadP2PSession extends Thread{
	/**
	 * Size of the m_nPkOk slot map and cap on the pieces scanned per frame; a piece whose slot
	 * would be 116 or more is never stored.
	 */
	public static final int MAX_PACKNUM_ONEFRAME = 116;
	protected CamMonitorView _videoView = null;
	/**
	 * If the server name does not resolve, _AddrLocalServ stays null, so createConn returns false
	 * and run ends at once; sessType chooses hole punch or relay in run.
	 */
	public ThreadP2PSession(CamMonitorView videoView, String localServ, int portServ, int sessType){
		_videoView = videoView;
		
		try{
			_AddrLocalServ = InetAddress.getByName(localServ);
		} catch (UnknownHostException e) {e.printStackTrace();}
		_portLocalServ = portServ;
		_sessionType = sessType;
		
		System.out.println("ThreadP2PSession(.):localServ="+localServ);
		Arrays.fill(m_nPkOk, (byte)0);
	}
	
	public Sender getP2PSender(){
		return _sender;
	}

	/**
	 * Builds a 40-byte body with the device id in bytes 0-19 and the password in bytes 20-39, each
	 * cut to 20 bytes and zero padded. Returns 1 once sent, or -1 if the server address is
	 * unresolved or createConn has not yet made the sender.
	 */
	public int reqRelayService(){
	    Packet sendPack = new Packet();
	    sendPack.setPacketHead(Protocol.MSGTYPE_RLREQ, 0, 0);

	    byte bytBody[] = new byte[20 + 20];
	    String ss = IPCamMobile.curCamera.dev_id;
	    System.arraycopy(ss.getBytes(), 0, bytBody, 0, Math.min(ss.getBytes().length, 20));
	    ss = IPCamMobile.curCamera.dev_pwd;
	    System.arraycopy(ss.getBytes(), 0, bytBody, 20, Math.min(ss.getBytes().length, 20));
	    sendPack.setPacketBody(bytBody, bytBody.length);
	    
	    int nResult = -1;
	    if(_AddrLocalServ != null && _sender != null){
	    	_sender.send(sendPack, _AddrLocalServ, _portLocalServ);
	    	nResult = 1;
	    }
	    return nResult;
	}
	
	/**
	 * Uses the same id/password layout as reqRelayService but with HPREQ; the server answers with
	 * HPSUC or HPFAI, which run dispatches.
	 */
	public int hole2Server(){
	    Packet sendPack = new Packet();
	    sendPack.setPacketHead (Protocol.MSGTYPE_HPREQ, 0, 0);
	    
	    byte bytBody[] = new byte[20 + 20];
	    String ss = IPCamMobile.curCamera.dev_id;
	    System.arraycopy(ss.getBytes(), 0, bytBody, 0, Math.min(ss.getBytes().length, 20));
	    ss = IPCamMobile.curCamera.dev_pwd;
	    System.arraycopy(ss.getBytes(), 0, bytBody, 20, Math.min(ss.getBytes().length, 20));
	    sendPack.setPacketBody(bytBody, bytBody.length);

	    int nResult = -1;
	    if(_AddrLocalServ != null && _sender != null){
	    	_sender.send(sendPack, _AddrLocalServ, _portLocalServ);
	    	nResult = 1;
	    }
	    return nResult;
	}
	
	private void parseHPSUC(byte []chByte, int nLen)
	{
		if(chByte == null || chByte.length < 26)
			return;
		int nIndex = 0;
		StringBuffer retStrBuf = new StringBuffer();
	    while(nIndex < 20 && chByte[nIndex] != 0)
	    {
	    	retStrBuf.append((char)(chByte[nIndex]));
	    	++nIndex;
	    }
    	if (retStrBuf.toString().equals(""))
    	{
    		return;
    	}
    	_bHole2Server = true;

	    StringBuffer sb = new StringBuffer();
	    sb.append(chByte[23] & 0xff);
	    sb.append(".");
	    sb.append(chByte[22] & 0xff);
	    sb.append(".");	    
	    sb.append(chByte[21] & 0xff);
	    sb.append(".");	    
	    sb.append(chByte[20] & 0xff);
	    _devIP = sb.toString();
	    try {
	    	_AddrDev = InetAddress.getByName(_devIP);
		} catch (UnknownHostException e) 
		{e.printStackTrace();}
	    
	    // The port is little-endian in bytes 24-25: 0x90 then 0x1F gives 0x1F90 = 8080.
	    _devPort = chByte[25] & 0xff;
	    _devPort <<= 8;
	    _devPort |= (chByte[24] & 0xff);
	    
	    // This first packet goes straight to the device, and its answer returns as HPPKT.
	    Packet pack = new Packet();
	    pack.setPacketHead (Protocol.MSGTYPE_HPPKT, 0, 0);	    
		sb = new StringBuffer("GET /cmmd=52&username=");
		sb.append(IPCamMobile.curCamera.dev_id);
		sb.append("& HTTP/1.1\r\nAuthorization: Basic ");
		sb.append(IPCamMobile.curCamera.strBase64);
		sb.append("\r\n\r\n");
	    String strBody = sb.toString();
	    byte [] bytBody = strBody.getBytes();
	    pack.setPacketBody(bytBody, bytBody.length);
	    _sender.send(pack, _AddrDev, _devPort);	    
	    System.out.println("parseHPSUC(): _devIP="+_devIP+"; _devPort="+_devPort);
	}
	
	/**
	 * Accepts only a reply whose upper-cased text contains "200 OK" and the device id. It then
	 * adopts the datagram's real source address and port, so later sends go where the device's
	 * reply actually came from rather than where the server said.
	 */
	private void parseHPPKT(byte []chByte, int nLen, DatagramPacket dgRecv)
	{
		int nIndex = 0;
		StringBuffer retStrBuf = new StringBuffer();
	    while(nIndex < nLen && chByte[nIndex] != 0)
	    {
	    	retStrBuf.append((char)(chByte[nIndex]));
	    	++nIndex;
	    }
	    String strResponse = retStrBuf.toString().toUpperCase();
    	if (strResponse.indexOf("200 OK") == -1 || strResponse.indexOf(IPCamMobile.curCamera.dev_id) == -1)
    	{
    		return;
    	}	    
    	System.out.println(IPCamMobile.curCamera.dev_id+" HPPKT ok.");
	    	
		int nDevPortOld = _devPort;	
	    String strDevIPOld = _devIP;
		String strDevIPNew = strDevIPOld;
		InetAddress inetAddr = dgRecv.getAddress();
		if(inetAddr != null)
			strDevIPNew = inetAddr.getHostAddress();
		int nDevPortNew = dgRecv.getPort();
		if(!strDevIPNew.equals(strDevIPOld))
		{
			_devIP = strDevIPNew;
			try {
				_AddrDev = InetAddress.getByName(_devIP);
			} catch (UnknownHostException e){
				e.printStackTrace();}
			System.out.println("parseHPPKT(): New="+strDevIPNew+":"+nDevPortNew);
		}
		if(nDevPortOld != nDevPortNew)
		{
			_devPort = nDevPortNew;
			System.out.println("parseHPPKT(): New="+strDevIPNew+":"+nDevPortNew);
		}
	    // The follow-up request is sent only for the first accepted reply; repeats just refresh
	    // the address.
	    if(!_bHoleRecvDev)
	    {
	        Packet pack = new Packet();
	        pack.setPacketHead (Protocol.MSGTYPE_WEBDAT, 0, 0);       
	        StringBuffer sb = new StringBuffer("GET /cmmd=2D05");
	    	sb.append(" HTTP/1.1\r\nAuthorization: Basic ");
	    	sb.append(IPCamMobile.curCamera.strBase64);
	    	sb.append("\r\n\r\n");
	        String strBody = sb.toString();
	        byte [] bytBody = strBody.getBytes();
	        pack.setPacketBody(bytBody, bytBody.length);
	        _sender.send(pack, _AddrDev, _devPort);	        
	    }
	    _bHoleRecvDev = true;
	}

	/**
	 * Same byte layout as parseHPSUC, but here the endpoint is the relay. It is acknowledged with
	 * RLACK, and _bRelayReady enables the timeout-driven video requests in run.
	 */
	private void parseRLSTR(byte []chByte, int nLen)
	{
		if(chByte == null || chByte.length < 26)
			return;
		int nIndex = 0;
		StringBuffer retStrBuf = new StringBuffer();
	    while(nIndex < 20 && chByte[nIndex] != 0)
	    {
	    	retStrBuf.append((char)(chByte[nIndex]));
	    	++nIndex;
	    }
    	if (retStrBuf.toString().equals(""))
    	{
    		return;
    	}
    	_bRelayReady = true;

		StringBuffer sb = new StringBuffer();
	    sb.append(chByte[23] & 0xff);
	    sb.append(".");
	    sb.append(chByte[22] & 0xff);
	    sb.append(".");	    
	    sb.append(chByte[21] & 0xff);
	    sb.append(".");	    
	    sb.append(chByte[20] & 0xff);
	    _devIP = sb.toString();
	    try {
	    	_AddrDev = InetAddress.getByName(_devIP);
	    } catch (UnknownHostException e){
	    	e.printStackTrace();}
	    _devPort = chByte[25] & 0xff;
	    _devPort <<= 8;
	    _devPort |= chByte[24] & 0xff;
	    
	    Packet pack = new Packet();
	    pack.setPacketHead(Protocol.MSGTYPE_RLACK, 0, 0);
	    _sender.send(pack, _AddrDev, _devPort);	    
	    System.out.println("_devIP="+_devIP+"; _devPort="+_devPort);		
	}
	
	/**
	 * Echoes the received seqno as the ack number to the current device endpoint; run also uses it
	 * to acknowledge WEBDAT.
	 */
	public void ack_AUTREQ(long thisSeqno){
	    Packet ackPack = new Packet();	   
	    ackPack.setPacketHead(Protocol.MSGTYPE_ACK, 0, thisSeqno);    
	    _sender.send(ackPack, _AddrDev, _devPort);	
	}
	
	/**
	 * Every call first resets the view's piece counters. ackno is the byte offset the device
	 * should send from. With bAndSend_GETimage false, only the head of the reused packReqVideo is
	 * changed here, which is how missing pieces are asked for again.
	 */
	public void reqVideo(boolean bAndSend_GETimage, long ackno){
		clearIndexAndBuf();	
	    if(packReqVideo == null)
	    	packReqVideo = new Packet();
	    packReqVideo.setPacketHead (Protocol.MSGTYPE_WEBDAT, 0, ackno);
	    if(bAndSend_GETimage)
	    {
		    StringBuffer sb = new StringBuffer("GET /image.jpg HTTP/1.1\r\nConnection: Keep-Alive\r\nAuthorization: Basic ");
		    sb.append(IPCamMobile.curCamera.strBase64);
		    sb.append("\r\nyourip: ");
		    sb.append(_devIP);
		    sb.append(':');
		    sb.append(_devPort);
		    sb.append("\r\n\r\n");
		    String strBody = sb.toString();
		    byte [] bytBody = strBody.getBytes();
		    packReqVideo.setPacketBody(bytBody, bytBody.length);
	    }
	    _sender.send(packReqVideo, _AddrDev, _devPort);
	}
	/**
	 * Zeroes the view's received and expected piece counts and posts a UI refresh so the progress
	 * text follows.
	 */
	private void clearIndexAndBuf(){
		_videoView._nCurPackNum = 0;
		_videoView._nPackNumInFrame = 0;
		_videoView.mainHandler.sendEmptyMessageDelayed(CamMonitorView.MainHandler.UPDATE_UI_RESOTXT, 0);
	}
	
	/**
	 * Seqnos count bytes, so the next frame starts at the previous start plus the frame size: a
	 * start of 0 with a size of 5000 gives 5000. The slot map and flags are cleared too, so call
	 * this only once a frame is finished or abandoned.
	 */
	void reCalcuSomeVar(){
		m_nFirstPkNoEachFrm += m_nPreFrmSize;
		m_bResendEnable = false;
		m_bRecvImgINF_STR = false;
		Arrays.fill(m_nPkOk, (byte)0);
	}
	
	private byte []m_nPkOk = new byte[MAX_PACKNUM_ONEFRAME];	
	long m_nFirstPkNoEachFrm = 0;
	int m_nPreFrmSize = 0;
    boolean m_bResendEnable = false;
    boolean m_bRecvImgINF_STR = false;
	/**
	 * Handles three cases: a packet from before the current frame, a mid or end piece arriving
	 * before any INF/STR for this frame, or a normal piece.
	 */
	private void preDoOneFrame(Packet pack){
		if(pack.getSeqno() < m_nFirstPkNoEachFrm)
		{
			// A stale seqno is answered with an ack of that seqno.
			reqVideo(false, pack.getSeqno());
		}
		else if(!m_bRecvImgINF_STR && (pack.getMsgType()==Protocol.MSGTYPE_IMGMID || pack.getMsgType()==Protocol.MSGTYPE_IMGEND))
		{
			// The frame's start was missed, so the frame is skipped: its size advances the start,
			// and the next frame is requested.
			m_nPreFrmSize = pack.getFrameSize();
			reCalcuSomeVar();
			reqVideo(true, m_nFirstPkNoEachFrm);
			return;
		}
		else
		{
			m_nPreFrmSize = pack.getFrameSize();			
			int nPayLoad = pack.getPayLoad();
			byte [] bytData = pack.GetPacketBody();
			// The slot is the byte distance from the frame start divided by PKSIZE; a seqno of
			// start + 3*PKSIZE fills slot 3.
			int nPkIndex = (int)(pack.getSeqno()-m_nFirstPkNoEachFrm)/Packet.PKSIZE;
			// Drops pieces that would fall outside the slot map, the payload or _imgBuff.
			if(bytData != null && nPkIndex >= 0 && nPkIndex < MAX_PACKNUM_ONEFRAME
				&& nPayLoad >= 0 && nPayLoad <= Packet.PKSIZE && nPayLoad <= bytData.length
				&& nPkIndex * Packet.PKSIZE + nPayLoad <= _videoView._imgBuff.length)
			{
				m_nPkOk[nPkIndex] = 1;
				int nBytePos = nPkIndex * Packet.PKSIZE;
				System.arraycopy(bytData, 0, _videoView._imgBuff, nBytePos, nPayLoad);
				_videoView._nCurPackNum ++;

				// Expected piece count is the frame size divided by PKSIZE, rounded up; two full
				// pieces plus a partial one gives 3.
				nBytePos = m_nPreFrmSize / Packet.PKSIZE;
				if((m_nPreFrmSize % Packet.PKSIZE) != 0)
				{
					nBytePos++;
				}
				_videoView._nPackNumInFrame = nBytePos;
				_videoView.mainHandler.sendEmptyMessageDelayed(CamMonitorView.MainHandler.UPDATE_UI_RESOTXT, 0);				
			}	
			// An END or ACK past the frame start means the device has finished sending, so gaps
			// can now be detected.
			if(pack.getMsgType()==Protocol.MSGTYPE_IMGEND || pack.getMsgType()==Protocol.MSGTYPE_ACK)
			{
				if(pack.getSeqno() > m_nFirstPkNoEachFrm){
					m_bResendEnable = true;
				}
			}
			// Once enabled, every later packet of this frame rescans the map and asks again for
			// each slot still empty.
			if(m_bResendEnable)
			{
				int nPkNum = m_nPreFrmSize/Packet.PKSIZE;
				if((m_nPreFrmSize % Packet.PKSIZE) != 0)
				{
					nPkNum++;
				}
				if(nPkNum > MAX_PACKNUM_ONEFRAME)
					nPkNum = MAX_PACKNUM_ONEFRAME;
				boolean bLosed = false;
				for(int i = 0; i<nPkNum; i++)
				{
					if(m_nPkOk[i]==0)
					{
						// Each gap is requested by its byte offset, with a 10 ms pause between
						// requests.
						reqVideo(false, m_nFirstPkNoEachFrm + i*Packet.PKSIZE);
			            try{
			            	Thread.sleep(10);
			            } catch (InterruptedException ie) {ie.printStackTrace();
			            }
			            bLosed = true;
					}
				}
				// With no gaps, the buffer is delivered only if the size is within bounds and it
				// starts with FF D8 and ends with FF D9. Either way the session moves on to the
				// next frame.
				if(!bLosed){
					// 完整的JPEG帧：以FFD8开头、以FFD9结尾
					if(	m_nPreFrmSize > 2 && m_nPreFrmSize < 104*1024
						&&	m_nPreFrmSize <= _videoView._imgBuff.length
						&&	(_videoView._imgBuff[0] == (byte)0xFF) && (_videoView._imgBuff[1] == (byte)0xD8)
						&&	(_videoView._imgBuff[m_nPreFrmSize-2] == (byte)0xFF) && (_videoView._imgBuff[m_nPreFrmSize-1] == (byte)0xD9))
					{
						reCalcuSomeVar();
						reqVideo(true, m_nFirstPkNoEachFrm);
						
						// _imgLen is set before newFrame so the view decodes exactly this frame's
						// bytes.
						_videoView._imgLen = m_nPreFrmSize;
						_videoView.newFrame(_sessionType);

						_videoView.mainHandler.sendEmptyMessageDelayed(CamMonitorView.MainHandler.UPDATE_UI_RESOTXT, 0);
					}
					else
					{
						reCalcuSomeVar();
						reqVideo(true, m_nFirstPkNoEachFrm);						
					}
				}
			}
		}
	}
	
	private int _sessionType = CommUdp.SESSION_P2P;
	private InetAddress _AddrLocalServ = null;
	private int _portLocalServ = 0;
	private InetAddress _AddrDev = null;
	public String _devIP = null;
	public int _devPort = -1;
	private Sender _sender = null;
	/**
	 * Starts true and is cleared only in run after the handshake, so isStoped reports true until
	 * the loop is running.
	 */
	private volatile boolean _bStop = true;	
	
	private Packet packReqVideo = null;
	
	public boolean _bReconnecting = false;
	public DatagramSocket _dgsSock = null;
	/**
	 * Each 1000 ms receive timeout drives the re-request logic in run.
	 */
	private int _recvTimeout_ms = 1000;
	public boolean _bHole2Server = false;
	public boolean _bHoleRecvDev = false;
	public boolean _bRelayReady = false;
	public boolean _bAuthOK = true;
	
	/**
	 * The loop notices _bStop only after the current receive returns, which takes up to one
	 * timeout. A FIN is sent only once a device address is known.
	 */
	public void stop_fin()
	{
		_bStop = true;
	    if((_AddrDev!=null) && (_sender!=null))
			_sender.sendFin(_AddrDev, _devPort, _sessionType);
	}
	public void closeUdpSocket(){
		if(_dgsSock != null)
		{
			_dgsSock.close();
			_dgsSock = null;
		}		
	}
	public boolean isStoped()
	{
		return _bStop;
	}
	/**
	 * True once the socket is gone, which run ensures on exit through closeUdpSocket.
	 */
	public boolean isSureStop(){
		return (_dgsSock == null);
	}
	
	/**
	 * Reuses an existing socket but always makes a new Sender. Binding the fixed CLIENT_PORT
	 * fails, and this returns false, while another socket still holds that port.
	 */
	public boolean createConn(){
		if(_AddrLocalServ == null)
			return false;
		if(_dgsSock == null)
		{
			try {
		    	_dgsSock = new DatagramSocket(Protocol.CLIENT_PORT);
		    	_dgsSock.setSoTimeout(_recvTimeout_ms);	
	            _dgsSock.setReceiveBufferSize(16*1024);
			}catch(SocketException e){
				e.printStackTrace();
				System.out.println("ThreadP2PSession: createConn() IOException");
				return false;
			}		
		}
		System.out.println("ThreadP2PSession.createConn(): _dgsSock="+_dgsSock);
    	_sender = new Sender(_dgsSock);
		return true;
	}
	
	long n1sTimeoutCount = 0;
	private int debugCount = 0;
	/**
	 * Sends the handshake once, then receives until stopped or authorisation fails, and always
	 * closes the socket at the end.
	 */
	public void run(){	
		if(!createConn())
		{
			System.out.println("ThreadP2PSession: run(): createConn()=false");
			return;
		}
		
		System.out.println("_sessionType="+_sessionType);
		if(_sessionType == CommUdp.SESSION_P2P)
		{
			hole2Server();
		}
		else if(_sessionType == CommUdp.SESSION_RELAY)
		{
			reqRelayService();
		}
		if(_AddrLocalServ == null)
			return;
		byte []recvBuf = new byte[Packet.RECVBUF_MAXSIZE];
	    DatagramPacket dgRecv = new DatagramPacket(recvBuf, recvBuf.length);
	    Packet p = new Packet();
	    _bStop = false;
	    
	    while(!_bStop)
	    {
	    	try {	    		
                // receive shrinks the packet length to the last datagram, so the full buffer size
                // must be restored before each call.
                dgRecv.setData(recvBuf, 0, recvBuf.length); //重新设置DatagramPacket对象的参数
	    		_dgsSock.receive(dgRecv);
	    		if(_bStop)
	    		{
	    			break;
	    		}
	    		if (dgRecv.getLength() < 0)
                {
	    			System.out.println("dgRecv 2, len<0");
                    continue;
                }	    	
	    	}catch (SocketTimeoutException ste) {
	    		System.out.println("dgRecv 2, SocketTimeoutException="+ste.getMessage());
	    		n1sTimeoutCount++;
	    		// The counter resets only when a request is made. Once the session is ready, every
	    		// third timeout since then (about 3 s) abandons the current frame and requests the
	    		// next one.
	    		if((n1sTimeoutCount % 3) == 0 && ((_bHole2Server && _bHoleRecvDev) || _bRelayReady))
	    		{
	    			System.out.println("dgRecv 2, ready to reqVideo()");
	    			reCalcuSomeVar();
		    		reqVideo(true, m_nFirstPkNoEachFrm);
		    		n1sTimeoutCount = 0;
	    		}
	    		System.out.println("dgRecv 2, n1sTimeoutCount="+n1sTimeoutCount
	    			+ ",_bAuthOK="+_bAuthOK
	    			+",_bHole2Server="+_bHole2Server
	    			+",_bHoleRecvDev="+_bHoleRecvDev
	    			+",_bRelayReady="+_bRelayReady);
	    		continue;
			}catch (IOException ioe) {
				System.out.println("dgRecv 2, IOException="+ioe.getMessage());
				if(_bStop)
					break;
				continue;
			}
           
	        p.setPacket(dgRecv.getData(), dgRecv.getLength());
           
	        byte msgType = p.getMsgType();
	        byte verId = p.getVerId();
	           
	        debugCount += dgRecv.getLength();
	        // Only header version 0 or PROTO_HEADER_VERID is processed; anything else is ignored.
	        if(verId != 0 && verId != (byte)Protocol.PROTO_HEADER_VERID)
	        {
	        	continue;
	        }
			//处理P2P相关//
	        switch(msgType){
	        case Protocol.MSGTYPE_HPPKT:
	        	System.out.println("ThreadP2PSession: MSGTYPE_HPPKT");	
	        	parseHPPKT(p.GetPacketBody(), p.getPayLoad(), dgRecv);
	        	break;
	        case Protocol.MSGTYPE_HPFAI:	_bHole2Server = false;		break;
	        case Protocol.MSGTYPE_HPSUC:	
	        	System.out.println("ThreadP2PSession: MSGTYPE_HPSUC");	
	        	parseHPSUC(p.GetPacketBody(), p.getPayLoad());
	        	break;
	        // Data for the frame starts just after this info packet's payload.
	        case Protocol.MSGTYPE_IMGINF:
	        	m_bRecvImgINF_STR = true;
	        	m_nFirstPkNoEachFrm = p.getSeqno()+p.getPayLoad();
	        	break;
	        // Falls through so the start packet is also stored as frame data.
	        case Protocol.MSGTYPE_IMGSTR:
	        	m_bRecvImgINF_STR = true;
	        	m_nFirstPkNoEachFrm = p.getSeqno();
	        case Protocol.MSGTYPE_IMGMID:
	        case Protocol.MSGTYPE_IMGEND:
	        case Protocol.MSGTYPE_ACK:
	        	preDoOneFrame(p);
	        	break;
	        // Any authorisation request ends the loop after it is acknowledged.
	        case Protocol.MSGTYPE_AUTREQ:
	        	ack_AUTREQ(p.getSeqno());
	        	_bAuthOK = false;
    			break;
	        // Shows the first 20 body bytes as text, with non-printable bytes written as decimal
	        // numbers.
	        case Protocol.MSGTYPE_WEBDAT:
	        	ack_AUTREQ(p.getSeqno());
	        	byte []chByte = p.GetPacketBody();
            	int nNum = chByte.length;
            	if(nNum > 20) nNum = 20;
		           
            	StringBuffer sb = new StringBuffer();
            	int i, c;
            	for(i=0; i<nNum; i++)
            	{
            		c = chByte[i] & 0xff;
            		if(c >= 32 && c <= 126)
            			sb.append((char)c);
            		else if(c == 10)
            			sb.append('\n');
            		else if(c == 13)
            			sb.append('\r');
            		else sb.append(c);			            	
            	}
            	String result = sb.toString();
		           
            	// On a "401", up to 25 more bytes are added and searched case-insensitively for
            	// "authorization required", which ends the session.
            	int nPos = result.indexOf("401");
            	nNum = chByte.length - nNum;
            	if(nPos != -1 && nNum > 0)
            	{
            		if(nNum > 25)
            			nNum = 25;
            		for(i=0; i<nNum; i++)
            		{
            			c = chByte[i+20] & 0xff;
            			if(c >= 32 && c <= 126)
            				sb.append((char)c);
            			else if(c == 10)
            				sb.append('\n');
            			else if(c == 13)
            				sb.append('\r');
            			else sb.append(c);			            	
            		}
            		result = sb.toString().toLowerCase();
            		System.out.println("Protocol.MSGTYPE_WEBDAT:result="+result);
            		nPos = result.indexOf("authorization required");
            		if(nPos != -1)
            		{
            			_bAuthOK = false;
            		}
            	}
	        	break;
	        case Protocol.MSGTYPE_RLSTR:
	        	parseRLSTR(p.GetPacketBody(), p.getPayLoad());
	        	break;
	        default:				
                System.out.println("msgType="+msgType);
            	break;  	
	        }
	        // An authorisation failure leaves the loop, then requireAuth sends the FIN and reports
	        // a wrong user before the socket is closed.
	        if(!_bAuthOK)
	        	break;
	    }
		if(!_bAuthOK)
			requireAuth();
	    closeUdpSocket();
		_bStop = true;
		System.out.println("ThreadP2PSession: run() is over");
	}

	private void requireAuth(){
		stop_fin();
		_videoView.mainHandler.sendEmptyMessageDelayed(CamMonitorView.MainHandler.UPDATE_UI_STATUTXT_WRONGUSER, 0);
	}
}
