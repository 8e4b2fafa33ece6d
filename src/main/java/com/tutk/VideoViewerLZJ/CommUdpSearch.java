/*
 * Finds devices on the local network by broadcasting a fixed query datagram to UDP port 10139 and
 * collecting 520-byte replies on a background thread. startQueryDev opens the socket, starts the
 * receiver thread (run) and clears earlier results, then sends the query; run stores each
 * full-size reply once per MAC address, sharing the two result lists with other callers under the
 * object's monitor. isExistThisDev finds a stored reply by the device ID parsed from its string
 * area and unpacks it into m_config, which the getters then read. stopQueryDev ends the thread and
 * closes the socket.
 */
package com.tutk.VideoViewerLZJ;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class CommUdpSearch implements Runnable {
	private final int m_broadPort = 10139;
	/**
	 * Receive timeout in ms, so run wakes at least this often to re-check m_bStop even when no
	 * replies arrive.
	 */
	private final int m_nSoTimeout = 500;// ms
	/**
	 * Starts true; run sets it false on entry and true on exit, and stopQueryDev sets it true. It
	 * is volatile so the receiver thread sees a stop request made from another thread.
	 */
	private volatile boolean m_bStop = true;
	/**
	 * Raw replies in arrival order, added right after isMacExist records a new MAC, so index i
	 * here matches index i in m_listMac.
	 */
	ArrayList<byte[]> m_listConfig = new ArrayList<byte[]>(5);
	ArrayList<String> m_listMac = new ArrayList<String>(5);
	/**
	 * Holds the decoded fields of the reply last matched by isExistThisDev; getDevVer, getDevIP,
	 * getDevPort and the string getters all read from it.
	 */
	ConfigMsg m_config = new ConfigMsg();
	DatagramSocket m_dgsUdpSearch = null;
	Thread m_threadRecv = null;

	public CommUdpSearch() {
	}

	/** 启动搜索设备 */
	public int startQueryDev(int localPort) {
		// Returns -1 if the destination cannot be resolved, -2 if the socket cannot be set up, -3
		// if a send fails (the search is then stopped), and 1 once the query has been sent.
		InetAddress broadAddress;
		try {
			// 搜索的目的地址：系统属性ipcam.broadcast，默认为广播地址
			broadAddress = InetAddress.getByName(System.getProperty("ipcam.broadcast", "255.255.255.255"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return -1;
		}

		// The socket and the thread are kept across calls and created only when absent, so a
		// repeated call just clears the results and resends the query.
		if (m_dgsUdpSearch == null) {
			try {
				m_dgsUdpSearch = new DatagramSocket(localPort);
				m_dgsUdpSearch.setReceiveBufferSize(64 * 1024);
				m_dgsUdpSearch.setSoTimeout(m_nSoTimeout);
				m_dgsUdpSearch.setBroadcast(true);
			} catch (SocketException e) {
				e.printStackTrace();
				sockClose();
				return -2;
			}
		}
		if (m_threadRecv == null) {
			m_threadRecv = new Thread(this);
			m_threadRecv.start();
		}

		// Both lists are cleared together under the lock run uses, so their indices stay aligned
		// while a reply may be arriving.
		synchronized (this) {
			if (!m_listConfig.isEmpty()) {
				m_listConfig.clear();
				m_listMac.clear();
				Log.i("camlog", "CommUdpSearch: after clear(): listConfig.size()=" + m_listConfig.size());
			}
		}

		// Fixed query payload of twelve bytes, ending in a zero byte.
		byte[] data = { 0x75, 0x69, 0x63, 0x61, 0x6D, 0x20, 0x71, 0x75, 0x65, 0x72, 0x79, 0x00 };
		DatagramPacket dgSendPack = new DatagramPacket(data, data.length);
		try {
			dgSendPack.setAddress(broadAddress);
			dgSendPack.setPort(m_broadPort);
			dgSendPack.setData(data, 0, data.length);
			// Sent three times, 10 ms apart, because a single UDP datagram can be lost; duplicate
			// replies are filtered by MAC in run.
			m_dgsUdpSearch.send(dgSendPack);
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

			m_dgsUdpSearch.send(dgSendPack);
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			m_dgsUdpSearch.send(dgSendPack);

		} catch (IOException e) {
			Log.i("camlog", "dgsUdpSearch.send(.), exception");
			e.printStackTrace();
			stopQueryDev();
			return -3;
		}
		Log.i("camlog", "dgsUdpSearch.send(.), success");
		return 1;
	}

	@Override
	public void run() {
		Log.i("camlog", "CommUdpSearch::running...");

		// The buffer is exactly one reply long, so a longer datagram is cut to 520 bytes and a
		// shorter one is skipped below.
		byte[] recvBuf = new byte[ConfigMsg.STSIZE];
		DatagramPacket dgRecv = new DatagramPacket(recvBuf, recvBuf.length);
		m_bStop = false;
		while (!m_bStop) {
			try {
				// The length is reset on each pass because receive shrinks the packet's length to
				// the size of the last datagram.
				Arrays.fill(recvBuf, (byte) 0);
				dgRecv.setData(recvBuf, 0, recvBuf.length);

				m_dgsUdpSearch.receive(dgRecv);
				// Re-checked after receive so a datagram that arrives while stopping is not
				// stored.
				if (m_bStop) {
					break;
				}

				Log.i("camlog", "1 dgRecv.getLength()=" + dgRecv.getLength());
				if (dgRecv.getLength() < ConfigMsg.STSIZE) {
					Log.i("camlog", "CommUdpSearch::run(), len<520");
					continue;
				}
			} catch (SocketTimeoutException ste) {
				Log.i("camlog", "CommUdpSearch::run(): SocketTimeoutException,=" + ste.getMessage());
				continue;
			} catch (IOException ioe) {
				Log.i("camlog", "CommUdpSearch::run(): IOException,=" + ioe.getMessage());
				if (m_bStop) {
					break;
				} else {
					continue;
				}
			}

			Log.i("camlog", "2 dgRecv.getLength()=" + dgRecv.getLength());

			// Copied because recvBuf is reused for the next receive.
			byte[] bytDev = new byte[ConfigMsg.STSIZE];
			System.arraycopy(dgRecv.getData(), 0, bytDev, 0, ConfigMsg.STSIZE);
			synchronized (this) {
				if (!isMacExist(bytDev)) {
					m_listConfig.add(bytDev);
				}
			}
			Log.i("camlog", "CommUdpSearch::run(): listConfig.size()=" + m_listConfig.size() + ";listMac.size()="
					+ m_listMac.size());
		}
		m_bStop = true;
		Log.i("camlog", "CommUdpSearch::run() is over");
	}

	/**
	 * The MAC is bytes 8 to 13 of a reply. Formatter prints a negative byte as two hex digits, so
	 * 0xAB gives "AB". A new MAC is added to m_listMac as a side effect, so the caller must add
	 * the reply itself under the same lock to keep both lists aligned.
	 */
	private boolean isMacExist(byte[] devData) {
		boolean bExist = false;
		byte[] mac = new byte[6];
		System.arraycopy(devData, 8, mac, 0, mac.length);
		String strMac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);

		if (m_listMac.contains(strMac)) {
			bExist = true;
		} else {
			m_listMac.add(strMac);
		}
		return bExist;
	}

	/** 是否存在此设备，false：不存在；true：存在 */
	public synchronized boolean isExistThisDev(String argDev) {
		// Scans replies in order and returns true on the first whose device ID equals argDev,
		// after unpacking that reply into m_config.
		byte[] strBuf = new byte[ConfigMsg.STSIZE_STRBUF];
		for (int i = 0; i < m_listMac.size(); i++) {
			byte[] bytDev = m_listConfig.get(i);
			if (bytDev == null) {
				continue;
			}

			// The string area starts at the byte at offset 52 plus 8. For example, a value of 48
			// gives offset 56, and 520 - 56 = 464 bytes are copied, under the 465-byte limit.
			int stroffset = (bytDev[52] & 0xFF) + 8;
			int nCopyLen = ConfigMsg.STSIZE - stroffset;
			if (nCopyLen >= ConfigMsg.STSIZE_STRBUF) {
				nCopyLen = ConfigMsg.STSIZE_STRBUF;
			}
			System.arraycopy(bytDev, stroffset, strBuf, 0, nCopyLen);
			String devId = getDevId(strBuf);
			Log.i("camlog", "isExitThisDev(.), devId=" + devId);
			if (devId != null) {
				if (devId.equals(argDev)) {
					setData(bytDev, bytDev.length);
					return true;
				}
			}
		}
		return false;
	}

	/** 停止设备搜索 */
	public void stopQueryDev() {
		// Polls every 100 ms, up to 15 times, for the receiver to end; because receive times out
		// every 500 ms, the thread normally sees the flag well within that.
		m_bStop = true;
		int nTimes = 0;
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		} while (m_threadRecv != null && m_threadRecv.isAlive() && (++nTimes < 15));
		if (nTimes >= 15) {
			m_threadRecv.interrupt();
		}
		// The socket is closed only after the wait, so a thread still blocked in receive wakes
		// with an IOException and exits on the flag.
		sockClose();
		m_threadRecv = null;
	}

	private void sockClose() {
		if (m_dgsUdpSearch != null) {
			m_dgsUdpSearch.close();
			m_dgsUdpSearch = null;
		}
	}

	/**
	 * Rejects sizes above 520, negative sizes, or sizes larger than the array. Fields are read in
	 * ConfigMsg order: the MAC at 8, the port at 14, the IP at 16, the UDP port at 45 and
	 * stroffset at 52.
	 */
	private void setData(byte[] data, int dataSize) {
		if ((dataSize > ConfigMsg.STSIZE) || (dataSize < 0) || (data.length < dataSize)) {
			return;
		}

		int nPos = 0;
		System.arraycopy(data, nPos, m_config.header, 0, m_config.header.length);
		nPos += m_config.header.length;
		System.arraycopy(data, nPos, m_config.ver, 0, m_config.ver.length);
		nPos += m_config.ver.length;
		m_config.stata = data[nPos++];
		m_config.reserve = 0;
		nPos++;
		System.arraycopy(data, nPos, m_config.mac, 0, m_config.mac.length);
		nPos += m_config.mac.length;
		System.arraycopy(data, nPos, m_config.localhttpport, 0, m_config.localhttpport.length);
		nPos += m_config.localhttpport.length;
		System.arraycopy(data, nPos, m_config.ip, 0, m_config.ip.length);
		nPos += m_config.ip.length;
		System.arraycopy(data, nPos, m_config.gw, 0, m_config.gw.length);
		nPos += m_config.gw.length;
		System.arraycopy(data, nPos, m_config.subnet, 0, m_config.subnet.length);
		nPos += m_config.subnet.length;
		System.arraycopy(data, nPos, m_config.dnsip1, 0, m_config.dnsip1.length);
		nPos += m_config.dnsip1.length;
		System.arraycopy(data, nPos, m_config.dnsip2, 0, m_config.dnsip2.length);
		nPos += m_config.dnsip2.length;
		System.arraycopy(data, nPos, m_config.ddnsserverip, 0, m_config.ddnsserverip.length);
		nPos += m_config.ddnsserverip.length;
		System.arraycopy(data, nPos, m_config.p2pserverip, 0, m_config.p2pserverip.length);
		nPos += m_config.p2pserverip.length;
		m_config.cnfd = data[nPos++];
		System.arraycopy(data, nPos, m_config.udpport, 0, m_config.udpport.length);
		nPos += m_config.udpport.length;
		m_config.fpsctl = data[nPos++];
		m_config.reserve2 = data[nPos++];
		m_config.vendorID = data[nPos++];
		m_config.cnfc = data[nPos++];
		m_config.cmpRatio = data[nPos++];
		m_config.stroffset = data[nPos++];
		m_config.cnfa = data[nPos++];
		m_config.cnfb = data[nPos++];
		// The string area is located from stroffset, not from the running position. For example,
		// stroffset 47 gives 55, and min(465, 520 - 55) fills all of strbuf.
		nPos = (m_config.stroffset & 0x0FF) + 8;
		int nCopyLen = Math.min(m_config.strbuf.length, dataSize - nPos);
		if (nCopyLen > 0) {
			System.arraycopy(data, nPos, m_config.strbuf, 0, nCopyLen);
		}
	}

	/** 返回版本号 */
	public int getDevVer() {
		// Little-endian: ver = {0x02, 0x01} gives 0x0102 = 258.
		int nRet = (m_config.ver[1] & 0x0FF) << 8 | (m_config.ver[0] & 0x0FF);
		return nRet;
	}

	/** 返回IP地址 */
	public InetAddress getDevIP() {
		InetAddress inetIP = null;
		try {
			// A 4-byte array gives an IPv4 address with no name lookup.
			inetIP = InetAddress.getByAddress(m_config.ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return inetIP;
	}

	public int getDevPort() {
		// Big-endian, unlike the version: {0x1F, 0x90} gives 8080.
		int nRet = (m_config.localhttpport[0] & 0x0FF) << 8 | (m_config.localhttpport[1] & 0x0FF);
		return nRet;
	}

	/**
	 * The ordinal is the index of a zero-separated field in the string area, so findField depends
	 * on this declaration order.
	 */
	public enum ConfigFieldType {
		CFT_AUTH, CFT_DDNSNAME, CFT_FACTNAME, CFT_DDNSUPDATE, CFT_FACTUPDATE, CFT_PPOEUSER, CFT_PPOEPWD, CFT_ALARM
	};

	/** 字段之间以'\0'分隔，按序号查找字段起始位置 */
	private static int findField(byte[] bytBuf, ConfigFieldType eType) {
		// Returns the offset just after the n-th zero byte, where n is the ordinal, or 0 for
		// CFT_AUTH. In "a\0bc\0d", CFT_DDNSNAME gives 2 and CFT_FACTNAME gives 5. It returns -1 if
		// the end is reached first, even when that zero is the last byte.
		if (bytBuf == null) {
			return -1;
		}
		int offset = 0;
		int zeroFound = 0;
		int indexSearch = eType.ordinal();

		if (indexSearch != 0) {
			do {
				if (bytBuf[offset] == '\0')
					zeroFound++;
				offset++;

				if (offset >= bytBuf.length) {
					return -1;
				}
			} while (zeroFound < indexSearch);
		}

		return offset;
	}

	/** 获取设备ID、密码，返回 "ID&PWD" */
	public String getDevIdPwd() {
		// Parses field CFT_FACTUPDATE. The text after the first '?' (searched from the field's
		// second byte) up to a zero byte is split on '&' and then '='. For example,
		// "x?id=AB&pwd=9z" gives "AB&9z". With no '?', everything after the field's first byte is
		// used.
		int nPos1 = findField(m_config.strbuf, ConfigFieldType.CFT_FACTUPDATE);
		if (nPos1 >= 0) {
			int nPos2 = nPos1 + 1;
			int nPos0 = nPos1;
			while (nPos2 < m_config.strbuf.length && m_config.strbuf[nPos2] != '\0') {
				if (nPos0 == nPos1 && m_config.strbuf[nPos2] == '?') {
					nPos0 = nPos2;
				}
				nPos2++;
				if (nPos2 >= m_config.strbuf.length) {
					break;
				}
			}
			// Length of the text between the '?' (or the field start) and the terminator, without
			// either.
			int nStrLen = nPos2 - nPos0 - 1;
			if (nStrLen <= 0) {
				return null;
			}
			byte[] bytTmp = new byte[nStrLen];
			System.arraycopy(m_config.strbuf, nPos0 + 1, bytTmp, 0, nStrLen);
			String[] arrStr = new String(bytTmp).split("&");
			if (arrStr.length < 2) {
				return null;
			}
			String[] arrDev = arrStr[0].split("=");

			if (arrDev.length < 2) {
				return null;
			}
			StringBuffer sb = new StringBuffer(arrDev[1]);
			arrDev = arrStr[1].split("=");
			if (arrDev.length < 2) {
				return null;
			}
			sb.append('&');
			sb.append(arrDev[1]);

			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Static form of the same parse on a given buffer, used by isExistThisDev on raw replies. It
	 * returns only the first value, but still needs at least two '&' parts.
	 */
	public static String getDevId(byte[] strBuf) {
		int nPos1 = findField(strBuf, ConfigFieldType.CFT_FACTUPDATE);
		if (nPos1 >= 0) {
			int nPos2 = nPos1 + 1;
			int nPos0 = nPos1;
			while (nPos2 < strBuf.length && strBuf[nPos2] != '\0') {
				if (nPos0 == nPos1 && strBuf[nPos2] == '?') {
					nPos0 = nPos2;
				}
				nPos2++;
				if (nPos2 >= strBuf.length) {
					break;
				}
			}
			int nStrLen = nPos2 - nPos0 - 1;
			if (nStrLen <= 0) {
				return null;
			}
			byte[] bytTmp = new byte[nStrLen];
			System.arraycopy(strBuf, nPos0 + 1, bytTmp, 0, nStrLen);
			String[] arrStr = new String(bytTmp).split("&");
			if (arrStr.length < 2) {
				return null;
			}
			String[] arrDev = arrStr[0].split("=");

			if (arrDev.length < 2) {
				return null;
			}

			return arrDev[1];
		} else {
			return null;
		}
	}

	/** 获取设备认证的帐号:密码，bDeBase64 ? 解base64编码 : 不解码； */
	public String getDevViewAccPwd(boolean bDeBase64) {
		// Takes field CFT_AUTH, from byte 0 to the first zero byte. It returns null if that field
		// is empty, or if base64 decoding throws IllegalArgumentException or yields null.
		int nPos1 = findField(m_config.strbuf, ConfigFieldType.CFT_AUTH);
		if (nPos1 >= 0) {
			int nPos0 = nPos1;
			int nPos2 = nPos1;
			while (m_config.strbuf[nPos2] != '\0') {
				nPos2++;
				if (nPos2 >= m_config.strbuf.length) {
					break;
				}
			}
			int nStrLen = nPos2 - nPos0;
			if (nStrLen <= 0) {
				return null;
			}
			byte[] bytTmp = new byte[nStrLen];
			System.arraycopy(m_config.strbuf, nPos0, bytTmp, 0, nStrLen);
			String strTmp = null;
			if (bDeBase64) {
				byte[] bytRet = null;
				boolean bExcep = false;
				try {
					bytRet = Packet.base64Decode(bytTmp, 0, bytTmp.length);
				} catch (IllegalArgumentException e) {
					bExcep = true;
				}
				if (!bExcep && bytRet != null) {
					strTmp = new String(bytRet);
				}
			} else {
				strTmp = new String(bytTmp);
			}

			return strTmp;
		} else {
			return null;
		}
	}

	/**
	 * Layout of one 520-byte reply: 55 bytes of fixed fields, in the order setData reads them,
	 * then a 465-byte string area whose actual start is given by stroffset + 8.
	 */
	class ConfigMsg {
		public static final int STSIZE = 520;
		public static final int STSIZE_STRBUF = 465;
		byte[] header = new byte[4];
		byte[] ver = new byte[2];
		byte stata;
		byte reserve;
		byte[] mac = new byte[6];
		byte[] localhttpport = new byte[2];

		byte[] ip = new byte[4];
		byte[] gw = new byte[4];
		byte[] subnet = new byte[4];
		byte[] dnsip1 = new byte[4];
		byte[] dnsip2 = new byte[4];
		byte[] ddnsserverip = new byte[4];
		byte[] p2pserverip = new byte[4];

		byte cnfd;
		byte[] udpport = new byte[2];
		byte fpsctl;
		byte reserve2;

		byte vendorID;
		byte cnfc;
		byte cmpRatio;
		byte stroffset;

		byte cnfa;
		byte cnfb;
		byte[] strbuf = new byte[STSIZE_STRBUF];
	}
}
