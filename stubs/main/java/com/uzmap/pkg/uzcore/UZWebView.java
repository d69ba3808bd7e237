package com.uzmap.pkg.uzcore;

import android.app.Activity;

import java.io.File;

/**
 * Stand-in for the APICloud engine's web view (the engine is not here): the page that loads the
 * modules. It holds the hosting Activity and the widget's folders that widget:// and fs:// name.
 */
public class UZWebView {
    public final Activity activity;
    public final WidgetInfo widgetInfo;

    public UZWebView(Activity activity) {
        this.activity = activity;
        this.widgetInfo = new WidgetInfo(new File(activity.getFilesDir(), "widget"),
                new File(activity.getFilesDir(), "fs"));
    }

    /** The widget's folders: widget:// is the widget's own files, fs:// its writable storage. */
    public static class WidgetInfo {
        public final File widgetPath;
        public final File fsPath;

        public WidgetInfo(File widgetPath, File fsPath) {
            this.widgetPath = widgetPath;
            this.fsPath = fsPath;
        }
    }
}
