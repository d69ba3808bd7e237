package com.uzmap.pkg.uzkit;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

/**
 * Stand-in for the APICloud engine's utility class (the engine is not here): turns a widget path
 * into a file path.
 */
public class UZUtility {
    private static final String WIDGET = "widget://";
    private static final String FS = "fs://";

    /** widget:// and fs:// name the widget's folders; any other path is left as it is. */
    public static String makeRealPath(String path, UZWebView.WidgetInfo widgetInfo) {
        if (path == null) {
            return null;
        }
        if (path.startsWith(WIDGET)) {
            return new File(widgetInfo.widgetPath, path.substring(WIDGET.length())).getPath();
        }
        if (path.startsWith(FS)) {
            return new File(widgetInfo.fsPath, path.substring(FS.length())).getPath();
        }
        return path;
    }
}
