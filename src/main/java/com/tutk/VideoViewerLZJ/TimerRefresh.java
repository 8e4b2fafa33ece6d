/*
 * Repeats a callback at a fixed interval on the Handler made with the object, which is bound to
 * the creating thread's Looper. startTimer posts the task at once; run calls onTimerUpdate and
 * reposts itself while bStarted holds, and stopTimer removes pending posts.
 */
package com.tutk.VideoViewerLZJ;

import android.os.Handler;
import android.util.Log;

import java.util.Calendar;

public class TimerRefresh implements Runnable
{ 
    public static final int TIMESPAN1 = 1000;
	public static final int TIMESPAN2 = 2000;
	public TimerRefresh(IUpdate interfaceArg)
	{ 
		updateMethod = interfaceArg;
	} 

    public void run()
    { 
		updateMethod.onTimerUpdate();//调用更新函数
		// The flag is checked after the callback, so a callback that calls stopTimer prevents the
		// repost.
		if(bStarted)
			handler.postDelayed(this, mTimeSpan);//延迟执行自己
    } 

	//无需记录句柄，只要设置一个时间间隔，然后调用本函数就可以了
    public void startTimer(int timeSpan_ms)
    { 
		// Calls while running are ignored, so changing the interval needs stopTimer first; a
		// negative span falls back to 1000 ms.
		if(!bStarted)
		{
			bStarted = true;
			if(timeSpan_ms < 0)
				mTimeSpan = TIMESPAN1;
			else
				mTimeSpan = timeSpan_ms;
			handler.post(this);//将本任务放到队列中 
		}
    } 

    public void stopTimer()
    { 
        handler.removeCallbacks(this);//将本任务从队列中删除
		bStarted = false;
    } 
	
	class HandlerRefresh extends Handler
    {}; //继承 Handler类

	interface IUpdate{
	    public void onTimerUpdate(); //定时更新回调
	}

	HandlerRefresh handler = new HandlerRefresh();
	IUpdate updateMethod;
	int mTimeSpan = TIMESPAN1;
	boolean bStarted = false;
	
	public void printDateInfo()
    {
	    Calendar c = Calendar.getInstance();

	    int mYear = c.get(Calendar.YEAR);
	    // Calendar.MONTH is zero-based, hence the +1 in the log line.
	    int mMonth = c.get(Calendar.MONTH);
	    int mDay = c.get(Calendar.DAY_OF_MONTH);
	    int mHour = c.get(Calendar.HOUR_OF_DAY);
	    int mMinute = c.get(Calendar.MINUTE);
	    int mSec = c.get(Calendar.SECOND);
	    int mMillsec = c.get(Calendar.MILLISECOND);
	    Log.i("ju", mYear + "-" + (mMonth + 1) + "-" + mDay + " " + mHour + ":" + mMinute + ":" + mSec + "."+ mMillsec);
    }
};
