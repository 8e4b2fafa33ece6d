/*
 * Asks a server over UDP for the local P2P server and relay server names of the current camera.
 * getLocalServ binds Protocol.CLIENT_PORT and sends a MSGTYPE_SERVERWHO packet carrying the camera
 * ID and password twice. It then reads replies until a MSGTYPE_SERVERANS names the same ID, and
 * stores the two names in _localP2PServ and _relayServ. Once the socket exists, every return path
 * closes it first.
 */
package com.tutk.VideoViewerLZJ;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class GetLocalServ {
	String _localP2PServ = null;
	String _relayServ = null;

	DatagramSocket _dgsLocalServ = null;
	boolean _bCreateConnErr = false;// 若建立连接未出错，为false
	int _recvTimeout1_ms = 3000;
	/**
	 * Result of the last call. -3 means a matching answer lacked a name, 1 means both names were
	 * received.
	 */
	int _nRetOk = -7;

	public GetLocalServ() {
	}

	// 发送包
	private boolean sendSERVWHO(DatagramSocket dgsLocalServ, InetAddress remotAddr, int remotPort, byte[] pack) {
		boolean bOk = false;
		try {
			// 发送
			DatagramPacket dgSend = new DatagramPacket(pack, pack.length, remotAddr, remotPort);
			dgsLocalServ.send(dgSend);
			bOk = true;
		} catch (SocketException se) {
			se.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return bOk;
	}

	public void closeSocket() {
		if (_dgsLocalServ != null) {
			_dgsLocalServ.close();
			_dgsLocalServ = null;
		}
	}

	/* 本地搜索服务器 */
	public int getLocalServ(InetAddress remotAddr, int remotPort) {
		// Returns -2 with no current camera, -14 with no address or socket failure, -4 on a send
		// failure, -5 on a receive error or 3000 ms timeout, and -6 on an empty datagram.
		if (IPCamMobile.curCamera == null) {
			return -2;
		}
		if (remotAddr == null) {
			return -14;
		}
		_bCreateConnErr = false;
		_nRetOk = -7;
		// 6000, 本地端口
		try {
			// Fixed local port, so creation fails with -14 while another socket holds it.
			_dgsLocalServ = new DatagramSocket(Protocol.CLIENT_PORT);
			_dgsLocalServ.setSoTimeout(_recvTimeout1_ms);
		} catch (SocketException se) {
			se.printStackTrace();
			System.out.println("getLocalServ: SocketException");
			_bCreateConnErr = true;
		} catch (IOException ioe) {
			_bCreateConnErr = true;
		}
		if (_bCreateConnErr) {
			closeSocket();
			return -14;
		}

		// ------ 发送2个包
		Packet sendPack = new Packet();
		sendPack.setPacketHead(Protocol.MSGTYPE_SERVERWHO, 0, 0);
		// ID in bytes 0-19 and password in bytes 20-39, each cut to 20 bytes and zero-padded.
		byte[] bodyData = new byte[40];

		String devId = IPCamMobile.curCamera.dev_id;
		System.arraycopy(devId.getBytes(), 0, bodyData, 0, Math.min(devId.getBytes().length, 20));
		String devPasswd = IPCamMobile.curCamera.dev_pwd;
		System.arraycopy(devPasswd.getBytes(), 0, bodyData, 20, Math.min(devPasswd.getBytes().length, 20));
		sendPack.setPacketBody(bodyData, 40);
		if (!sendSERVWHO(_dgsLocalServ, remotAddr, remotPort, sendPack.GetPacket())) {
			closeSocket();
			return -4;
		}
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!sendSERVWHO(_dgsLocalServ, remotAddr, remotPort, sendPack.GetPacket())) {
			closeSocket();
			return -4;
		}

		// ----------------------
		byte[] recvBuf = new byte[Packet.RECVBUF_MAXSIZE];
		DatagramPacket dgRecv = new DatagramPacket(recvBuf, recvBuf.length);
		Packet recvPacket = new Packet();
		// Loops until a matching answer; a timeout throws SocketTimeoutException, an IOException,
		// so it ends with -5.
		while (true) {
			try {
				dgRecv.setData(recvBuf, 0, recvBuf.length);
				_dgsLocalServ.receive(dgRecv);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				closeSocket();
				return -5;
			}
			if (dgRecv.getLength() <= 0) {
				System.out.println("getLocalServ(): dgRecv.getLength() < 0");
				closeSocket();
				return -6;
			}
			recvPacket.setPacket(dgRecv.getData(), dgRecv.getLength());
			// 得到Server
			if (recvPacket.getMsgType() == Protocol.MSGTYPE_SERVERANS) {
				_nRetOk = -3;
				byte[] body = recvPacket.GetPacketBody();
				if (body == null) {
					continue;
				}
				StringBuffer sb = new StringBuffer();
				int i = 0;
				for (i = 0; i < 20 && i < body.length; i++) {
					if (body[i] != 0) {
						sb.append((char) body[i]);
					} else {
						break;
					}
				}
				String strDevId = sb.toString();
				// Answers for another device are skipped and the wait continues.
				if (!strDevId.equals(devId)) {
					continue;
				}
				sb = new StringBuffer();
				// The P2P server name is bytes 20-59 and the relay name bytes 60-99, each read up
				// to a zero byte.
				for (i = 0; i < 40 && i + 20 < body.length; i++) {
					if (body[i + 20] != 0) {
						sb.append((char) body[i + 20]);
					} else {
						break;
					}
				}
				_localP2PServ = sb.toString();
				sb = new StringBuffer();
				for (i = 0; i < 40 && i + 60 < body.length; i++) {
					if (body[i + 60] != 0) {
						sb.append((char) body[i + 60]);
					} else {
						break;
					}
				}
				_relayServ = sb.toString();

				if (_localP2PServ.length() > 0 && _relayServ.length() > 0) {
					_nRetOk = 1;
				}
				break;
			}
		}
		closeSocket();

		return _nRetOk;
	}

}
