package com.renratia.view;

import android.webkit.JavascriptInterface;

/**
 * Exposed to the page's JavaScript; hands its calls to the web view's listener.
 */
public class WebViewJavascriptInterface {

	private final TocaWebView.OnJavascriptEventListener listener;

	public WebViewJavascriptInterface(TocaWebView.OnJavascriptEventListener listener) {
		this.listener = listener;
	}

	@JavascriptInterface
	public void close() {
		listener.onJavascriptCloseEvent();
	}
}
