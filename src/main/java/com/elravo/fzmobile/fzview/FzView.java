/*
 * Hosts the web page UI: a FrameLayout holding a WebViewAdapter bound to a WebViewController under
 * the FzClient name, with an FzController for game calls and an FzNetworkReceiver for broadcasts.
 * init must be called first; it picks the host and storage, loads the page and starts a
 * LoginManager whose callback reports the login result to the page. onResume and onPause forward
 * the host activity's lifecycle to the receiver and to ViewStateListeners. In edit mode, or when
 * the web view cannot be built, most of this work is skipped.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.Constants.Location;
import com.elravo.fzmobile.cache.WebViewAdapter;
import com.elravo.fzmobile.common.Observable;
import com.elravo.fzmobile.http.WebViewCookieManager;
import com.elravo.fzmobile.exceptions.ApiException;
import com.elravo.fzmobile.facebook.FacebookHelper;
import com.elravo.fzmobile.fzudid.FzUDIDManager;
import com.elravo.fzmobile.fzview.FzNotification.NotificationEvent;
import com.elravo.fzmobile.fzview.observer.FzObservableImpl;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.gcm.PushConfirm;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.service.GameHostService;
import com.elravo.fzmobile.service.GameValuesProvider;
import com.elravo.fzmobile.service.LoginManager;
import com.elravo.fzmobile.service.LoginManager.LoginCallback;
import com.elravo.fzmobile.service.TestConfig;
import com.elravo.fzmobile.utils.StreamUtils;

import java.net.CookieHandler;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * View that perform conversation with user.
 * <code>FzView</code> initialized programmatically only
 */
public final class FzView extends FrameLayout implements Observable<FzObserver> {
	/**
	 * JavaScript bindings have root object with name FzClient
	 */
	public static final String JAVASCRIPT_OBJECT_NAME = "FzClient";
	
	/**
	 * Sent when FzClient is ready
	 */
	public static final String FZCLIENT_READY_MESSAGE = "fzclient_ready";
	
	/**
	 * Sent on end of FzClient loading
	 */
	public static final String FZCLIENT_LOADED_MESSAGE = "fzclient_loaded";
	
	/**
	 * Added through the list from getViewStateObservable; onResumed and onPaused come from this
	 * view's onResume and onPause.
	 */
	public static interface ViewStateListener {
		
		void onResumed();

		void onPaused();
		
		/**
		 * Listeners are asked from the last added; the first one returning true stops the dispatch
		 * @return true if event was processed
		 */
		boolean handleBackPress();
	}
	
	private static final Logger LOG = Logger.getLogger("FUNZAY");

	private FzController controller;

	@Nullable
	private WebViewAdapter webView;

	@Nullable
	private GameValuesProvider valuesProvider;
	@Nullable
	private TestConfig hostProvider;

	private WebViewController webController;

	private FzNetworkReceiver networkReceiver;

	/**
	 * Kept in the order added: onPause and onResume visit it front to back, back presses go back
	 * to front.
	 */
	private List <ViewStateListener> viewStateListeners = new ArrayList<ViewStateListener>();

	private FacebookHelper facebook = new FacebookHelper();

	/**
	 * Non-null while a login run is active; it is cleared on success and replaced by init and
	 * onResume.
	 */
	private LoginManager loginService = null;
	
	private FzNotification notification = null;

	private FzObservableImpl observable = new FzObservableImpl();

	private Location startLocation = null;
	
	/**
	 * At most one extra web view; removeView clears this so createSecondaryWebView can build
	 * another.
	 */
	@Nullable
	private WebViewAdapter secondaryWebView = null;

	/**
	 * Creates new FzView instance
	 * @param context
	 */
	public FzView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Creates new FzView instance with layout attributes
	 * @param context
	 * @param attrs
	 */
	public FzView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	@SuppressLint("NewApi")
	private void initialize() {
		// Created before the web view, so getController works even when web view creation fails.
		controller = new FzController(this);
		try {
			webView = new WebViewAdapter(getContext());
			webView.setVisibility(INVISIBLE);
			addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Failed to create WebView due to exception. SDK will be disabled till next relaunch", e);
		}
		// In the layout editor only the web view is built; webController and networkReceiver stay
		// null, which is why the lifecycle methods check isInEditMode before using them.
		if (isInEditMode()) {
			return;
		}
		webController = new WebViewController(this);
		networkReceiver = new FzNetworkReceiver(this);
		if (webView != null) {
			if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
				CookieSyncManager.createInstance(getContext().getApplicationContext()).sync();
				CookieManager.getInstance().removeSessionCookie();
			}
			// Installed as the process-wide default CookieHandler, so cookies of java.net HTTP
			// connections go through WebViewCookieManager.
			CookieHandler.setDefault(new WebViewCookieManager(getContext()));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Software rendering is forced on API 11 to 20 only.
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			PushConfirm.sendPushConfirmations(getContext());
		}
	}

	// returns true when there is no web view
	private boolean hasSessionCookie() {
		// Starts true, so a view without a web view reports a session and onResume starts no
		// login.
		boolean result = true;
		if (webView != null) {
			result = false;
			if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance().removeExpiredCookie();
			}
			// getHost throws before init; onResume only reaches this once valuesProvider is set.
			String cookies = CookieManager.getInstance().getCookie(getHost().toString());
			if (!TextUtils.isEmpty(cookies)) {
				String array[] = cookies.split(";");
				for (String token: array) {
					// Spaces are stripped from each cookie, so for "a=1; xld=abc" the second token
					// " xld=abc" becomes "xld=abc" and matches.
					String name = token.replace(" ", "");
					if (name.startsWith("xld=")) {
						result = true;
						break;
					}
				}
			}
		} 
		return result;
	}

	void resetStartLocation() {
		startLocation = null;
	}

	@Override
	public void addObserver(FzObserver observer) {
		observable.addObserver(observer);
	}

	WebViewAdapter createSecondaryWebView() {
		// Returns the view only when it was created here; it returns null both when a secondary
		// view already exists and when creation fails.
		if (secondaryWebView == null) {
			try {
				secondaryWebView = new WebViewAdapter(getContext());
				secondaryWebView.setVisibility(INVISIBLE);
				addView(secondaryWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				return secondaryWebView;
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "Failed to create WebView due to exception. SDK will be disabled till next relaunch", e);
			}
		}
		return null;
	}

	/**
	 * Returns controller
	 * @return controller
	 */
	public FzController getController() {
		return controller;
	}

	/**
	 * Returns facebook
	 * @return facebook
	 */
	public FacebookHelper getFacebook() {
		return facebook;
	}

	/**
	 * Returns game values provider
	 * @return null, if not assigned in {@link #init(GameValuesProvider)}
	 */
	@Nullable
	public GameValuesProvider getGameValuesProvider() {
		return valuesProvider;
	}

	/**
	 * @return target host of funzay
	 * @throws IllegalStateException if called before init(...)
	 */
	public URI getHost() {
		if (valuesProvider == null) {
			throw new IllegalStateException("Call getHost before init");
		}
		URI result = null;
		// A test configuration overrides the host when it is enabled and gives a URI; otherwise
		// the game provider's host is used.
		if ((hostProvider != null) && hostProvider.isEnabled()) {
			result = hostProvider.getServerUri();
		}
		if (result == null) {
			result = valuesProvider.getHost();
		}
		return result;
	}

	/**
	 * Returns current notification 
	 * @return current notification 
	 */
	@Nullable
	public FzNotification getNotification() {
		return notification;
	}

	/**
	 * @return observable
	 */
	public FzObservableImpl getObservable() {
		return observable;
	}

	Location getStartLocation() {
		return startLocation;
	}

	List<ViewStateListener> getViewStateObservable() {
		return viewStateListeners;
	}

	WebViewController getWebController() {
		return webController;
	}

	@Nullable
	WebViewAdapter getWebView() {
		return webView;
	}

	/**
	 * Initializes and starts funzay
	 * @param provider value provider, must be not null
	 * @return true if funzay init
	 */
	@SuppressLint("NewApi")
	public boolean init(GameValuesProvider provider) {
		if (provider == null) {
			throw new IllegalArgumentException("GameValuesProvider must be not null");
		}
		boolean result = false;
		// A login still running from an earlier init is stopped before a new one starts.
		if (this.loginService != null) {
			this.loginService.stop();
		}
		this.loginService  = null;
		this.valuesProvider = new GameHostService(provider);
		this.hostProvider = TestConfig.load(getContext());
		
		if ((getHost() == null) || (getHost().toString().length() == 0)) {
			throw new IllegalArgumentException("Host is wrong URI");
		}
		// Non-production hosts get their own storage named from the hex hash of the host string; a
		// hash of -1, for example, gives "fzstorage_ffffffff", so data from different servers
		// stays apart.
		if (!Constants.HOST_URI_PRODUCTION.toString().equals(getHost().toString())) {
			String storageKey = "fzstorage_" + Integer.toHexString(getHost().toString().hashCode());
			StreamUtils.selectStorage(getContext(), storageKey);
			
		} else {
			StreamUtils.selectDefaultStorage(getContext());
		}

		// Storage is selected even when the web view is missing, but init then returns false and
		// nothing is loaded.
		if (webView == null) {
			LOG.log(Level.SEVERE, "Failed to init due to webview creation fail");
			return result;
		}
		if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(hostProvider.isEnabled());
		}
		// Order matters: the old load stops, and the controller resets and restores pending
		// confirmations before the FzClient interface is bound and the host page is loaded.
		webView.stopLoading();
		webController.reset();
		webController.restoreConfirmations();
		// add javascript interface
		webView.addJavascriptInterface(webController, JAVASCRIPT_OBJECT_NAME);
		// start webView			
		webController.loadHostUrl();
		// When offline, the page is told at once that init failed with code 5, but login still
		// starts and init returns true.
		if (!networkReceiver.isOnline()) {
			getWebController().sendInitResult(false, new ApiException(5, "No internet connection"), null);
		}
		this.loginService = new LoginManager(getContext(), getGameValuesProvider());
		this.loginService.start(getHost(), loginCallback);
		result  =true;
		return result;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requires the view's context to be an Activity, or the cast fails.
		facebook.onActivityResult((Activity) getContext(), requestCode, resultCode, data);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			// Registering also syncs the push token and re-checks connectivity.
			networkReceiver.register();
		}
	}


	@Override
	protected void onDetachedFromWindow() {
		if (!isInEditMode()) {
			networkReceiver.unregister();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// A back key down goes to listeners from the last added; if none handles it, false is
		// returned and the superclass is not asked. Other keys go to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewStateListeners.size() > 0) {
				for (int index = viewStateListeners.size() - 1; index >= 0; index --) {
					ViewStateListener observer = viewStateListeners.get(index);
					if (observer.handleBackPress()) {
						result = true;
						break;
					}
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Complete lifecycle '.onPause' dispatching for sub components
	 */
	public void onPause() {
		if (!isInEditMode()) {
			// Broadcasts are not received while paused; onResume registers again.
			networkReceiver.unregister();
			for (ViewStateListener observer: viewStateListeners) {
				observer.onPaused();
			}
		}
	}

	/**
	 * Complete lifecycle '.onResume' dispatching for sub components. Restarts login if there is no session.
	 */
	public void onResume() {
		if (!isInEditMode()) {
			networkReceiver.register();
			// Login restarts only after init, when no xld session cookie exists and no login is
			// already running.
			if ((this.valuesProvider != null) && !hasSessionCookie() && (loginService == null)) {
				this.loginService = new LoginManager(getContext(), valuesProvider);
				this.loginService.start(getHost(), loginCallback);
			}
			for (ViewStateListener observer: viewStateListeners) {
				observer.onResumed();
			}
		}
	}

	@Override
	public void removeObserver(FzObserver observer) {
		observable.removeObserver(observer);	
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);
		if (view == secondaryWebView) {
			secondaryWebView = null;
		}
	}
	/**
	 * Launch login retry by user demand.  Also can try to properly react for network change
	 */
	public void retryLogin() {
		// There is nothing to retry before init or once login has succeeded, as loginService is
		// null then.
		if (loginService == null) {
			return;
		}
		if (!networkReceiver.isOnline()) {
			// When offline, the page gets the failure with code 5, but the retry still runs.
			getWebController().sendInitResult(false, new ApiException(5, "No internet connection"), null);
		}
		loginService.retryNow();
	}

	void setNotification(FzNotification notification) {
		// Only one notification is held. If the held one is shown, a new non-null one gets BUSY
		// and is dropped. If the held one is not shown, it gets DISMISS when a non-null one
		// arrives and is replaced, even by null. With none held, the new one is stored and
		// observers are notified; replacements do not notify them.
		if (this.notification != notification) {
			if (this.notification != null) {
				if (this.notification.isShown()) {
					if (notification != null) {
						notification.raiseEvent(NotificationEvent.BUSY);
					}
				} else {
					if (notification != null) {
						this.notification.raiseEvent(NotificationEvent.DISMISS);
					}
					this.notification = notification;
				}
			} else {
				this.notification = notification;
				getObservable().notifyNotification(notification);
			}
		}
	}

	/**
	 * Shows Funzay app window
	 */
	public void showFunzay() {
		showFunzay(null);
	}

	/**
	 * Shows Funzay app window
	 * @param location opened by default, null means that app should be open on empty page
	 */
	public void showFunzay(Location location) {
		// A null location becomes PAGE_EMPTY. The value stays available through getStartLocation
		// until resetStartLocation clears it, even when the page is not ready yet.
		startLocation = (location != null) ? location : Location.PAGE_EMPTY;
		if (webController.isInitialized()) {
			// Quoted braces in the pattern are literal, so the argument becomes
			// {state:FZ.Constants.GIC_PAGES.X}, where X is the location's string form.
			webController.evaluateScript(webController.buildEventWithData(
					ComponentType.NATIVE_SHOW_FUNZAY, 
					MessageFormat.format("'{'state:FZ.Constants.GIC_PAGES.{0}'}'", startLocation)));
		}
	}

	private LoginCallback loginCallback = new LoginCallback() {

		@Override
		public void onError(Exception e) {
			// On error loginService is kept, so retryLogin can retry the same run.
			getWebController().sendInitResult(false, e, null);
		}
		
		@Override
		public void onSuccess(JSONObject data) {
			getWebController().sendInitResult(true, null, data);
			// Clearing it makes retryLogin do nothing and lets onResume start a new login if the
			// session cookie later goes missing.
			loginService = null;
		}
		
		@Override
		public void onStart() {
			// When a login run starts, the device id source is set from the host and push
			// registration is requested.
			FzUDIDManager.initializeFromUri(getContext(), getHost());
			PushRegistrar.request(FzView.this);
		}
	};
}
