/*
 * Holds the wire constants that Packet and Sender share: the header version byte, the header size,
 * and the message type codes. The codes fall in groups: 0x01–0x07, relay codes 0x64–0x67,
 * 0x60–0x61, data and control codes 0x20–0x2D, and device codes 0xC0–0xD1. A server host name, its
 * port numbers and a client port complete it.
 */
package com.tutk.VideoViewerLZJ;

public class Protocol {
	/**
	 * Packet casts this to byte when it fills a new header's version.
	 */
	public final static char PROTO_HEADER_VERID=(char)0xA0;
	public final static byte MSGTYPE_REG=0x01;
	public final static byte MSGTYPE_HPREQ=0x02;
	public final static byte MSGTYPE_HPCMD=0x03;
	public final static byte MSGTYPE_HPPKT=0x04;
	public final static byte MSGTYPE_HPFAI=0x05;
	public final static byte MSGTYPE_HPSUC=0x06;
	public final static byte MSGTYPE_REGRS=0x07;
	public final static byte MSGTYPE_DEVTST=(byte)0xC6;
	
	public final static byte MSGTYPE_RLREQ=0x64; 		//Relay request
	public final static byte MSGTYPE_RLACK=0x65; 		//Relay ack
	public final static byte MSGTYPE_RLSTR=0x66; 		//relay data
	public final static byte MSGTYPE_RLEND=0x67; 		//relay end

	/**
	 * Codes above 0x7F need the (byte) cast because Java bytes are signed; the cast on 0x60 has no
	 * effect.
	 */
	public final static byte MSGTYPE_SERVERWHO=(byte)0x60;
	public final static byte MSGTYPE_SERVERANS=0x61;
	
	public final static byte MSGTYPE_WEBDAT=0x2A;
	public final static byte MSGTYPE_AUTREQ=0x25;
	public final static byte MSGTYPE_IMGINF=0x20;
	public final static byte MSGTYPE_IMGSTR=0x21;
	public final static byte MSGTYPE_IMGMID=0x22;
	public final static byte MSGTYPE_IMGEND=0x23;
	public final static byte MSGTYPE_AUDMID=0x26;
	public final static byte MSGTYPE_ACK=0x2C; 
	public final static byte MSGTYPE_FIN=0x2D;
	
	public final static String MAIN_P2PSERV="relay-main.example";
	public final static int MAIN_P2PSERV_QUERYTSTINFO_PORT=30000;
	public final static int MAIN_P2PSERV_QUERYLOCAL_PORT=30002;
	public final static int MAIN_P2PSERV_P2PPORT=30003;
	public final static int MAIN_RELAYSERV_PORT=30004;

	public final static int CLIENT_PORT = 6000;
	/**
	 * Matches the 12-byte layout Packet reads and writes: version, type, two length bytes, then
	 * two 4-byte numbers.
	 */
	public final static byte PROTO_HEAD_SIZE = 12;
	
	public static final byte MSGTYPE_TU_NATTST = (byte)0xC4;
	public static final byte MSGTYPE_TU_NATTST_R = (byte)0xC5;
	public static final byte MSGTYPE_TU_DEVINFO = (byte)0xC0;
	public static final byte MSGTYPE_TU_DEVINFO_R = (byte)0xC1;
	public static final byte MSGTYPE_TU_DEVINFOS = (byte)0xC2;
	public static final byte MSGTYPE_TU_DEVINFOS_R = (byte)0xc3;
	public static final byte MSGTYPE_TU_HELLO1 = (byte)0xd1;
	public static final byte MSGTYPE_TU_DEVADDR = (byte)0xC8;
	public static final byte MSGTYPE_TU_DEVADDRR = (byte)0xC9;
	public static final byte MSGTYPE_TU_DEVINFO2 = (byte)0xCA;
	public static final byte MSGTYPE_TU_DEVINFO_R2 = (byte)0xCB;
}
