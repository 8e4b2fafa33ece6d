package com.tutk.VideoViewerLZJ;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class Sender {
	private DatagramSocket dgsClient=null;

	public Sender(DatagramSocket dgs)
	{
		dgsClient = dgs;
	}
	
	/**
	 * A P2P session sends FIN carrying an HTTP stop request, a relay session a relay end with no
	 * body; any other type sends a bare header with message type 0.
	 */
	public void sendFin(InetAddress addr, int port, int type){
		Packet packFin = new Packet();		
		if(type == CommUdp.SESSION_P2P) {
			String body = "GET /stop.htm HTTP/1.1\r\n\r\n";
			packFin.setPacketHead(Protocol.MSGTYPE_FIN, 0, 0);
			// length() equals the byte count here only because the body is ASCII.
			packFin.setPacketBody(body.getBytes(), body.length());
		}else if( type == CommUdp.SESSION_RELAY) {
			packFin.setPacketHead(Protocol.MSGTYPE_RLEND, 0, 0);
		}
		send(packFin, addr, port);
		try {
			Thread.sleep(5);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// UDP does not guarantee delivery, so the same packet goes out again 5 ms later.
		send(packFin, addr, port);
		
		Packet.printInfo(packFin.GetPacket(), Protocol.PROTO_HEAD_SIZE+packFin.getPayLoad());
	}
	
	public void send(Packet pack, InetAddress addr, int port){
		// A null address or null socket drops the packet silently; send errors are printed, not
		// thrown.
		if(addr == null)
			return;
		int nLen = 1536;
		byte[] sendBuf = new byte[nLen];
		// setData below replaces this 1536-byte buffer, so the datagram length is the packet
		// length.
		DatagramPacket dg = new DatagramPacket(sendBuf, sendBuf.length);
		try {
			byte[] bytes = pack.GetPacket();
			dg.setAddress(addr);
			dg.setPort(port);
			dg.setData(bytes, 0, bytes.length);
			if(dgsClient!=null)
				dgsClient.send(dg);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		} 
	}
}
