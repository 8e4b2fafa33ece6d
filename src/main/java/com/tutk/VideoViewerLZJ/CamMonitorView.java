/*
 * Shows camera video on a SurfaceView. drawPic decodes the bytes in _imgBuff into a bitmap and
 * scales it into rectVideo, either letterboxed or turned a quarter-turn in full-screen mode. It
 * then copies the frame into a display buffer, which saveImage writes to a file. Sessions run
 * through a UDP helper (connCam, disConnCam) or a TCP helper (lanTcpStart, lanTcpStop), and their
 * results set _hasVideo, nConnType and the status code of the hosting IPCamMobile activity.
 * Drawing only happens between surfaceCreated and surfaceDestroyed, and surfaceChanged rebuilds
 * rectVideo under the same lock that drawPic holds while it draws.
 */
package com.tutk.VideoViewerLZJ;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class CamMonitorView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Holds the constructor's context. Every status and UI call casts it to IPCamMobile, so the
     * view only works when that activity hosts it.
     */
    Context mainActivity=null;
    /**
     * Maps message codes to UI work. Codes 2 to 4 each set their own CameraStat code, refresh the
     * status, switch the UI to the stopped-camera state and clear _hasVideo, so later draws paint
     * the grey placeholder.
     */
    class MainHandler extends Handler {
    	final static int UPDATE_UI_RESOTXT = 1;
    	final static int UPDATE_UI_STATUTXT_WRONGUSER = 2;
    	final static int UPDATE_UI_STATUTXT_TCP_DISCONN = 3;
    	final static int UPDATE_UI_STATUTXT_ILLEGAL_DEV = 4;
    	
    	public void handleMessage(Message msg) {
		    switch (msg.what) { // process incoming messages here
	        case UPDATE_UI_RESOTXT:
	        	updateResoText();
	            break;       
	        case UPDATE_UI_STATUTXT_WRONGUSER:
	        	((IPCamMobile)mainActivity).curCameraStat.nStatCode = CameraStat.STA_CODE_WRONGUSER;
	        	((IPCamMobile)mainActivity).updateStatus();
	        	((IPCamMobile)mainActivity).uiSwitch(IPCamMobile.UISWITCH_TYPE.UI_CAM_STOP);
				_hasVideo=false;		
				break;
	        case UPDATE_UI_STATUTXT_TCP_DISCONN:
	        	((IPCamMobile)mainActivity).curCameraStat.nStatCode = CameraStat.STA_CODE_DISCONN;
	        	((IPCamMobile)mainActivity).updateStatus();
	        	((IPCamMobile)mainActivity).uiSwitch(IPCamMobile.UISWITCH_TYPE.UI_CAM_STOP);
				_hasVideo=false;		
				break;
	        case UPDATE_UI_STATUTXT_ILLEGAL_DEV:
	        	((IPCamMobile)mainActivity).curCameraStat.nStatCode = CameraStat.STA_CODE_ILLEGAL_DEV;
	        	((IPCamMobile)mainActivity).updateStatus();
	        	((IPCamMobile)mainActivity).uiSwitch(IPCamMobile.UISWITCH_TYPE.UI_CAM_STOP);
				_hasVideo=false;		
				break;
	        default:
	            break;
			}
		    super.handleMessage(msg); 
		}    	
    }
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the view, and its messages are handled on that thread.
     */
    Handler mainHandler = new MainHandler();
	
	SurfaceHolder surHolder=null;
	Canvas videoCanvas = null;
    private final Paint paint = new Paint();
    /**
     * True only between surfaceCreated and surfaceDestroyed. While it is false, drawPic returns at
     * once, and the frame is neither drawn nor copied to the display buffer.
     */
    boolean bSurCreated = false;   
    /**
     * While true, surfaceChanged gives rectVideo a 4:3 shape instead of filling the whole surface.
     */
    boolean bAspectRatio = true;
    /**
     * Starting at 1 means the first real surface size almost always counts as a change, so
     * rectVideo gets computed.
     */
    int vWidth = 1, vHeight=1;
    /**
     * Width in pixels of the last decoded frame. The values 640, 320 and 160 select the resolution
     * label and the relay pause; any other width uses the defaults.
     */
    int imgWidthReal = 0;
    String resoText="";
    
    /**
     * Set by a successful start. While it is set, drawPic decodes frames; otherwise it paints a
     * grey rectangle.
     */
    boolean _hasVideo = false;
    /**
     * 0 when disconnected. connCam stores its positive return value here and lanTcpStart stores
     * SESSION_LAN; updateResoText adds a packet percentage only when this is above 1.
     */
    int nConnType = 0;
    /**
     * Destination rectangle for every drawn frame. It is read and written only while holding this
     * view's monitor.
     */
    Rect rectVideo = new Rect(0, 0, 1, 1);
    /**
     * Flipped by each tap while video plays; it selects the rotated drawing path and the portrait
     * rectangle.
     */
    boolean bFullScreen = false;


    CommUdp _commUdp = null;
    CommTcp _commTcp = null;

    /**
     * Capacity in bytes of both frame buffers below.
     */
    final static int MAX_FRAMEBUF=104448;
    final static int MAX_FRAMEBUF_READONCE=8*1024;
    /**
     * Incoming compressed frame; drawPic decodes its first _imgLen bytes.
     */
    byte[] _imgBuff = new byte[MAX_FRAMEBUF];  
    int _imgLen = 0;

    /**
     * Copy of the last frame that drawPic got through. saveImage writes from this copy, not from
     * _imgBuff.
     */
    byte[] _imgBuffDisp = new byte[MAX_FRAMEBUF];  
    int _imgLenDisp = 0;

    /**
     * Packet counts for the current frame. updateResoText shows _nCurPackNum*100/_nPackNumInFrame
     * with integer division, so 2 of 3 packets shows 66%.
     */
    int _nPackNumInFrame = 0;
    int _nCurPackNum = 0;
    
    /**
     * Registers this view as its own holder callback so the surface lifecycle methods get called.
     * It creates the UDP helper once; lanTcpStart creates a new TCP helper on every call.
     */
    public CamMonitorView(Context context, AttributeSet attrs) {
    	super(context, attrs);          // Must call super class constructor!
        mainActivity = context;
        Log.i("ju", "CamMonitorView::CamMonitorView(.); context="+context);
        
        surHolder = getHolder();
        surHolder.addCallback(this);
        _commUdp = new CommUdp(this);
    }

    /**
     * Recomputes rectVideo only when the size has changed. Take a 480x800 surface that is not in
     * full screen: bottom becomes 360 and the offset is (800-360)/2=220, giving the rectangle
     * 0,220 to 480,580. In full screen the 480 width gives bottom 640 from the top, which fits a
     * rotated 4:3 frame.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("ju", "CamMonitorView::surfaceChanged(.):New, width="+width+",height="+height);
        
        if(vWidth != width || vHeight != height){
        	vWidth = width;
        	vHeight = height;
        	// Uses the same lock as drawPic, so a draw never sees a rectangle that is only half
        	// updated.
        	synchronized(this){
        		rectVideo.set(0, 0, width, height);
    			if (bAspectRatio) {
    				if(bFullScreen)
    					rectVideo.bottom = width*4/3;
    				else{
    					rectVideo.bottom = width*3/4;
    					rectVideo.offset(0, (height - rectVideo.bottom)/2);
    				}    				          
                }
        	}
        }

        // Redraws at once with the new rectangle instead of waiting for the next frame.
        drawPic();
        updateResoText();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("ju", "CamMonitorView::surfaceCreated(.)");
        bSurCreated = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("ju", "CamMonitorView::surfaceDestroyed(.)");
        bSurCreated = false;
    }
    
    /**
     * Stops and drops any earlier TCP helper first, so only one TCP session exists at a time. A
     * positive result from startCam marks video as active with type SESSION_LAN and status
     * CALCUFPS. Any other result leaves the state alone and is passed back to the caller.
     */
    public int lanTcpStart( InetAddress argInetAddr, 
                            int    argPort, 
                            String base64_viewAccPwd){
    	
    	if(_commTcp!=null){
    		_commTcp.stopCam();
    		_commTcp = null;
    	}
    	
    	_commTcp = new CommTcp(this, argInetAddr, argPort, base64_viewAccPwd);
    	int nRet = _commTcp.startCam();
    	
    	if(nRet>0){
    		((IPCamMobile)mainActivity).curCameraStat.nStatCode = CameraStat.STA_CODE_CALCUFPS;
    		_hasVideo=true;
    		nConnType = IPCamMobile.SESSION_LAN;
    	}
    	
    	return nRet;
    }
    
    /**
     * Clears _hasVideo before stopping, so drawing falls back to the placeholder. It sets DISCONN
     * but, unlike disConnCam, does not call updateStatus.
     */
    public void lanTcpStop(){
    	_hasVideo = false;
    	if(_commTcp!=null) _commTcp.stopCam();
    	((IPCamMobile)mainActivity).curCameraStat.nStatCode = CameraStat.STA_CODE_DISCONN;
    }
    
    /**
     * Stops any running UDP session, then starts a new one; a positive return is taken as the
     * connection type. On failure the code maps to a status: -2 GETSERVFAIL, -14 INITFAIL, -3
     * WRONGDEVID, -7 NOINET, -9 DEVOFFLINE, and any other value, including 0, STARTFAIL. The
     * status is refreshed only on failure.
     */
    public int connCam(){
    	CameraStat camStat = ((IPCamMobile)mainActivity).curCameraStat;
    	// Reset so the resolution label and relay pause use their defaults until the new session's
    	// first frame is decoded.
    	imgWidthReal = 0;
    	if(_commUdp != null) _commUdp.stopCam();
    	int nRet = _commUdp.startCam();
    	
    	if(nRet > 0){
    		nConnType = nRet;
    		_hasVideo=true;
    		camStat.nStatCode = CameraStat.STA_CODE_CALCUFPS;
    	}
    	else{
    		_hasVideo=false;
    		if(nRet==-2){
    			camStat.nStatCode = CameraStat.STA_CODE_GETSERVFAIL;
    		}
    		else if(nRet==-14){
    			camStat.nStatCode = CameraStat.STA_CODE_INITFAIL;
    		}
    		else if(nRet==-3){
    			camStat.nStatCode = CameraStat.STA_CODE_WRONGDEVID;
    		}
    		else if(nRet==-7){
    			camStat.nStatCode = CameraStat.STA_CODE_NOINET;
    		}
    		else if(nRet==-9){
    			camStat.nStatCode = CameraStat.STA_CODE_DEVOFFLINE;
    		}
    		else if(nRet!=-8){
    			// -8 leaves the current status unchanged
    			camStat.nStatCode = CameraStat.STA_CODE_STARTFAIL;
    		}
			((IPCamMobile)mainActivity).updateStatus();			
    	}
    	
    	return nRet;
    }
    
    /**
     * Clears the text, type and video flag before stopping the UDP helper, then publishes DISCONN.
     * disConnCamQuietly does the same teardown without touching the status.
     */
    public void disConnCam(){
    	resoText = "";
    	nConnType = 0;
    	_hasVideo=false;
    	Log.i("ju", "disConnCam(): before _commUdp.stopCam()");
    	if(_commUdp != null)_commUdp.stopCam();
    	((IPCamMobile)mainActivity).curCameraStat.nStatCode = CameraStat.STA_CODE_DISCONN;
    	((IPCamMobile)mainActivity).updateStatus();
    }

    public void disConnCamQuietly(){
    	resoText = "";
    	nConnType = 0;
    	_hasVideo=false;
    	
    	Log.i("ju", "disConnCamQuietly(): before _commUdp.stopCam()");
    	if(_commUdp != null)_commUdp.stopCam();
    }
    
    /**
     * Decodes before taking the lock. If the bytes don't decode, it returns without touching the
     * surface or the display buffer. A NullPointerException, such as when lockCanvas returns null,
     * ends the draw silently without posting and without updating the display buffer.
     */
    protected void drawPic() {
	    try{    	    		    
	    	if(!bSurCreated) return;
	    	Bitmap bitmap = null;
	        
	    	if(this._hasVideo){
	    		bitmap = BitmapFactory.decodeByteArray(_imgBuff, 0, _imgLen);
	    		if(bitmap==null) return;
	    	}    	

	        synchronized (this) {	  
	        	videoCanvas = this.surHolder.lockCanvas(null);
	        	
	        	if(_hasVideo){
	        		imgWidthReal = bitmap.getWidth();
	        		// Rotates a copy by 90 degrees so a landscape frame fills the portrait
	        		// rectangle; a 640x480 frame becomes 480x640.
	        		if(bFullScreen){	        			
	        			Matrix matrix = new Matrix();   
	        			matrix.postRotate(90); /*翻转90度*/  
	        			bitmap = Bitmap.createBitmap(bitmap, 0, 0, imgWidthReal, bitmap.getHeight(), matrix, true);  	        			
		        		videoCanvas.drawBitmap(bitmap, null, rectVideo, paint);		        		
	        		}
	        		else{
	        			 paint.setARGB(0xFF, 0x00, 0x00, 0x00);		 
	        			 // Paints black bars above and below rectVideo. With the 480x800 example
	        			 // these cover rows 0 to 220 and 580 to 800.
	        			 videoCanvas.drawRect(new Rect(0,0,rectVideo.right, rectVideo.top), paint);
	        			 videoCanvas.drawRect(new Rect(rectVideo.left, rectVideo.bottom, vWidth, vHeight), paint);
	        			 videoCanvas.drawBitmap(bitmap, null, rectVideo, paint);
	        			 
	        		}
	        	}
	        	else{
	        		paint.setARGB(0xFF, 60, 60, 60);	
		        	videoCanvas.drawRect(rectVideo, paint);
	        	}	

	        	if (videoCanvas != null) {
	        		this.surHolder.unlockCanvasAndPost(videoCanvas);
	        		videoCanvas = null;
	        	}
	        }
	        // Runs after the canvas is posted, so saveImage always gets the frame that was last
	        // drawn.
	        System.arraycopy(_imgBuff, 0, _imgBuffDisp, 0, _imgLen);
	        _imgLenDisp = _imgLen;
	    } catch (NullPointerException npe) {
	    }
    }
    
    /**
     * Runs only while video is on. An unknown width adds no label, and the final assignment still
     * replaces resoText with whatever sb holds. For nConnType above 1 it appends two spaces and
     * the packet percentage, or 0 when the frame's packet count is 0. The result is passed to the
     * activity.
     */
    public void updateResoText(){
    	if(this._hasVideo){
    		StringBuffer sb = new StringBuffer("");
    		if(imgWidthReal==640){
    			sb.append(mainActivity.getText(R.string.tips_reso3));
        	}
        	else if(imgWidthReal==320){
        		sb.append(mainActivity.getText(R.string.tips_reso2));
        	}
        	else if(imgWidthReal==160){
        		sb.append(mainActivity.getText(R.string.tips_reso1));
        	}
        	else{
        		resoText = "";
        	}
    		if(nConnType>1){
    			sb.append("  ");
    			if (_nPackNumInFrame == 0){
    				sb.append("0");
    			}
    			else {
    				try {
    					int result = (_nCurPackNum * 100) / _nPackNumInFrame;					
    					sb.append(result);
    				}
    				catch (java.lang.ArithmeticException ae) {
    					System.out.println(ae.getMessage());
    				}
    			}
    			sb.append('%');
    		}
        	resoText = sb.toString();
        	((IPCamMobile)mainActivity).updateResoText(resoText);
    	}
    }
    
    /**
     * Each ACTION_DOWN while video plays toggles full screen and tells the activity; rectVideo
     * itself is only recomputed in surfaceChanged. The event always goes on to the superclass,
     * whose result is returned.
     */
    public boolean onTouchEvent(MotionEvent event){
    	if(_hasVideo){
    		int nAction = event.getAction();
    		switch (nAction) {
    		case MotionEvent.ACTION_DOWN:
    			bFullScreen = !bFullScreen;
                ((IPCamMobile)mainActivity).switchFullScreen(bFullScreen);
                break;

    		case MotionEvent.ACTION_MOVE:
    			break;

    		case MotionEvent.ACTION_UP:
    			break;
    		}
    	}
    	return super.onTouchEvent(event);
    }
    
    /**
     * Counts the frame for the activity's FPS figure and then draws it. An interrupt ends a relay
     * pause early, and the exception is only printed.
     */
    public void newFrame(int sessType){
    	((IPCamMobile)mainActivity).addFPSCount();
    	drawPic();
    	// A relay session blocks the calling thread after drawing: 2000 ms at 640, 500 ms at 160,
    	// otherwise 1000 ms.
    	if(sessType==CommUdp.SESSION_RELAY){
    		try {    			
    			if(imgWidthReal==640){
    				Thread.sleep(2000);
    			}
    			else if(imgWidthReal==320){
    				Thread.sleep(1000);
    			}
    			else if(imgWidthReal==160){
    				Thread.sleep(500);
    			}
    			else{
    				Thread.sleep(1000);
    			}
					
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
    
    public boolean hasVideo(){
    	return this._hasVideo;
    }
    
    public int getConnType(){
    	return nConnType;
    }

    /**
     * Writes only the two local server fields of cam into the ipcam_setting row with id cam._id.
     * Any exception is logged and swallowed, so the caller cannot tell that the save failed.
     */
    public void saveOneCam(Camera cam){
    	try{
	    	ContentValues contentValue = new ContentValues();			
			contentValue.put("local_p2pserv",    cam.local_p2pserv);
			contentValue.put("local_relayserv",  cam.local_relayserv);    
			DatabaseHelper.update(mainActivity, "ipcam_setting", contentValue, cam._id);
			Log.i("ju", "saveOneCam(.): cam.chan_name="+cam.chan_name);
    	}
    	catch(Exception e){
    		String str = "saveOneCam(): Exception: cause is "+e.getMessage();
    		Log.i("ju", str);
    	}
    }

 
   
    /**
     * Writes the last displayed frame's bytes exactly as received to savePath + '/' + fileName, so
     * "/data/pics" and "p1" give "/data/pics/p1". It returns false if no frame has been displayed
     * yet, if the path or name is null or empty, or if a file, security or I/O error occurs.
     */
    public boolean saveImage(String savePath, String fileName) {        
        boolean bErr = false;
        
        if(_imgLenDisp<=0) return false;

        if(savePath==null || savePath.length()<=0)
        	return false;
        
        if(fileName==null || fileName.length()<=0)
        	return false;
        
        StringBuffer strBuff = new StringBuffer(savePath); 
        strBuff.append('/');      
        strBuff.append(fileName);
        Log.i("ju", "saveImage("+strBuff.toString()+")");
		FileOutputStream fos = null;
        try{       	
        	fos = new FileOutputStream(strBuff.toString());        	
        	fos.write(_imgBuffDisp, 0, _imgLenDisp);
        	fos.flush();
        	
        	
        }catch(FileNotFoundException ex){
            ex.printStackTrace();
            bErr = true;
            Log.i("ju", "saveImage(.): FileNotFoundException="+ex.getMessage());
        }catch(SecurityException ex){
            ex.printStackTrace();
            bErr = true;
            Log.i("ju", "saveImage(.): SecurityException="+ex.getMessage());
        }catch(IOException ex){
        	ex.printStackTrace();
        	bErr = true;
        	Log.i("ju", "saveImage(.): IOException="+ex.getMessage());
        }
        // Runs after any failure too, closing whatever stream was opened. An error while closing
        // is printed but does not change the result.
        if(fos!=null){
        	try{fos.close();}catch(IOException ex){ex.printStackTrace();}
        }
        if(bErr)
            return false;
        else
            return true;

    }

}
