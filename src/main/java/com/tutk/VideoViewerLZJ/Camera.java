/*
 * Plain holder for one camera's settings: identity, viewing credentials, local server strings and
 * reserved values, mostly defaulting to empty or zero.
 */
package com.tutk.VideoViewerLZJ;

public class Camera{
    int _id = 0; 
    String chan_name    = "";
    String dev_id       = "";
    String dev_pwd      = "";
    
    String view_acc     = "";
    String view_pwd     = "";    
    String local_p2pserv = "";
    String local_relayserv = "";
    String reserv0 = "";
    String reserv1 = "";
    int    reserv2 = 0;
    int    reserv3 = 0;
    
    String strBase64;
}
