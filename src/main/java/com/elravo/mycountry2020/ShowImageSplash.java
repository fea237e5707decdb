/*
 * Shows a static splash for four seconds, then hands over to the video splash. A stretched pix.png
 * becomes the activity's content, and the centered Android_960X640.png is added over it at full
 * size. A background thread sleeps four seconds, then posts creation of ShowVideoSplash to the UI
 * thread, and that splash replaces this content.
 */
package com.elravo.mycountry2020;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ShowImageSplash 
{
    private final SDLActivity mActivity;
    private ImageView mImgView;

    
    public ShowImageSplash(SDLActivity activity) 
    {
    	mActivity = activity;               
        
    	mImgView = new ImageView(mActivity);
    	
    	Bitmap bmp = GetBitmapFromAssets("Android_960X640.png");
        
        mImgView.setScaleType(ImageView.ScaleType.CENTER);
        mImgView.setImageBitmap(bmp);    
        
        Bitmap bmpBack = GetBitmapFromAssets("pix.png");
        
        ImageView imgBack = new ImageView(mActivity);
        imgBack.setImageBitmap(bmpBack);
        imgBack.setScaleType(ImageView.ScaleType.FIT_XY);
        
        mImgView.setScaleType(ImageView.ScaleType.CENTER);
        
        mActivity.setContentView(imgBack);
        
        imgBack.setScaleType(ImageView.ScaleType.FIT_XY);
                
        mActivity.addContentView(mImgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        mImgView.setScaleType(ImageView.ScaleType.CENTER);
        
        Thread endTimer = new Thread(new Runnable() 
        {
			@Override
			public void run() 
			{				
				try
				{
					// An interrupted sleep is ignored and the handover still happens, only sooner.
					Thread.sleep(4*1000);
				}
				catch (Exception ex){}
				
				EndImageSplash();				
			}
		});		
		endTimer.start();        
    }
    
    public void EndImageSplash()
    {
    	// Posted to the UI thread because ShowVideoSplash calls setContentView and touches views,
    	// which the timer thread must not do.
    	mActivity.runOnUiThread(new Runnable() 
    	{			
			@Override
			public void run() 
			{
				new ShowVideoSplash(mActivity);
			}
		});
    }
    
    /**
     * Returns null if the asset cannot be opened or decoded, so a missing image leaves its view
     * empty instead of throwing.
     */
    public Bitmap GetBitmapFromAssets(String file)
    {
    	Bitmap bmp = null;
    	
    	try
    	{    		
    		bmp = BitmapFactory.decodeStream(mActivity.getAssets().open(file));
    	}
    	catch (Exception ex)
    	{
    		bmp = null;
    	}    
    	
    	return bmp;
    }
}
