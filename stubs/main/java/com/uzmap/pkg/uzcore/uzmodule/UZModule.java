package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.UZUtility;

/**
 * Stand-in for the APICloud engine's module base class (the engine is not here). The engine
 * creates a module with its web view, calls its jsmethod_ methods and forwards the Activity's
 * results to onActivityResult.
 */
public class UZModule {
    protected Activity mContext;
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        this.mContext = webView.activity;
    }

    public Context context() {
        return mContext;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mContext.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public UZWebView.WidgetInfo getWidgetInfo() {
        return webView.widgetInfo;
    }

    public String makeRealPath(String path) {
        return UZUtility.makeRealPath(path, getWidgetInfo());
    }
}
