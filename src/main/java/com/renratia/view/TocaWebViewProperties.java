package com.renratia.view;

/**
 * What Unity asks of a TocaWebView.
 */
public class TocaWebViewProperties {
	public String url;
	public boolean precheckServer;
	public boolean nativeCloseButton;
	public boolean appendHomeButtonParam;
	public boolean forwardNonHttpLinks;
	/** Unity method on TocaGrowTool told when the web view could not open. */
	public String callbackDidDisappear;
}
