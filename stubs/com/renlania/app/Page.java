/*
 * Stands in for the scripts of the app's web pages, which the host's WebView would run: finds an
 * activity's WebView, calls its JavaScript bridge as the page does, and reads what the app last
 * told the page.
 */
package com.renlania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

public final class Page {
    private Page() { }

    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /** Calls bridge.method(args) as the page's script does. */
    public static void call(Activity activity, String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(webView(activity)).getJavascriptInterface(bridge);
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                candidate.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(bridge + "." + method);
    }

    /** The last script the app ran in the page, or null. */
    public static String told(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView found = find(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
