/*
 * Shows a web page over the game activity and later removes it again. show() can first check that
 * the device is online and that the server is reachable. It then registers with the EventBus and
 * as the activity's back-button listener, posts a pause event, and on the UI thread inflates the
 * layout, sets up the WebView and loads the URL with extra query parameters. Every close path ends
 * in destroy(): back button, close button, page script, a lifecycle DESTROY, a listed load error
 * or a forwarded non-http link. destroy() undoes the registrations, removes the view on the UI
 * thread, notifies the listener and posts a resume event.
 */
package com.renratia.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.TocaConfiguration;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * While shown, the instance is set as the activity's back-button listener, so a back press closes
 * the page instead of reaching the activity.
 */
public class TocaWebView implements RenraTiaGameActivity.BackButtonListener {

	private static final String TAG = "TocaWebView";

	/**
	 * Called synchronously from destroy(); the view removal may still be queued on the UI thread
	 * at that moment.
	 */
	public interface TocaWebViewListener {
		void onWebViewClose();
	}

	/**
	 * show() implements this so that the JavaScript interface's close event ends in destroy().
	 */
	public interface OnJavascriptEventListener {
		void onJavascriptCloseEvent();
	}


	/**
	 * Set in show() and cleared inside destroy()'s UI runnable; the null checks there keep a
	 * second destroy() from removing the view twice.
	 */
	private Activity mContext;
	private ViewGroup mWebViewRootContainer;
	private WebView mWebView;
	private ImageButton mCloseButton;
	private View mSurfaceCurtain;
	private TocaWebViewProperties mProps;
	private boolean finished = false;
	private TocaWebViewListener listener;


	private boolean activityPaused = false; //default is false

	private String appendParams(String url, boolean language, boolean homeButton) {
		if (language || homeButton) {
			try {
				Uri uri = Uri.parse(url);
				if (homeButton) {
					String homeButtonParam = uri.getQueryParameter("showHomeButton");
					if (homeButtonParam == null) {
						uri = uri.buildUpon().appendQueryParameter("showHomeButton", "true").build();
					}
				}
				if (language) {
					String langParam = uri.getQueryParameter("lang");
					if (langParam == null) {
						// The value is language and country joined by a hyphen; an empty country
						// gives a value like "en-".
						uri = uri.buildUpon().appendQueryParameter("lang", String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry())).build();
					}
				}
				// Reached only if parsing and both appends succeeded; any exception leaves the
				// caller's url as it was.
				url = uri.toString();
			}
			catch (Exception ignored) {
			}
		}
		return url;
	}

	private void destroy() {
		Logging.log(TAG, "destroy() -> Resuming unity and killing webview");
		if (mCloseButton != null) {
			mCloseButton.setOnClickListener(null);
		}

		// Guarded because destroy() can run more than once, for example after a load error and
		// then a lifecycle DESTROY.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		if (mContext != null) {
			// Handing back-button handling back to the activity, so later presses no longer reach
			// this instance.
			if (mContext instanceof RenraTiaGameActivity) {
				((RenraTiaGameActivity) mContext).setBackButtonListener(null);
			}

			// View changes must happen on the UI thread, but destroy() can be reached from the
			// JavaScript bridge thread or an EventBus poster's thread.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mContext != null) {
						Logging.log(TAG, "destroy() -> Removing view!");

						ViewGroup root = ViewUtil.getRootContainer(mContext);
						if (root != null) {
							root.removeView(mWebViewRootContainer);
							root.requestLayout();
						}
						else {
							Logging.log(TAG, "Failed to get root container, can't remove root container.");
						}
						mWebViewRootContainer = null;
						mContext = null;
					}

					//in post to make sure we dismiss the view before resuming unity
					resumeUnity();
				}
			});
		}
		// These references are dropped at once on the calling thread, while the container and
		// context are only cleared once the UI runnable runs.
		mWebView = null;
		mSurfaceCurtain = null;
		mCloseButton = null;

		finished = true;

		// If destroy() runs on the UI thread, runOnUiThread has already executed the removal; from
		// another thread it may still be pending here.
		if (listener != null) {
			listener.onWebViewClose();
		}

		//Call resume again here just to ensure we always do resume on destroy
		resumeUnity();
	}

	/**
	 * Returns false, never throws, when ACCESS_NETWORK_STATE is not granted, so the precheck then
	 * reports no internet connection.
	 */
	private Boolean hasConnection(Context context) {
		boolean hasConnection = false;

		int permCheck = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
		if (permCheck == PackageManager.PERMISSION_GRANTED) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			hasConnection = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		}
		return hasConnection;
	}

	private void onWebViewError(String message) {
		Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", message));

		if (mContext != null) {
			TocaToast.getInstance().toastMessage(mContext, mContext.getString(R.string.web_cant_load_url), TocaToast.ToastIcon.NONE, Toast.LENGTH_LONG);
		}
		destroy();
	}




	private void pauseUnity() {
		EventBus.getDefault().post(new Events.PauseUnityEvent());
	}

	private boolean pingServer(String serverUrl) {
		Boolean result = true;

		if ((URLUtil.isValidUrl(serverUrl) && (URLUtil.isHttpsUrl(serverUrl) || URLUtil.isHttpUrl(serverUrl)))) {
			if (TocaConfiguration.platform != TocaConfiguration.Platform.Nextbook) {
				try {
					Socket socket = new Socket();
					URL url = new URL(serverUrl.trim());

					SocketAddress socketAddr = new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
					socket.connect(socketAddr, 2000);
					socket.close();
				}
				catch (Exception e) {
					result = false;
					Log.e(TAG, "pingServer throws exception. ", e);
					Logging.log(TAG, "pingServer exception: " + e.getMessage());
				}
			}
		}
		else {
			result = false;
			Logging.log(TAG, String.format("pingServer returns false. URLUtil.isValidUrl: %s, URLUtil.isHttpsUrl: %s, URLUtil.isHttpUrl: %s", URLUtil.isValidUrl(serverUrl), URLUtil.isHttpsUrl(serverUrl), URLUtil.isHttpUrl(serverUrl)));
		}

		return result;

	}

	private void resumeUnity() {
		EventBus.getDefault().post(new Events.ResumeUnityEvent());
	}

	/**
	 * Sends the Unity side the callbackDidDisappear message with "ok" even though nothing was
	 * shown, so the caller still hears that the view has gone. destroy() is not needed here
	 * because nothing was registered yet.
	 */
	private void toastFailAndAbort(Activity context, String message) {
		TocaToast.getInstance().toastMessage(context, message, TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
		UnityMessenger.sendMessage("TocaGrowTool", mProps.callbackDidDisappear, "ok");
	}



	@Override
	public boolean onBackButtonPressed() {
		Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from Activity. ENABLE IMMERSIVE GO!!!!");
		destroy();
		// Returning true marks the back press as consumed.
		return true;
	}

	/**
	 * Delivered only between the register call in show() and the unregister in destroy().
	 */
	@Subscribe
	public void onLifecycleEvent(Events.OnLifecycleEvent event) {
		Logging.log(TAG, String.format("onLifecycleEvent(%s)", event.getEvent()));
		switch (event.getEvent()) {
			case PAUSE:
				activityPaused = true;
				break;
			case RESUME:
				activityPaused = false;
				break;
			case DESTROY:
				destroy();
				break;
			default:
				//do nothing
				break;
		}
	}

	/**
	 * Holds one listener at a time; a new call replaces the previous one.
	 */
	public void setWebViewListener(TocaWebViewListener listener) {
		this.listener = listener;
	}


	/**
	 * Because inflate() is given a non-null root, it attaches the layout to root and returns root
	 * itself. The root passed in is what is later added to the activity's root container, so it
	 * must not already have a parent.
	 */
	public void show(Activity activity, TocaWebViewProperties properties, final ViewGroup root) {
		Logging.log(TAG, "TocaWebView.show");
		mContext = activity;
		mProps = properties;
		// The checks run on the calling thread before any registration, so an abort leaves nothing
		// to undo.
		if (mProps.precheckServer) {
			if (!hasConnection(activity)) {
				toastFailAndAbort(activity, activity.getString(R.string.no_internet_connection));
				return;
			}
			if (!pingServer(properties.url)) {
				toastFailAndAbort(activity, activity.getString(R.string.web_cant_load_url));
				return;
			}
		}

		// Registered before the pause so that a lifecycle DESTROY while the page is shown still
		// reaches destroy().
		EventBus.getDefault().register(this);

		if (activity instanceof RenraTiaGameActivity) {
			((RenraTiaGameActivity) activity).setBackButtonListener(this);
		}
		// The resume events posted in destroy() balance this pause.
		pauseUnity();

		//Build and attach the view on the UI thread
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				mWebViewRootContainer = (ViewGroup) inflater.inflate(R.layout.tocawebview_layout, root);

				mSurfaceCurtain = mWebViewRootContainer.findViewById(R.id.tocawebview_surface_curtain);
				mCloseButton = mWebViewRootContainer.findViewById(R.id.tocawebview_close);
				if (mProps.nativeCloseButton) {
					mCloseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							destroy();
						}
					});
				}
				else {
					mCloseButton.setVisibility(View.GONE);
				}

				if (Logging.isDebuggingEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Logging.log(TAG, "Enabling debugging");
					WebView.setWebContentsDebuggingEnabled(true);
				}

				mWebView = mWebViewRootContainer.findViewById(R.id.tocawebview_webview);
				// Passing true also clears the disk cache, so each show fetches the page afresh.
				mWebView.clearCache(true);
				mWebView.getSettings().setDatabaseEnabled(true);
				mWebView.getSettings().setDomStorageEnabled(true);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setSupportMultipleWindows(false);
				// setMixedContentMode exists only from API 21.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Logging.log(TAG, "Blocking mixed content for WebView");
					mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
					mWebView.getSettings().setAllowContentAccess(true);
				}
				// Page script reaches this object under the name "TocaGrowTool". Its close
				// callback runs on the JavaScript bridge thread, which is why destroy() posts its
				// view work to the UI thread.
				mWebView.addJavascriptInterface(new WebViewJavascriptInterface(new OnJavascriptEventListener() {
					@Override
					public void onJavascriptCloseEvent() {
						Logging.log(TAG, "onjavascriptCloseEvent()");
						destroy();
					}
				}), "TocaGrowTool");
				mWebView.setWebViewClient(new TocaWebViewClient());
				mWebView.setWebChromeClient(new WebChromeClient());

				ViewUtil.getRootContainer(mContext).addView(mWebViewRootContainer);

				// The language parameter is always requested; the home-button parameter depends on
				// the properties.
				mWebView.loadUrl(appendParams(mProps.url, true, mProps.appendHomeButtonParam));
				// Third-party cookie acceptance is set per WebView and only from API 21.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
				}
				CookieManager.getInstance().setAcceptCookie(true);
			}
		});

		Logging.log(TAG, "WebView root container added.");
	}

	/**
	 * Decides which load failures close the page; other failures keep the default handling.
	 */
	private class TocaWebViewClient extends WebViewClient {

		/**
		 * Legacy callback for older API levels. The listed codes show the cannot-load toast and
		 * close the view; any other code is left to the default handling.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			switch (errorCode) {
				case ERROR_FILE_NOT_FOUND:
				case ERROR_BAD_URL:
				case ERROR_FAILED_SSL_HANDSHAKE:
				case ERROR_TIMEOUT:
				case ERROR_IO:
				case ERROR_CONNECT:
				case ERROR_HOST_LOOKUP:
				case ERROR_UNKNOWN:
					onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", failingUrl, description, errorCode));
					break;
				default:
					super.onReceivedError(view, errorCode, description, failingUrl);

			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			switch (errorCode) {
				case ERROR_FILE_NOT_FOUND:
				case ERROR_BAD_URL:
				case ERROR_FAILED_SSL_HANDSHAKE:
				case ERROR_TIMEOUT:
				case ERROR_IO:
				case ERROR_CONNECT:
				case ERROR_HOST_LOOKUP:
				case ERROR_UNKNOWN:
					onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(), error.getDescription(), error.getErrorCode()));
					break;
				default:
					super.onReceivedError(view, request, error);
			}
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s", request.getUrl().toString(), errorResponse.getStatusCode()));
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			String reason;
			switch (error.getPrimaryError()) {
				case SslError.SSL_IDMISMATCH:
					reason = "SSL ID Mismatch";
					break;
				case SslError.SSL_DATE_INVALID:
					reason = "SSL Date Invalid";
					break;
				case SslError.SSL_EXPIRED:
					reason = "SSL Expired";
					break;
				case SslError.SSL_INVALID:
					reason = "SSL Invalid";
					break;
				case 6: //SslError.SSL_MAX_ERRORS, gone from the current SDK
					reason = "SSL Max Error";
					break;
				case SslError.SSL_NOTYETVALID:
					reason = "SSL Not Yet Valid";
					break;
				case SslError.SSL_UNTRUSTED:
					reason = "SSL Untrusted";
					break;
				default:
					reason = "Unknown SSL Error";
			}

			Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s", error.getUrl(), reason, error.getPrimaryError(), error.getCertificate().getIssuedBy().toString(), error.getCertificate().getIssuedTo().toString()));
			super.onReceivedSslError(view, handler, error);
		}

		public TocaWebViewClient() {

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
			if (mProps.forwardNonHttpLinks) {
				if (!request.getUrl().toString().toLowerCase().startsWith("http")) {
					UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", request.getUrl().toString());
					destroy();
				}
			}
			return false;
		}

		/**
		 * Overload used on API levels below 24. A null url skips forwarding, and the result comes
		 * from the default implementation.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
			if (mProps.forwardNonHttpLinks && url != null) {
				if (!url.toLowerCase().startsWith("http")) {
					UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
					destroy();
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

	}
}
