/*
 * Wraps a WebView that fills this FrameLayout and covers it with a dimmed spinner overlay while a
 * page loads. The inner WebViewClient drives the flow: each page start first calls the subclass's
 * onPageStarted hook, then StartProgress adds the overlay and makes the page ignore key and touch
 * input, and each page finish calls EndProgress, which removes the overlay and clears those
 * listeners. progressOverlay is non-null exactly while the overlay is attached, so repeated starts
 * add only one overlay and a finish without a start does nothing.
 */
package com.drasato.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

// WebViewの常時使用者向けの基底部品です。
public abstract class ExtendWebView extends FrameLayout {
	private FrameLayout progressOverlay = null;
    private WebView webView = null;
    @SuppressLint("SetJavaScriptEnabled")
	public ExtendWebView(Context c, AttributeSet attrs) {
		super(c, attrs);
		WebViewClient cl = new ExtendWebViewClient();
        // The same attrs are handed to the inner WebView, so XML attributes written for this
        // layout also reach it.
        webView = new WebView(c, attrs);
        webView.setWebViewClient(cl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        CookieSyncManager.createInstance(c);
    	// The app-wide cookie store is emptied each time one of these views is constructed, so a
    	// new instance starts with no cookies from earlier pages.
    	CookieManager.getInstance().removeAllCookie();
        addView(webView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}
	//URLを読み込む関数です。
	public void loadUrl(String url)
	{
		webView.loadUrl(url);
	}
	// ページを開き始めるイベントに割り込みます。
	public abstract void onPageStarted(WebView view, String url) ;
	//// 以下は進行状況表示の機能です。
	private void StartProgress() {
        if (progressOverlay == null) {
        	progressOverlay = new FrameLayout(getContext());
        	// 0x80000000 is ARGB black at half alpha, which dims the page underneath without
        	// hiding it.
        	progressOverlay.setBackgroundColor(0x80000000);
            LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.CENTER;
            progressOverlay.addView(new ProgressBar(getContext(),null,android.R.attr.progressBarStyleLarge), p);
            // 読み込み中はWebViewへの操作を無効にします。
            webView.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Returning true consumes every key event, so the page cannot be scrolled or
					// navigated while it is loading.
					return true;
				}
			});
            webView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
            LayoutParams p1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Added after the WebView, so it draws above it and covers the whole view.
            this.addView(progressOverlay, p1);
        }
    }
    private void EndProgress() {
        if (progressOverlay != null) {
        	this.removeView(progressOverlay);
            webView.setOnKeyListener(null);
            webView.setOnTouchListener(null);
            progressOverlay = null;
        }
    }
	// ページの読み込み開始と終了に割り込むためのカスタムWebViewClientです。
    private class ExtendWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			EndProgress();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			ExtendWebView.this.onPageStarted(view, url);
			StartProgress();
		}
	}
}
