/*
 * Runs the game's GL view and sends its input to native code. Three EGL handles, a display, a
 * window surface and a context, are managed by hand alongside GLSurfaceView's own renderer, whose
 * frames all go to SDLMain.mcRender. initEGL must run first: it picks eglConfig and creates all
 * three handles. surfaceDestroyed calls Suspend, which drops only the window surface, and raises
 * waitForSurfaceCreation. Restore waits for surfaceCreated to clear that flag, builds a new
 * surface from the saved eglConfig and rebinds it. Key, touch, hover, accelerometer and focus
 * events are passed to SDLActivity and SDLMain static methods.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view is its own key, touch and surface listener, registered in the constructor. It becomes a
 * sensor listener only when enableSensor registers it.
 */
class SDLSurface extends GLSurfaceView implements SurfaceHolder.Callback,
       View.OnKeyListener, View.OnTouchListener, SensorEventListener {
    
    // Sensors
    private static SensorManager mSensorManager;
    private StubRenderer renderer;

    /**
     * Written only by onWindowFocusChanged. It reads true until the first focus change arrives.
     */
    public static boolean mHasFocusNow = true;

    public SDLSurface(Context context)
    {
        super(context);
        // Field initializers run before the constructor body, so this overrides the false
        // initializer: a Restore before the first surfaceCreated keeps waiting.
        waitForSurfaceCreation = true;
        // -1 marks that initEGL has never run. Restore re-initialises only when this is above 0.
        mGLVersion = -1;
        mIsIniting = false;
        IntLog.v("SDL", "SDLSurface()");
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus is needed for key events to reach onKey.
        requestFocus();
        setOnKeyListener(this);
        setOnTouchListener(this);

        // Hover events are only available on API 14+
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            // Hover events are routed through SDLActivity.mSurface rather than this instance.
            // While that field is null, the event is reported as not handled.
            setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    if( SDLActivity.mSurface != null )
                        return SDLActivity.mSurface.onHover(v, event);
                    return false;
                }
            });
        }

        // The renderer does no EGL setup of its own; each frame it only calls SDLMain.mcRender on
        // GLSurfaceView's render thread.
        renderer = new StubRenderer();
        setRenderer(renderer);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

	/**
	 * Left empty: nothing is drawn through Canvas; all output comes from the renderer or from
	 * flipEGL.
	 */
	@Override
	public void onDraw(Canvas canvas) {
	}
	
	/**
	 * Binds the stored display, surface and context to the calling thread with eglMakeCurrent. It
	 * gives true only when all three are non-null and the bind succeeds. A failed bind, a null
	 * handle or an exception gives false. Restore uses the result to choose which SDLMain calls to
	 * make.
	 */
	public boolean HasContext()
	{
		try
		{
		
		    if (mEGLDisplay != null && mEGLSurface != null && mEGLContext != null)
		    {
	            EGL10 egl = (EGL10) EGLContext.getEGL();
	
				if( !egl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext) )
				{
					IntLog.e("SDL", "Couldn't make context current: eglMakecurrent");
					return false;
				}
				else
				{
					IntLog.v("SDL", "Made context current:" + mEGLDisplay.toString() + " / " + mEGLSurface);
					return true;
				}
		    }
		    else
		    {
		    	IntLog.e("SDL", "Couldn't make context current: is null");
		    	return false;
		    }
	    } 
		catch(Exception e)
		{
			IntLog.e("SDL", "Couldn't make context current, exception: "+e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
    /**
     * Has two paths. With a display and a context kept by Suspend, it builds a fresh window
     * surface for them. Without them, it reruns initEGL with the last recorded version, but only
     * if initEGL ran before and is not running now.
     */
    public void Restore()
    {
    	
    	if (mEGLDisplay != null && mEGLContext != null)
    	{
	    	IntLog.v("SDL","Trying to restore context");
	
	        // Polls every 250 ms on the caller's thread. It returns only after surfaceCreated has
	        // run since the constructor or the last surfaceDestroyed.
	        while (waitForSurfaceCreation)
	        {
	            try 
	            {
	            	Thread.sleep(250);
	            	IntLog.e("SDL","Still waiting for waitForSurfaceCreation");
	            }
	            catch (Exception e) {
	            	
	            }
	        }
	        
	        EGL10 egl = (EGL10) EGLContext.getEGL();

	        // Uses this view as the native window and the eglConfig chosen by an earlier initEGL.
	        EGLSurface surface = egl.eglCreateWindowSurface(mEGLDisplay, eglConfig, this, null);
	
	        if (surface == EGL10.EGL_NO_SURFACE) 
	        {
	            int err = egl.eglGetError();
	            System.out.println("eglCreateWindowSurface: "+ err);
	            IntLog.e("SDL", "Couldn't create surface");
	            // Only EGL_BAD_ALLOC gets one retry, after Suspend unbinds and destroys the old
	            // surface and sets mEGLSurface to null. Any other error, or a failed retry,
	            // returns before the surface is stored.
	            if (err == EGL10.EGL_BAD_ALLOC)
	            {
            		Suspend(); // Need to restart context
            		IntLog.e("SDL", "Try to sleep");
            		IntLog.e("SDL", "eglCreateWindowSurface recreate");
            		surface = egl.eglCreateWindowSurface(mEGLDisplay, eglConfig, this, null);
	            }
	            if (surface == EGL10.EGL_NO_SURFACE) 
	            {
	            	err = egl.eglGetError();
		            System.out.println("eglCreateWindowSurface: retry: "+ err);
		            return;
	            }
	        }

	        mEGLSurface = surface;
	        
	        // Binding the new surface decides the flags. On failure, after the same flag write, it
	        // calls mcRenderSuspend and then mcRenderRestore. On success it writes a second flag
	        // instead.
	        if( !HasContext() )
	        {
	        	SDLMain.mcSetFlags(1432, 3);
	        	SDLMain.mcRenderSuspend();
	        	SDLMain.mcRenderRestore();
	        }
	        else // Reload did not occur 
	        {
	        	SDLMain.mcSetFlags(1432, 3);
	        	SDLMain.mcSetFlags(701, 1);
	        }
    	}
    	else
    	{
    		IntLog.v("SDL","Can't restore - no display and/or context: " + mEGLDisplay + " / " + mEGLContext);
    		
    		// The recorded major version is passed as both arguments, so a stored 2 becomes
    		// initEGL(2, 2).
    		if( mGLVersion > 0 && !mIsIniting )
    		{
	    		initEGL(mGLVersion, mGLVersion);
	    		SDLMain.mcSetFlags(1432, 3);
	        	SDLMain.mcRenderSuspend();
	        	SDLMain.mcRenderRestore();
	    		SDLMain.mcSetFlags(701, 1);
    		}
    	}
    }

    /**
     * Unbinds the current context and destroys the window surface, but keeps mEGLDisplay and
     * mEGLContext so Restore can attach a new surface to them. If unbinding or destroying fails,
     * it returns early: mEGLSurface stays set and the SDLMain flag is not written. With a null
     * display it skips the unbind; with a null surface it skips the destroy, so repeated calls are
     * harmless.
     */
    public void Suspend() 
    {
    	IntLog.v("SDL","Suspending context");
        EGL10 egl = (EGL10) EGLContext.getEGL();

        IntLog.v("SDL","Disabling current context");
        if (mEGLDisplay != null && !egl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) 
        {
            System.out.println("eglMakeCurrent: " + egl.eglGetError());
            IntLog.e("SDL", "Couldn't disable current context");
            return;
        }

        if (mEGLSurface != null) 
        {
        	IntLog.v("SDL","Destroying surface");
            if (!egl.eglDestroySurface(mEGLDisplay, mEGLSurface)) 
            {
                System.out.println("eglDestroySurface: " + egl.eglGetError());
                IntLog.e("SDL", "Couldn't destroy surface");
                return;
            }
        }
        mEGLSurface = null;
        
 
    	// Reached only after the surface is gone or was already null.
    	SDLMain.mcSetFlags(1432, 2);
    	IntLog.v("SDL","Suspended context");
    	
    }    
    
    /**
     * Tears down in order: unbind, destroy the surface, destroy the context, then clear the
     * display. A failed step returns at once, so later handles stay set and a second call can
     * carry on from there. With no context it does nothing.
     */
    public void destroyEGL()
    {
    	IntLog.v("SDL","destroyEGL()");

    	if( mEGLContext == null )
    	{
    		IntLog.v("SDL","destroyEGL() Context already destroyed");
    		return;
    	}
    	
    	try
    	{
	        EGL10 egl = (EGL10) EGLContext.getEGL();
	        
	        if (mEGLSurface != null) 
	        {
	        	IntLog.v("SDL","Disabling current context");
	            if (!egl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) 
	            {
	                System.out.println("eglMakeCurrent: " + egl.eglGetError());
	                IntLog.e("SDL", "Couldn't disable current context");
	                return;
	            }
	
	        	IntLog.v("SDL","Destroying surface");
	            if (!egl.eglDestroySurface(mEGLDisplay, mEGLSurface)) 
	            {
	                System.out.println("eglDestroySurface: " + egl.eglGetError());
	                IntLog.e("SDL", "Couldn't destroy surface");
	                return;
	            }
	        }
	        mEGLSurface = null;
	        
	        IntLog.v("SDL","Destroying context");
	        if (!egl.eglDestroyContext(mEGLDisplay, mEGLContext)) 
	        {
	            System.out.println("eglDestroyContext: " + egl.eglGetError());
	            IntLog.e("SDL", "Couldn't destroy context");
	            return;
	        }
	        mEGLContext = null;
	        
	        mEGLDisplay = null;
    	}
    	catch( Exception e )
    	{
    		IntLog.v("SDL","destroyEGL() failed with:");
    		e.printStackTrace();
    	}

        canContinueFromSurfaceDestroyed = true;
    }

    /**
     * Presents the manually managed surface with eglSwapBuffers. Before initEGL, or after Suspend
     * has nulled the surface, it only logs and returns. EGL_BAD_SURFACE leads to mcRenderSuspend
     * followed by mcRenderRestore; any other swap error is only logged.
     */
    public void flipEGL()
    {
    	if( mEGLContext == null )
    	{
    		IntLog.v("SDL","flipEGL() Context has not been created yet");
    		return;
    	}
    	
    	if( mEGLSurface == null )
    	{
    		IntLog.v("SDL","flipEGL() Surface is suspended");
    		return;
    	}
    	
    	try
    	{
	        EGL10 egl = (EGL10) EGLContext.getEGL();
	
	        if (!egl.eglSwapBuffers(mEGLDisplay, mEGLSurface)) 
	        {
	        	int err = egl.eglGetError();
	        	IntLog.v("SDL", "flipEGL() eglSwapBuffers failed: "+ err );
	        	if( err == EGL10.EGL_BAD_SURFACE )
	        	{
	        		IntLog.v("SDL", "flipEGL() Bad Surface, scheduled context reset");
	        		SDLMain.mcRenderSuspend();
	        		SDLMain.mcRenderRestore();
	        	}
	        }
    	}
    	catch( Exception e )
    	{
    		IntLog.v("SDL", "flipEGL(): " + e );
    		for( StackTraceElement t : e.getStackTrace() )
    		{
    			IntLog.v("SDL", t.toString() );
    		}
    	}
    }

    /**
     * Set by initEGL's scoring loop and reused by Restore, so replacement surfaces match the
     * context's config. It stays null if no config passes the filter.
     */
    protected EGLConfig eglConfig = null;
    /**
     * The target the config scoring measures distance from: 8 bits per colour and alpha channel,
     * 24-bit depth, no stencil.
     */
    protected int redSize = 8 , greenSize = 8, blueSize = 8, alphaSize = 8, stencilSize = 0, depthSize = 24;
    /**
     * The major version last passed to initEGL, or -1 before any call.
     */
    public int mGLVersion;
    /**
     * True only while initEGL runs. Restore checks it so it does not start a second
     * initialisation.
     */
    public boolean mIsIniting;
    
    /**
     * Returns false when window-surface creation or make-current fails, or after an exception, with
     * the handles unchanged.
     */
    public boolean initEGL(int majorVersion, int minorVersion) 
    {
    	IntLog.v("SDL", "initEGL() waits for createSurface");
    	// Set before any EGL call and cleared on every return path: both failures, the exception
    	// and success.
    	mIsIniting = true;
    	
    	mGLVersion = majorVersion;
    	
    	IntLog.v("SDL", "initEGL() wait finished");


        IntLog.v("SDL", "Starting up OpenGL ES " + majorVersion + "." + minorVersion);
        try
        {
            EGL10 egl = (EGL10)EGLContext.getEGL();

            EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(dpy, version);

            // Only major versions 1 and 2 select a renderable bit. Any other value leaves 0, and
            // since value & 0 == 0, the mask test below then accepts every config.
            int EGL_OPENGL_ES_BIT = 1;
            int EGL_OPENGL_ES2_BIT = 4;
            int renderableType = 0;
            if (majorVersion == 2) 
            {
            	IntLog.v("SDL", "EGL_OPENGL_ES2_BIT");
                renderableType = EGL_OPENGL_ES2_BIT;
            }
            else if( majorVersion == 1 )
            {
            	renderableType = EGL_OPENGL_ES_BIT;
            }

			// Key/value pairs ended by EGL_NONE. With 3 entries, (3 - 1) >> 1 = 1 pair is checked
			// per config.
			int[] configAttribs = new int[]{
                EGL10.EGL_RENDERABLE_TYPE, renderableType,
                EGL10.EGL_NONE};
            // Holds at most 20 configs; num_config[0] gives how many were filled.
            EGLConfig[] configs = new EGLConfig[20];
            int[] num_config = new int[1];
            egl.eglChooseConfig(dpy, configAttribs, configs, configs.length, num_config);

			
			System.out.println("eglChooseConfig err: "+ egl.eglGetError() );
            // choose the most fitting config from the list available
            int bestDiff = 0x01000000;
			final int[] value = new int[1];
			
			for (int i = 0; i < num_config[0]; i++) 
            {
                boolean matches = true;
                for (int j = 0; j < (configAttribs.length - 1) >> 1; j++) 
                {
                    egl.eglGetConfigAttrib(
                    dpy, configs[i], configAttribs[2 * j], value);
                    // Bit containment test: for example, a value of 5 holds the ES2 bit 4, since 5
                    // & 4 == 4.
                    if ((value[0] & configAttribs[2 * j + 1]) != configAttribs[2 * j + 1]) 
                    {
                        matches = false;
                        break;
                    }
                }
                if (matches) 
                {
                    // the config closest to the requested sizes wins
                    int r = 0; egl.eglGetConfigAttrib( dpy, configs[i], EGL10.EGL_RED_SIZE, value); r = value[0];
                    int g = 0; egl.eglGetConfigAttrib( dpy, configs[i], EGL10.EGL_GREEN_SIZE, value); g = value[0];
                    int b = 0; egl.eglGetConfigAttrib( dpy, configs[i], EGL10.EGL_BLUE_SIZE, value); b = value[0];
                    int a = 0; egl.eglGetConfigAttrib( dpy, configs[i], EGL10.EGL_ALPHA_SIZE, value); a = value[0];
                    int d = 0; egl.eglGetConfigAttrib( dpy, configs[i], EGL10.EGL_DEPTH_SIZE, value); d = value[0];
                    int s = 0; egl.eglGetConfigAttrib( dpy, configs[i], EGL10.EGL_STENCIL_SIZE, value); s = value[0];
                    System.out.println(">>> EGL Config [" + i + "] R" + r + "G" + g + "B" + b + "A" + a + " D" + d + "S" + s);
                    // Colour and alpha gaps are weighted by 65536, depth by 256 and stencil by 1,
                    // so colour dominates. R5 G6 B5 A0 D16 S0 scores (3+2+3+8)<<16 + 8<<8 =
                    // 1,050,624. R8 G8 B8 A8 D16 scores only 2048 and wins.
                    int diff =
                        (Math.abs(r - redSize) << 16) + (Math.abs(g - greenSize) << 16) +
                        (Math.abs(b - blueSize) << 16) + (Math.abs(a - alphaSize) << 16) +
                        (Math.abs(d - depthSize) << 8) + (Math.abs(s - stencilSize) << 0);
                    // The comparison is strict, so among tied scores the earliest config is kept.
                    if (diff < bestDiff) 
                    {
                        System.out.println("--------------------------");
                        System.out.println("New config chosen: " + i);
                        // print the available values of the chosen configuration           
                        for (int j = 0; j < (configAttribs.length - 1) >> 1; j++) 
                        {
                            egl.eglGetConfigAttrib(dpy, configs[i], configAttribs[2 * j], value);
                            if (value[0] >= configAttribs[2 * j + 1]) {
                                System.out.println("setting " + j + ", matches: " + value[0]);
                            }
                        }
                        bestDiff = diff;
                        eglConfig = configs[i];
                    }
                }
            }

           // The context attributes ask for client version 2. majorVersion only affects the config
           // filter above.
           int[] contextAttrs = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

           EGLContext ctx = egl.eglCreateContext(dpy, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);

           System.out.println("eglCreateContext: "+ egl.eglGetError() );

           EGLSurface surface = egl.eglCreateWindowSurface(dpy, eglConfig, this, null);

           if (surface == EGL10.EGL_NO_SURFACE) {
               System.out.println("eglCreateWindowSurface: "+ egl.eglGetError() );
               IntLog.e("SDL", "Couldn't create surface");
               mIsIniting = false;
               return false;
           }

           if (!egl.eglMakeCurrent(dpy, surface, surface, ctx))
           {
               System.out.println("eglCreateWindowSurface: "+ egl.eglGetError() );
               IntLog.e("SDL", "Couldn't make context current");
               mIsIniting = false;
               return false;
           }

           // Only here do the handles become visible to HasContext, Suspend, Restore, flipEGL and
           // destroyEGL.
           mEGLDisplay = dpy;
           mEGLSurface = surface;
           mEGLContext = ctx;
        }
        catch(Exception e) 
        {
			IntLog.v("SDL", e+"");
            for (StackTraceElement s : e.getStackTrace()) {
                IntLog.v("SDL", s.toString());
            }
            mIsIniting = false;
            return false;
        }
        mIsIniting = false;
        return true;
    }

    // EGL state
    public EGLContext mEGLContext;
    public EGLDisplay mEGLDisplay;
    public EGLSurface mEGLSurface;
    
    private final static int EGL_CONTEXT_CLIENT_VERSION = 0x3098; // EGL_KHR_create_context
    
	@Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) 
	{
        IntLog.v("SDL", "surfaceChanged()");

        // A_8, LA_88, L_8 and any unlisted format keep this starting code, because their cases do
        // not assign one.
        int sdlFormat = 0x85151002; // SDL_PIXELFORMAT_RGB565 by default
        switch (format) 
        {
            case PixelFormat.A_8:
                IntLog.v("SDL", "pixel format A_8");
                break;
            case PixelFormat.LA_88:
                IntLog.v("SDL", "pixel format LA_88");
                break;
            case PixelFormat.L_8:
                IntLog.v("SDL", "pixel format L_8");
                break;
            case PixelFormat.RGBA_4444:
                IntLog.v("SDL", "pixel format RGBA_4444");
                sdlFormat = 0x85421002; // SDL_PIXELFORMAT_RGBA4444
                break;
            case PixelFormat.RGBA_5551:
                IntLog.v("SDL", "pixel format RGBA_5551");
                sdlFormat = 0x85441002; // SDL_PIXELFORMAT_RGBA5551
                break;
            case PixelFormat.RGBA_8888:
                IntLog.v("SDL", "pixel format RGBA_8888");
                sdlFormat = 0x86462004; // SDL_PIXELFORMAT_RGBA8888
                break;
            case PixelFormat.RGBX_8888:
                IntLog.v("SDL", "pixel format RGBX_8888");
                sdlFormat = 0x86262004; // SDL_PIXELFORMAT_RGBX8888
                break;
            case PixelFormat.RGB_332:
                IntLog.v("SDL", "pixel format RGB_332");
                sdlFormat = 0x84110801; // SDL_PIXELFORMAT_RGB332
                break;
            case PixelFormat.RGB_565:
                IntLog.v("SDL", "pixel format RGB_565");
                sdlFormat = 0x85151002; // SDL_PIXELFORMAT_RGB565
                break;
            case PixelFormat.RGB_888:
                IntLog.v("SDL", "pixel format RGB_888");
                sdlFormat = 0x86161804; // SDL_PIXELFORMAT_RGB888
                break;
            default:
                IntLog.v("SDL", "pixel format unknown " + format);
                break;
        }
        // The size goes first to SDLActivity and then to SDLMain, after which mcPauseEvent(0) is
        // sent on every surface change.
        SDLActivity.onNativeResize(width, height, sdlFormat);
        SDLMain.mcResize(width,height);
        IntLog.d("snd","mcPauseEvent1 0");
        SDLMain.mcPauseEvent(0);
    }
    
    /**
     * True from construction or surfaceDestroyed until the next surfaceCreated. Restore polls it.
     */
    private boolean waitForSurfaceCreation = false;

    @Override
    public void surfaceCreated(SurfaceHolder holder) 
    {
        // Starts the accelerometer and clears waitForSurfaceCreation, which releases any Restore
        // loop. It also sets SDLMain.mSurfaceCreated.
        IntLog.v("SDL", "surfaceCreated()");
        enableSensor(Sensor.TYPE_ACCELEROMETER, true);

        IntLog.v("SDL", "surfaceCreated() will wait for destruction of previous context");
        IntLog.v("SDL", "surfaceCreated() finished");
        
        waitForSurfaceCreation = false; // Finished Surface creation
        
        SDLMain.mSurfaceCreated = true;
        
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) // Enable preserving context on API 11+
        	setPreserveEGLContextOnPause(true);
    }
    
    private boolean canContinueFromSurfaceDestroyed = true;

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        // Stops the accelerometer and sets waitForSurfaceCreation, so a later Restore waits for
        // the next surfaceCreated. It then calls Suspend to drop the window surface while keeping
        // the context.
        IntLog.v("SDL", "surfaceDestroyed()");
        enableSensor(Sensor.TYPE_ACCELEROMETER, false);

        canContinueFromSurfaceDestroyed = false;

        IntLog.v("SDL", "surfaceDestroyed() waits for destroyGL");
        
        IntLog.v("SDL", "surfaceDestroyed() finished");
        
        canContinueFromSurfaceDestroyed = true;
        waitForSurfaceCreation = true;

        Suspend(); // Ensure that context is suspended
    }

    /**
     * onSurfaceChanged and onSurfaceCreated do nothing here; size changes are reported from
     * surfaceChanged instead.
     */
    private class StubRenderer implements GLSurfaceView.Renderer
    {
    	@Override
        public void onDrawFrame(GL10 gl) 
        {
    		SDLMain.mcRender();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }
    };
    
    
    // Key events
    @Override
    public boolean onKey(View  v, int keyCode, KeyEvent event) {

        // Key down and key up pass the key code on and consume the event. Any other action returns
        // false, so the view system goes on handling it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            SDLActivity.onNativeKeyDown(keyCode);
            return true;
        } 
        else if (event.getAction() == KeyEvent.ACTION_UP) {
            SDLActivity.onNativeKeyUp(keyCode);
            return true;
        }
        
        return false;
    }
    
    // Touch events
@Override
public boolean onTouch(View v, MotionEvent event) 
{
 final String[] actions = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};

	
 final int action = event.getAction();
 final int action_code = action&MotionEvent.ACTION_MASK;
 
 int pointerIndex = 0;
 // Only POINTER_DOWN and POINTER_UP carry the index of the pointer that changed; every other
 // action leaves it at 0.
 if( action_code == MotionEvent.ACTION_POINTER_DOWN || action_code == MotionEvent.ACTION_POINTER_UP )
 {
	 // Index of the pointer that went down or up
	 pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> 
	     MotionEvent.ACTION_POINTER_INDEX_SHIFT;
 }
 
		// The pointer that went down or up is reported as DOWN or UP; the other pointers in that
		// event are reported as MOVE. For example, with two fingers down, a POINTER_UP at index 1
		// sends MOVE for pointer 0 and UP for pointer 1. Other actions pass action_code on for
		// every pointer. Each report goes to both SDLActivity and SDLMain and carries the pointer
		// id, not the index.
		for( int i = 0; i < event.getPointerCount(); i++ )
		{
			final float x = event.getX(i);
			final float y = event.getY(i);
			final float pressure = event.getPressure(i);
			final int ptrID = event.getPointerId(i);
		    if( action_code == MotionEvent.ACTION_POINTER_DOWN && pointerIndex == i )
		    {
		    	SDLActivity.onNativeTouch(MotionEvent.ACTION_DOWN, x, y, pressure , ptrID);
	        	SDLMain.mcNativeTouch(MotionEvent.ACTION_DOWN, x, y, pressure , ptrID);
		    }
		    else if( action_code == MotionEvent.ACTION_POINTER_UP && pointerIndex == i )
			{
		    	SDLActivity.onNativeTouch(MotionEvent.ACTION_UP, x, y, pressure , ptrID);
	         	SDLMain.mcNativeTouch(MotionEvent.ACTION_UP, x, y, pressure , ptrID);
			}
	        else if( action_code == MotionEvent.ACTION_POINTER_DOWN && pointerIndex != i )
	        {
	        	SDLActivity.onNativeTouch(MotionEvent.ACTION_MOVE, x, y, pressure , ptrID);
	        	SDLMain.mcNativeTouch(MotionEvent.ACTION_MOVE, x, y, pressure , ptrID);
	        }
	        else if( action_code == MotionEvent.ACTION_POINTER_UP && pointerIndex != i )
	        {
	        	SDLActivity.onNativeTouch(MotionEvent.ACTION_MOVE, x, y, pressure , ptrID);
	        	SDLMain.mcNativeTouch(MotionEvent.ACTION_MOVE, x, y, pressure , ptrID);
	        }
	        else
	        {
	        	SDLActivity.onNativeTouch(action_code, x, y, pressure , ptrID);
	        	SDLMain.mcNativeTouch(action_code, x, y, pressure , ptrID);
	         }
		}
 
 // Touch events are always consumed.
 return true;
}
    

    
    // Mouse events
    public boolean onHover(View v, MotionEvent event) {
        // Hover enter, move and exit go to SDLMain only, once per pointer. Other actions send
        // nothing but are still reported as handled.
        final int action = event.getAction();
        int action_code = action&MotionEvent.ACTION_MASK;
        for( int i = 0; i < event.getPointerCount(); i++ )
        {
        	final float x = event.getX(i);
        	final float y = event.getY(i);
        	final float pressure = event.getPressure(i);
        	final int ptrID = event.getPointerId(i);
        	if( action_code == MotionEvent.ACTION_HOVER_ENTER )
        	{
        		SDLMain.mcNativeTouch(MotionEvent.ACTION_HOVER_ENTER, x, y, pressure, ptrID );
        	}
        	if( action_code == MotionEvent.ACTION_HOVER_EXIT )
        	{
        		SDLMain.mcNativeTouch(MotionEvent.ACTION_HOVER_EXIT, x, y, pressure, ptrID );
        	}
    	    if (action_code == MotionEvent.ACTION_HOVER_MOVE){
    	    	 SDLMain.mcNativeTouch(MotionEvent.ACTION_HOVER_MOVE, x, y, pressure, ptrID );
    	    }
        }
    	return true;
    }

    // Sensor events
    public void enableSensor(int sensortype, boolean enabled) {
        // TODO: This uses getDefaultSensor - what if we have >1 accels?
        if (enabled) {
            // Registers at game rate for the default sensor of the given type; disabling removes
            // that same default sensor.
            mSensorManager.registerListener(this, 
                            mSensorManager.getDefaultSensor(sensortype), 
                            SensorManager.SENSOR_DELAY_GAME, null);
        } else {
            mSensorManager.unregisterListener(this, 
                            mSensorManager.getDefaultSensor(sensortype));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer readings are passed on, as x, y and z.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            SDLActivity.onNativeAccel(event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    { 
    		// Gaining focus sends mcScreenEvent(1) then mcPauseEvent(0); losing it sends
    		// mcPauseEvent(1). After that, every change runs Ringer.CheckSound.
    		IntLog.d("snd","onWindowFocusChanged! "+hasFocus);
    		mHasFocusNow = hasFocus;
    		if( hasFocus )
    		{
    			SDLMain.mcScreenEvent(1);
    			SDLMain.mcPauseEvent(0);
    		}
    		else
    		{
    			SDLMain.mcPauseEvent(1);
    		}
       
       if (hasFocus) 
       {
           if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
           {
	           // Needs SDLActivity.mSingleton to be set, and it is dereferenced without a check.
	           // The immersive flags are applied again on each focus gain.
	           View decorView = SDLActivity.mSingleton.getWindow().getDecorView();
	           // Enable Immersive mode for HUD - Works only in API 19
	           int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                   | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
	           decorView.setSystemUiVisibility(flags);
           }
       }
       

		// Handling of sound focus
		Ringer.CheckSound(SDLActivity.mSingleton);

       
    }

} // End of SDLSurface class
