/*
 * Builds and parses a datagram format with a 12-byte header: byte 0 is the version, byte 1 the
 * message type, bytes 2–3 a big-endian payload length, bytes 4–7 the sequence number and bytes
 * 8–11 the ack number, followed by the body. A packet is filled in one of three ways: by the
 * parsing constructor, by setPacket from a received buffer, or by setPacketHead followed by
 * setPacketBody for sending. GetPacket serializes it back to bytes. Static helpers convert between
 * ints and byte arrays, dump packets to standard output, and encode and decode Base64.
 */
package com.tutk.VideoViewerLZJ;

public class Packet {
	public static final int PKSIZE=900;
	public static final int RECVBUF_MAXSIZE = 1024;
	public static final int HTTPHEAD_SIZE = 230;
	private byte verId;
	private byte msgType;
	private int payload;
	private long ackNo;
	private long seqNo;
	private byte[] dataBody;
	
	
	/**
	 * Parses a received buffer. A null buffer, a dataSize larger than the buffer, or fewer bytes
	 * than a header all leave an empty packet with message type 0 and no body.
	 */
	public Packet(byte[] dataTmp, int dataSize){
		
		verId = (byte)Protocol.PROTO_HEADER_VERID;
		msgType = 0;
		payload = 0;
		seqNo = 0;
		ackNo = 0;
		dataBody = null;
		
		if(dataTmp == null || dataSize > dataTmp.length)
			return;
		reset();
		if(dataSize < Protocol.PROTO_HEAD_SIZE)
			return;
		
		verId = dataTmp[0];
		msgType = dataTmp[1];	
		
		byte [] bytPayload = new byte[2];
		System.arraycopy(dataTmp, 2, bytPayload, 0, 2);
		payload = Packet.byteArrayToInt(bytPayload);
		// The header's length field is capped to the bytes after the header, e.g. a 20-byte buffer
		// whose header claims 50 gets payload 8.
		payload = payload > dataTmp.length - Protocol.PROTO_HEAD_SIZE ? dataTmp.length - Protocol.PROTO_HEAD_SIZE : payload;
		
		byte [] bytSeqNo = new byte[4];
		System.arraycopy(dataTmp, 4, bytSeqNo, 0, bytSeqNo.length);
		// The four bytes form a signed int, so a value with the top bit set becomes a negative
		// seqNo when widened to long.
		seqNo = Packet.byteArrayToInt(bytSeqNo);
		
		byte [] bytAckNo = new byte[4];
		System.arraycopy(dataTmp, 8, bytAckNo, 0, 4);
		ackNo = Packet.byteArrayToInt(bytAckNo);
			
		
		// A length above RECVBUF_MAXSIZE drops the body entirely rather than truncating it.
		payload=payload>RECVBUF_MAXSIZE?0:payload;

		if(payload>0){
			dataBody = new byte[payload];
			System.arraycopy(dataTmp, Protocol.PROTO_HEAD_SIZE, dataBody, 0, payload);
		}
		
	}
	
	public Packet() {
		verId = (byte)Protocol.PROTO_HEADER_VERID;
		msgType = 0;
		payload = 0;
		seqNo = 0;
		ackNo = 0;
		dataBody = null;
	}

	public byte getVerId(){
		return verId;
	}
	
	public byte getMsgType(){
		return msgType;
	}
	
	public int getPayLoad(){
		return payload;
	}
	
	public long getSeqno(){
		return seqNo;
	}
	
	public long getAckno(){
		return ackNo;
	}
	
	// the low 20 bits of the ack number carry the frame size
	public int getFrameSize(){
		return (int)(ackNo&0xFFFFF);
	}
	
	/**
	 * Rounds up to whole packets of PKSIZE bytes: a frame size of 1800 gives 2, and 1801 gives 3.
	 */
	public int getPackNumInFrame(){
		int nFrmSize = (int)(ackNo & 0xFFFFF);
		return  nFrmSize%PKSIZE == 0 ? (nFrmSize/PKSIZE):(nFrmSize/PKSIZE+1);
	}
	
	public byte[] GetPacketBody(){
		return this.dataBody;
	}
	
	/**
	 * Only the low 16 bits of payload fit in bytes 2–3. With payload 0 those bytes stay zero from
	 * array allocation.
	 */
	public byte[] GetPacket(){
		byte[] result = null;
	
		if(this.payload>0){
			result = new byte[Protocol.PROTO_HEAD_SIZE+this.payload];
			result[0] = this.verId;
			result[1] = this.msgType;
			result[2] = (byte)(this.payload>>>8);
			result[3] =	(byte)this.payload;
		
			System.arraycopy(Packet.intToByteArray((int)this.seqNo), 0, result, 4, 4);
			System.arraycopy(Packet.intToByteArray((int)this.ackNo), 0, result, 8, 4);
			
			// Relies on dataBody holding at least payload bytes; the constructor, setPacket and
			// setPacketBody set both together.
			System.arraycopy(this.dataBody, 0, result, Protocol.PROTO_HEAD_SIZE, this.payload);
    	}else if(this.payload==0){
    		result = new byte[Protocol.PROTO_HEAD_SIZE];
			result[0] = this.verId;
			result[1] = this.msgType;
		
			byte [] bytSeqNo = Packet.intToByteArray((int)this.seqNo);
			byte [] bytAckNo = Packet.intToByteArray((int)this.ackNo);
		
			System.arraycopy(bytSeqNo, 0, result, 4, 4);
			System.arraycopy(bytAckNo, 0, result, 8, 4);
    	}
    	
    	return result;
	}
	
	/**
	 * verId is left unchanged, so a parsed packet keeps the received version.
	 */
	public void reset(){
		msgType = 0;
		payload = 0;
		seqNo = 0L;
		ackNo = 0L;
		dataBody = null;
	}
	
	/**
	 * Clears the body, so it must be called before setPacketBody, not after.
	 */
	public void setPacketHead(byte msgType,long seqNo,long ackNo){
		reset();
		this.msgType = msgType;
		this.seqNo = seqNo;
		this.ackNo = ackNo;
	}
	
	/**
	 * Rejected input sets payload to 0 without clearing dataBody. A dataSize of 0 yields an empty
	 * body and a header-only packet from GetPacket.
	 */
	public void setPacketBody(byte[] dataSrc,int dataSize){
		if(dataSrc==null || dataSrc.length==0 || dataSize>dataSrc.length){
			payload = 0;
		}else{
			payload = dataSize;
			dataBody = new byte[payload];
			System.arraycopy(dataSrc, 0, dataBody, 0, this.payload);
		}
	}


	/**
	 * Takes the body length from dataRealLen and never reads bytes 2–3. It accepts 12 to 1024
	 * bytes and otherwise returns false with the packet reset; dataSrc must hold dataRealLen
	 * bytes.
	 */
	public boolean setPacket(byte[] dataSrc,int dataRealLen){
		reset();
		boolean result = false;
		
		if(dataRealLen<Protocol.PROTO_HEAD_SIZE || dataRealLen>RECVBUF_MAXSIZE)
			return result;
		
		verId = dataSrc[0];
		msgType = dataSrc[1];
		
		byte[] bytSeqNo = new byte[4];
		System.arraycopy(dataSrc, 4, bytSeqNo, 0, 4);
		seqNo = Packet.byteArrayToInt(bytSeqNo);
		System.arraycopy(dataSrc, 8, bytSeqNo, 0, 4);
		ackNo = Packet.byteArrayToInt(bytSeqNo);
		
		payload = dataRealLen-Protocol.PROTO_HEAD_SIZE;
		
		if(payload>0){
			dataBody = new byte[payload];
			System.arraycopy(dataSrc, Protocol.PROTO_HEAD_SIZE, dataBody, 0, payload);
		}
		result = true;
		return result;
	}

	/**
	 * Big-endian, for lengths 1, 2 or 4 only; any other length returns 0. Example: {0x01, 0x2C}
	 * gives 300.
	 */
	static final int byteArrayToInt(byte[] byt) {
    	if(byt.length==1) return byt[0] & 0xFF;
        if(byt.length==2) return ((byt[0] & 0xFF) << 8) | (byt[1] & 0xFF);
        if(byt.length==4) return ((byt[0] & 0xFF) << 24)| ((byt[1] & 0xFF) << 16)|((byt[2] & 0xFF) << 8)|(byt[3] & 0xFF);
        return 0;
        
    }
	
	/**
	 * Big-endian inverse of byteArrayToInt for four bytes.
	 */
	static final byte[] intToByteArray(int value) {
		return new byte[]{(byte)(value>>>24),(byte)(value>>>16),(byte)(value>>>8),(byte)value};
    }

    static final byte[] shortToByteArray(short value) {
            return new byte[] {(byte)(value>>>8),(byte)value};
    }
    
    /**
     * Little-endian, lowest byte first: 300 with length 2 gives {0x2C, 0x01}.
     */
    static synchronized byte[] intToByteArray(int value, int arrayLength)
    {
        byte[] bTemp = new byte[arrayLength];
        for(int i = 0; i< arrayLength; i++){
            bTemp[i] = (byte)((value >> (8 * i)) & 0xff);
        }
        return bTemp;
    }
    
	/**
	 * Prints the 12 header bytes as unpadded hex on one line, then the rest as printable
	 * characters from 0x20 to 0x7D or as hex.
	 */
	static void printInfo(byte[] byteInfo, int dataLen) 
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataLen; i++) { 

			int c = byteInfo[i]&0xff; 
			if(i<=11){
				sb.append(Integer.toHexString(c));
				if(i==11){
					sb.append("\n");
				}else{
					sb.append(" ");
				}
			}else{
				boolean isChar = false;
				// Both flags are recreated on every iteration, so a space follows only hex-printed
				// bytes and characters run together.
				boolean isCharPre = isChar;
				if ( c >= 0x20 && c <= 0x7d) { 
					sb.append((char)c);
					isChar = true;
					isCharPre = isChar;
				} else { 
					isCharPre = isChar;
					isChar = false;
					sb.append(Integer.toHexString(c));
				}
				if((!isChar ||(isCharPre && !isChar))){
					sb.append(' ');
				}
			}
		} 
		System.out.println(sb.toString());
	}

	/**
	 * Encodes "user:passwd" using the platform default charset.
	 */
	static final String base64Encode(String user, String passwd)
	{
		 StringBuffer sb = new StringBuffer(user);
		 sb.append(":");
		 sb.append(passwd);
		 String str = sb.toString();
		
		 return base64Encode(str.getBytes());
	}

	 public static byte[] base64Decode(byte[] in, int iOff, int iLen)
	{
	        if (iLen%4 != 0) throw new IllegalArgumentException ("Length of Base64 encoded input string is not a multiple of 4.");
	        while (iLen > 0 && in[iOff+iLen-1] == '=') iLen--;
	        // Trailing '=' are stripped before sizing, e.g. "TWE=" leaves 3 characters and 2
	        // output bytes.
	        int oLen = (iLen*3) / 4;
	        byte[] out = new byte[oLen];
	        int ip = iOff;
	        int iEnd = iOff + iLen;
	        int op = 0;
	        while (ip < iEnd) {
	            int i0 = in[ip++] & 0xff;
	            int i1 = in[ip++] & 0xff;
	            // Missing third or fourth characters count as 'A' (value 0); the op < oLen checks
	            // drop the bytes they would produce.
	            int i2 = ip < iEnd ? in[ip++] & 0xff : 'A';
	            int i3 = ip < iEnd ? in[ip++] & 0xff : 'A';
	            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) 
	            	throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
	            int b0 = map2[i0];
	            int b1 = map2[i1];
	            int b2 = map2[i2];
	            int b3 = map2[i3];
	            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) 
	            	throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
	            int o0 = ( b0 <<2) | (b1>>>4);
	            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
	            int o2 = ((b2 & 3)<<6) | b3;
	            out[op++] = (byte)o0;
	            if (op<oLen){
	            	out[op++] = (byte)o1;
	            }
	            if (op<oLen){
	                out[op++] = (byte)o2;	            	
	            }
	        }
	        return out;
	}
	    
	/**
	 * This static block must precede map2's, since static initializers run in source order and
	 * map2 is built from map1.
	 */
	static char[] map1 = new char[64];
	static {
	    	int i=0;
	    	for (char c='A'; c<='Z'; c++) 
	    		map1[i++] = c;
	    	
	    	for (char c='a'; c<='z'; c++) 
	    		map1[i++] = c;
	    	
	    	for (char c='0'; c<='9'; c++) 
	    		map1[i++] = c;
	    	
	    	map1[i++] = '+'; 
	    	map1[i++] = '/';
	}
	
	/**
	 * Reverse lookup from ASCII code to 6-bit value, with -1 for characters outside the alphabet.
	 */
	static byte[] map2 = new byte[128];
	static {
		for (int i=0; i<map2.length; i++) 
				map2[i] = -1;
		
		for (int i=0; i<64; i++) 
			map2[map1[i]] = (byte)i;
	}
	
	static final String base64Encode(byte[] in)
	{
		int iLen = in.length;
		int ip = 0;
		int iEnd = iLen;
		// Example: one input byte gives oDataLen 2 and oLen 4, so the output ends in "=="; two
		// bytes give 3 and 4, so one '='.
		int oDataLen = (iLen*4+2)/3;	   // output length without padding
		int oLen = ((iLen+2)/3)*4;	   // output length including padding
		char[] out = new char[oLen];
		int op = 0;
		while (ip < iEnd) {
	            int i0 = in[ip++] & 0xff;
	            int i1 = ip < iEnd ? in[ip++] & 0xff : 0;
	            int i2 = ip < iEnd ? in[ip++] & 0xff : 0;
	            int o0 = i0 >>> 2;
	            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
	            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
	            int o3 = i2 & 0x3F;
	            out[op++] = map1[o0];
	            out[op++] = map1[o1];
	            out[op] = op < oDataLen ? map1[o2] : '='; op++;
	            out[op] = op < oDataLen ? map1[o3] : '='; op++;
		}
		return new String(out);
	}
}
