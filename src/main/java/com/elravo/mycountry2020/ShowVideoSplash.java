/*
 * Plays the raw logo video full screen and reports its end to native code through
 * SDLMain.VideoEnded. The constructor installs the video_surface layout, picks a localized logo
 * and registers for surface and click callbacks. surfaceCreated calls playVideo, which prepares a
 * MediaPlayer asynchronously. Playback starts in onPrepared or onVideoSizeChanged, whichever first
 * finds both prepared and sizeKnown set. Completion, an error, a tap, a failed start or a
 * five-second watchdog all lead to VideoEnded, which sets ended so later callbacks do nothing. The
 * static mGlobalThis lets OnConfigurationChanged resize the live instance.
 */
package com.elravo.mycountry2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ShowVideoSplash implements
MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnVideoSizeChangedListener,
MediaPlayer.OnInfoListener,
MediaPlayer.OnPreparedListener,
SurfaceHolder.Callback,
View.OnClickListener
{
	private MediaPlayer mediaPlayer;
	/**
	 * Set first thing in VideoEnded and checked by the callbacks and the watchdog, so later end
	 * triggers skip the teardown.
	 */
	private boolean ended = false;    
	private final ShowVideoSplash mThis;
	private final SDLActivity mActivity;
		
	private SurfaceView mView = null;
	private FrameLayout mFrameLayout = null;
		
	/**
	 * Both prepared and sizeKnown must be true before playback starts. started keeps the second of
	 * the two callbacks from starting it again. resized records that onPrepared has sized the view
	 * once, which Resize requires.
	 */
	public boolean prepared = false;
	public boolean sizeKnown = false;
	public boolean started = false;
	public boolean resized = false;
	
	protected int count = 0;
	
	public static ShowVideoSplash mGlobalThis = null;    
	/**
	 * Does nothing when no video splash is live, since VideoEnded clears mGlobalThis.
	 */
	public static void OnConfigurationChanged()
	{
		if (mGlobalThis != null)
		{			
			mGlobalThis.Resize();
		}
	}
	
	/**
	 * Resizes only after onPrepared has sized the view once and before VideoEnded clears mView.
	 */
	public void Resize()
	{
		if (ended) return;
		
		if (resized)
		{
			if (mView != null)
			{
				SetRightSize();
			}			
		}
	}
	
	/**
	 * Needs mediaPlayer, mView and mFrameLayout set. In portrait the video fits inside the screen
	 * and is centered: a 1280x720 video on a 720x1280 screen gets 720x405 with a top margin of
	 * (1280-405)/2 = 437. In landscape the video covers the screen: a 4:3 video on 1280x720 gets
	 * 1280x960 with no margin. A 16:9 video on a 1024x768 screen gets 1365x768 with a left margin
	 * of -170.
	 */
	public void SetRightSize()
	{				
		int width = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
		int height = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();
	    
	    int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        float videoProportion = (float) videoWidth / (float) videoHeight;
        float screenProportion = (float) width / (float) height;
        
        android.view.ViewGroup.LayoutParams lp = mView.getLayoutParams();
        
        boolean portrait= width < height;
        
        if (portrait)
        {
        	if (videoProportion > screenProportion) 
        	{
    	        lp.width = width;
    	        int ofs = (int)(width / videoProportion);
    	        lp.height = ofs;
		        FrameLayout.LayoutParams ful = (FrameLayout.LayoutParams) mFrameLayout.getLayoutParams();
		        ful.setMargins(0, (height - ofs) / 2, 0, 0);
		        mFrameLayout.setLayoutParams(ful);
    	    } 
        	else 
        	{
		        int ofs = (int)(height * videoProportion);
	            lp.width = ofs;
	            lp.height = height;
		        FrameLayout.LayoutParams ful = (FrameLayout.LayoutParams) mFrameLayout.getLayoutParams();
		        ful.setMargins((width - ofs) / 2, 0, 0, 0);
		        mFrameLayout.setLayoutParams(ful);
	        }
        }
        else
        {
        	if (videoProportion < screenProportion) 
        	{
    	        lp.width = width;
    	        int ofs = (int)(width / videoProportion);
    	        lp.height = ofs;
		        FrameLayout.LayoutParams ful = (FrameLayout.LayoutParams) mFrameLayout.getLayoutParams();
		        ful.setMargins((width - lp.width) / 2, 0, 0, 0);
		        mFrameLayout.setLayoutParams(ful);
    	    } 
        	else 
        	{
        		int ofs = (int)(height * videoProportion);
	            lp.width = ofs;
		        lp.height = height;
		        FrameLayout.LayoutParams ful = (FrameLayout.LayoutParams) mFrameLayout.getLayoutParams();

		        ful.setMargins((width - lp.width) / 2, 0, 0, 0);
		        mFrameLayout.setLayoutParams(ful);
	        }
        }        
        	
        mView.setLayoutParams(lp);
	}
            
	public ShowVideoSplash(SDLActivity activity) 
	{
    	mActivity = activity;
    	
    	mThis = this;  
    	
    	ReferralHelper.ReportScreen("VideoStart"); 

    	SDLMain.jni_UpdateRotation();
    	try
    	{
    		IntLog.d("MP", "Starting");
        
	        // Set layout for this activity
			mActivity.setContentView(R.layout.video_surface);
			mGlobalThis = this;
			
			ImageView iv = (ImageView) mActivity.findViewById(R.id.videoLogo);
			
			int language = SDLMain.GetLanguage();
			
			// Language codes other than 1, 10 and 9 keep the logo that the layout declares.
			if (language == 1) iv.setImageResource(R.drawable.mc2020_ru);
			if (language == 10) iv.setImageResource(R.drawable.mc2020_jp);
			if (language == 9) iv.setImageResource(R.drawable.mc2020_kr);
			
			// Create a handle to surface view
			SurfaceView videoSurface = (SurfaceView) mActivity.findViewById(R.id.SurfaceView);			
			mFrameLayout = (FrameLayout) mActivity.findViewById(R.id.LinearLayout01);
	        
			int color = mActivity.getResources().getColor (android.R.color.black);
			videoSurface.getRootView().setBackgroundColor(color);
			
			mView = videoSurface;
			
			// Add a new callBack to detect current surface
			videoSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Playback can begin only after this callback reports surfaceCreated, because the
			// player needs the holder as its display.
			videoSurface.getHolder().addCallback(mThis);
			
			videoSurface.setOnClickListener(mThis);
			
			IntLog.d("MP", "Click set");
			
			// After five seconds, ends the splash if onInfo never reported a non-zero video width
			// and the splash has not already ended.
			Thread endTimer = new Thread(new Runnable() 
	        {
				@Override
				public void run() 
				{				
					try
					{
						Thread.sleep(5*1000);
					}
					catch (Exception ex){}
					
					IntLog.d("MP", "Video end timeout");
					if (!videoStarted && !ended)
					{
						IntLog.d("MP", "Not started, aborting");
						VideoEnded(true);						
					}
				}
			});		
			
			
			endTimer.start();
    	}
	    catch (Exception ex)
	    {
	    	// If the first VideoEnded call also throws, it is tried once more, so native code can
	    	// still get its end notice.
	    	try
	    	{
	    		IntLog.d("MP", "Can't play video" + ex.toString());
	    		IntLog.d("MP", "Video1");
	    		VideoEnded(true);	    		
	    	}
	    	catch (Exception tex)
	    	{
	    		IntLog.d("MP", "Can't play video" + tex.toString());
	    		IntLog.d("MP", "Video2");
	    		VideoEnded(true);	    		
	    	}
	    }		    	
    }
    
    /**
     * Static, so all instances share it. Once true, it stays true for the rest of the process.
     */
    private static boolean videoStarted = false;
    
    protected boolean mCalledEnd;
    
    public void VideoEnded(boolean needEndAct)
    {
    	ended = true;
    	
    	IntLog.d("MP", "VideoEnded()");
    	
    	// Used when there is no player or getDuration throws, so those cases still take the
    	// teardown path.
    	int d = 10;
    	
    	if (mediaPlayer != null)
    	{
    		try
    		{
    			d = mediaPlayer.getDuration();
    		}
    		catch (Exception ex){}
    	}
    	
    	// needEndAct forces teardown. A natural completion passes false and tears down only when
    	// the duration read is positive.
    	if ((d > 0) || needEndAct)
    	{
    		mView = null;
    		    		
    		try
    		{
    			IntLog.d("MP", "Released player");
    			
    			if (mediaPlayer != null) mediaPlayer.release();
    			
	        	mediaPlayer = null;     	    	    	
    		}
    		catch (Exception ex)
    		{
    			
    		}
    		
    		try
    		{
    			View v = mActivity.findViewById(R.id.SurfaceView);
    			if (v != null) v.setVisibility(View.GONE);
    		}
    		catch (Exception ex)
    		{
    			
    		}
    	    
    	    SDLMain.VideoEnded();
	    	
	    	mGlobalThis = null;    	
		    
	    	mActivity.runOnUiThread(new Runnable() 
	    	{			
				@Override
				public void run() 
				{
					try
					{
						mCalledEnd = true;
					}
					catch (Exception ex)
					{
						IntLog.d("MP", "Some exception: " + ex.toString());
					}
					
				}
			});
	    	
    	}
    	
    	if (mCalledEnd)
    	{
    	    	
    	}
    	    	
    }

	@Override
	public void onClick(View v) 
	{
		if (!ended)
		{
			VideoEnded(true);
		}
	}
	
	//Called when video ends
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (!ended)
		{
			VideoEnded(false);
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		if (!ended)
		{		
			IntLog.d("MP", "Error occured: what: " + what + "   extra: " + extra);
			VideoEnded(true);
		}
		
		// Returning false lets MediaPlayer go on to call onCompletion, which finds ended already
		// set and does nothing.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) 
	{
		IntLog.d("MP", "onInfo: " + what + " " + extra);
		IntLog.d("MP", "And video size is: " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
		
		// The five-second watchdog waits for this flag.
		if (mp.getVideoWidth() != 0) videoStarted = true;
		
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		if (!ended)
		{
			IntLog.d("MP", "onPrepared called");
			
			IntLog.d("MP", "And video size is: " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
			
			// Sizes the view before starting, so the first frame already has the final layout.
			SetRightSize();
			resized = true;
			
			prepared = true;
					
			if (prepared && sizeKnown && !started)
			{
				IntLog.d("MP", "Video Started To Play" + mp.getDuration());							
				try
		   		{
					mp.start();
					started = true;
		   		}
		   		catch (Exception ex)
		   		{
		   			VideoEnded(true);
		   		}				     	
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mplayer, int width, int height) 
	{
		IntLog.d("MP", "Video Size Changed: " + width + "x" + height);
					
		if (!ended)
		{
			// A zero dimension means the size is not known yet, so it does not count toward
			// starting.
			if ((width != 0) && (height != 0))
			{				
				sizeKnown = true;
		    
				if (prepared && sizeKnown && !started)
				{
					IntLog.d("MP", "Video Started To Play: " + mplayer.getDuration());
					try
			   		{
						mplayer.start();
						started = true;				
			   		}
			   		catch (Exception ex)
			   		{
			   			VideoEnded(true);
			   		}
				}
			}
		}
	}
    
	public void playVideo() 
	{		
		// Prevents a second player if the surface is created again after playback has started or
		// the splash has ended.
		if (!started && !ended)
		{
			try
			{
				AssetFileDescriptor fd = mActivity.getResources().openRawResourceFd(R.raw.logo);
	        	 	        	 	    
				mediaPlayer = new MediaPlayer();
	        	    	    	       
				mediaPlayer.setOnCompletionListener(mThis);
				mediaPlayer.setOnErrorListener(mThis);
				mediaPlayer.setOnVideoSizeChangedListener(mThis);
				mediaPlayer.setOnInfoListener(mThis);
				mediaPlayer.setOnPreparedListener(mThis);
	        	
	        	// Create a handle to surface view
				SurfaceView videoSurface = (SurfaceView) mActivity.findViewById(R.id.SurfaceView);
	        	
	        	// The descriptor's offset and length select the logo inside the packaged resource
	        	// file. fd is closed once setDataSource has taken it.
	        	mediaPlayer.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength()); 
	        	fd.close();
	        	    
				mediaPlayer.setDisplay(videoSurface.getHolder()); 	        	
				// Preparation completes in onPrepared. Start also waits for a non-zero size from
				// onVideoSizeChanged.
				mediaPlayer.prepareAsync();
				
				IntLog.d("MP", "preparing async");
			}
			catch (Exception ex ) 
			{
				IntLog.d("MP", "Failed play video: " + ex.toString());
				IntLog.d("MP", "Video3");
				VideoEnded(true);
			} 
		}			
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		IntLog.d("MP", "surface changed, w: " + width + " h: " + height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		if (!ended)
		{
			IntLog.d("MP", "surface created");
			IntLog.d("MP", "surface created, w: " + holder.getSurfaceFrame().width() + " h: " + holder.getSurfaceFrame().height());
			playVideo();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) 
	{
		IntLog.d("MP", "surface destroyed");
	}
}
