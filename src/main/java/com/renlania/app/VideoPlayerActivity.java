/*
 * Plays a remote video inside a full-screen WebView page that carries its own controls, pinch-zoom
 * and a download button. The video address comes from the launching Intent and is used twice: as
 * the page's video source and as the download source. The page script calls back into Java through
 * the bridge named "Player" to close, rotate or save. Saving runs startDownload, which copies the
 * video on a worker thread into the device's Movies collection. It reports progress back to the
 * page's window.__downloadProgress through sendDownloadProgress. The webView field is shared by
 * all these paths and is nulled in onDestroy, which turns any later progress callback into a
 * no-op.
 */
package com.renlania.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VideoPlayerActivity extends Activity {
    /**
     * Null until onCreate builds it and null again after onDestroy; every callback and lifecycle
     * hook checks for null before touching it.
     */
    private WebView webView;
    /**
     * Holds the "url" extra; when that is missing or empty, onCreate finishes before webView
     * exists, so the lifecycle hooks below skip their WebView calls.
     */
    private String videoUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this activity is in front, so playback isn't cut
        // by the screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Immersive sticky mode hides the status and navigation bars and only shows them briefly
        // on a swipe; the LAYOUT flags let the black page draw under where the bars were.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Starts in portrait; PlayerBridge.toggleOrientation later replaces this request with
        // landscape or portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        videoUrl = getIntent().getStringExtra("url");
        if (videoUrl == null || videoUrl.isEmpty()) {
            finish();
            return;
        }
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page's autoplay attribute start the video without a tap first.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // The name "Player" must match the page script's calls Player.close, Player.save and
        // Player.toggleOrientation, or those buttons do nothing.
        webView.addJavascriptInterface(new PlayerBridge(), "Player");
        frame.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The frame is set as content before the page loads. In the page, tapping the stage
        // toggles the top and bottom bars, and using a control shows them again, hiding them 1
        // second later. The seek range spans 0–1000 and maps onto the duration, so value 500 on a
        // 60 s video seeks to 30 s.
        setContentView(frame);
        // The URL goes into a single-quoted src attribute, so quotes must not end it early
        String page = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'><style>"
                + "*{box-sizing:border-box}html,body{margin:0;height:100%;background:#000;overflow:hidden;font-family:-apple-system,'PingFang SC','Microsoft YaHei',sans-serif}"
                + "#stage{position:fixed;inset:0;overflow:hidden;touch-action:none;background:#000}"
                + "video{position:absolute;inset:0;width:100%;height:100%;max-width:100vw;max-height:100vh;object-fit:contain;background:#000;transform-origin:50% 50%;will-change:transform}"
                + ".top{position:fixed;left:0;right:0;top:0;padding:14px 18px;display:flex;align-items:center;gap:12px;background:linear-gradient(180deg,rgba(0,0,0,.65),rgba(0,0,0,0));z-index:6;transition:opacity .2s}"
                + ".back,.download{width:38px;height:38px;border:0;border-radius:50%;background:rgba(255,255,255,.16);color:#fff;display:flex;align-items:center;justify-content:center;backdrop-filter:blur(8px)}"
                + ".download{position:relative}"
                + ".download-ring{position:absolute;inset:-4px;border-radius:50%;background:conic-gradient(#07c160 calc(var(--p,0)*1%),rgba(255,255,255,.18) 0);opacity:0;transition:opacity .15s;-webkit-mask:radial-gradient(farthest-side,transparent calc(100% - 3px),#000 calc(100% - 3px));mask:radial-gradient(farthest-side,transparent calc(100% - 3px),#000 calc(100% - 3px))}"
                + ".download.is-downloading .download-ring{opacity:1}"
                + ".download.is-downloading{background:rgba(20,28,23,.72)}"
                + ".back{font-size:25px;line-height:1}.download{margin-left:auto}.download svg{width:20px;height:20px}.title{color:#fff;font-size:13px;opacity:.85;flex:1}"
                + ".bottom{position:fixed;left:0;right:0;bottom:0;padding:20px 16px 16px;background:linear-gradient(0deg,rgba(0,0,0,.82),rgba(0,0,0,0));z-index:6;transition:opacity .2s}"
                + ".row{display:flex;align-items:center;gap:4px}.play{width:38px;height:38px;border:0;border-radius:50%;background:rgba(255,255,255,.18);color:#fff;display:flex;align-items:center;justify-content:center;flex:none}.play svg{width:18px;height:18px}"
                + ".seek{flex:1;accent-color:#07c160;height:3px;min-width:30px}.time{color:rgba(255,255,255,.86);font-size:10px;min-width:64px;text-align:right;white-space:nowrap}"
                + ".icon{width:33px;height:40px;border:0;background:transparent;color:#fff;font-size:17px;display:flex;align-items:center;justify-content:center;flex:none}.icon svg{width:21px;height:21px;display:block}"
                + ".toast{position:fixed;left:50%;top:50%;transform:translate(-50%,-50%);padding:10px 16px;border-radius:20px;background:rgba(20,28,23,.86);color:#fff;font-size:12px;opacity:0;transition:opacity .2s;z-index:9;pointer-events:none}"
                + ".toast.show{opacity:1}"
                + ".hide{opacity:0;pointer-events:none}</style></head><body>"
                + "<div id='stage'><video id='v' src='" + videoUrl.replace("&", "&amp;").replace("\"", "%22").replace("'", "%27")
                + "' playsinline autoplay></video></div>"
                + "<div class='top' id='top'><button class='back' onclick='Player.close()'>‹</button>"
                + "<button class='download' id='download'><span class='download-ring' id='downloadRing'></span><svg viewBox='0 0 24 24'><path d='M12 3v11m0 0 4-4m-4 4-4-4M5 19h14' fill='none' stroke='currentColor' stroke-width='1.9' stroke-linecap='round' stroke-linejoin='round'/></svg></button></div>"
                + "<div class='bottom' id='bottom'><div class='row'>"
                + "<button class='play' id='play'><svg viewBox='0 0 24 24'><rect x='7' y='5' width='3.6' height='14' rx='1' fill='currentColor'/><rect x='13.4' y='5' width='3.6' height='14' rx='1' fill='currentColor'/></svg></button>"
                + "<input class='seek' id='seek' type='range' min='0' max='1000' value='0'><span class='time' id='time'>0:00 / 0:00</span>"
                + "<button class='icon' id='mute' aria-label='静音'><svg viewBox='0 0 24 24'><path d='M4 9h4l5-4v14l-5-4H4z' fill='currentColor'/><path d='M16 9.2a4 4 0 0 1 0 5.6M18.6 6.6a8 8 0 0 1 0 10.8' fill='none' stroke='currentColor' stroke-width='1.7' stroke-linecap='round'/></svg></button>"
                + "<button class='icon' id='rotate' aria-label='横竖屏切换'><svg viewBox='0 0 24 24'><rect x='5.5' y='3.5' width='7' height='12.5' rx='1.2' fill='none' stroke='currentColor' stroke-width='1.25'/><rect x='9.5' y='8.5' width='10' height='7' rx='1.2' fill='none' stroke='currentColor' stroke-width='1.25'/></svg></button>"
                + "</div></div>"
                + "<div class='toast' id='toast'></div>"
                + "<script>var v=document.getElementById('v'),play=document.getElementById('play'),seek=document.getElementById('seek'),time=document.getElementById('time'),topBar=document.getElementById('top'),bottomBar=document.getElementById('bottom'),stage=document.getElementById('stage'),mute=document.getElementById('mute'),rotate=document.getElementById('rotate');var hideTimer=null,scale=1,tx=0,ty=0,pinchStart=0,scaleStart=1,lastX=0,lastY=0;var PLAY="
                + jsString("<svg viewBox='0 0 24 24'><path d='M8 5.2v13.6L19 12z' fill='currentColor'/></svg>")
                + ",PAUSE="
                + jsString("<svg viewBox='0 0 24 24'><rect x='7' y='5' width='3.6' height='14' rx='1' fill='currentColor'/><rect x='13.4' y='5' width='3.6' height='14' rx='1' fill='currentColor'/></svg>")
                + ";var MUTE_ON="
                + jsString( "<svg viewBox='0 0 24 24'><path d='M4 9h4l5-4v14l-5-4H4z' fill='currentColor'/><path d='M16 9.2a4 4 0 0 1 0 5.6M18.6 6.6a8 8 0 0 1 0 10.8' fill='none' stroke='currentColor' stroke-width='1.7' stroke-linecap='round'/></svg>")
                + ",MUTE_OFF="
                + jsString("<svg viewBox='0 0 24 24'><path d='M4 9h4l5-4v14l-5-4H4z' fill='currentColor'/><path d='M16 9.5l5 5m0-5-5 5' fill='none' stroke='currentColor' stroke-width='1.8' stroke-linecap='round'/></svg>")
                + ";function fmt(s){s=Math.max(0,Math.floor(s||0));return Math.floor(s/60)+':'+('0'+String(s%60)).slice(-2)}function apply(){v.style.transform='translate('+tx+'px,'+ty+'px) scale('+scale+')'}function sync(){play.innerHTML=v.paused?PLAY:PAUSE;time.textContent=fmt(v.currentTime)+' / '+fmt(v.duration);if(v.duration)seek.value=String(v.currentTime/v.duration*1000)}function setHidden(hidden){topBar.style.opacity=hidden?'0':'1';bottomBar.style.opacity=hidden?'0':'1';topBar.style.pointerEvents=hidden?'none':'auto';bottomBar.style.pointerEvents=hidden?'none':'auto'}function show(){setHidden(false);clearTimeout(hideTimer);hideTimer=setTimeout(function(){setHidden(true)},1000)}"
                + "v.addEventListener('loadedmetadata',sync);v.addEventListener('timeupdate',sync);v.addEventListener('play',function(){sync();show()});v.addEventListener('pause',function(){sync();show()});v.addEventListener('error',function(){time.textContent='视频加载失败'});"
                + "stage.addEventListener('click',function(){if(topBar.style.opacity==='0'){show()}else{clearTimeout(hideTimer);setHidden(true)}});"
                + "play.addEventListener('click',function(e){e.stopPropagation();if(v.paused)v.play();else v.pause();show()});"
                + "seek.addEventListener('input',function(){if(v.duration)v.currentTime=v.duration*Number(seek.value)/1000;show()});"
                + "mute.addEventListener('click',function(){v.muted=!v.muted;mute.innerHTML=v.muted?MUTE_OFF:MUTE_ON;show()});"
                + "rotate.addEventListener('click',function(){Player.toggleOrientation();show()});"
                + "var download=document.getElementById('download'),downloadRing=document.getElementById('downloadRing'),toast=document.getElementById('toast');"
                + "function toastText(text){toast.textContent=text;toast.classList.add('show');setTimeout(function(){toast.classList.remove('show')},1800)}"
                + "function startDownload(){if(download.classList.contains('is-downloading'))return;download.classList.add('is-downloading');downloadRing.style.setProperty('--p','0');Player.save()}"
                + "download.addEventListener('click',startDownload);"
                + "window.__downloadProgress=function(pct,done,error){if(pct>=0)downloadRing.style.setProperty('--p',String(pct));if(error){download.classList.remove('is-downloading');toastText(error);setTimeout(function(){downloadRing.style.setProperty('--p','0')},1200);return}if(done){downloadRing.style.setProperty('--p','100');toastText('已保存到相册');setTimeout(function(){download.classList.remove('is-downloading');downloadRing.style.setProperty('--p','0')},1500)}};"
                + "stage.addEventListener('touchstart',function(e){if(e.touches.length===2){var a=e.touches[0],b=e.touches[1];pinchStart=Math.hypot(a.clientX-b.clientX,a.clientY-b.clientY);scaleStart=scale;e.preventDefault();}else if(e.touches.length===1&&scale>1){lastX=e.touches[0].clientX;lastY=e.touches[0].clientY;}},{passive:false});"
                + "stage.addEventListener('touchmove',function(e){if(e.touches.length===2&&pinchStart){var a=e.touches[0],b=e.touches[1],d=Math.hypot(a.clientX-b.clientX,a.clientY-b.clientY);scale=Math.min(4,Math.max(1,scaleStart*d/pinchStart));apply();e.preventDefault();}else if(e.touches.length===1&&scale>1){var t=e.touches[0];tx+=t.clientX-lastX;ty+=t.clientY-lastY;lastX=t.clientX;lastY=t.clientY;apply();e.preventDefault();}},{passive:false});"
                + "stage.addEventListener('touchend',function(e){if(e.touches.length<2)pinchStart=0;if(e.touches.length===0&&scale<1.02){scale=1;tx=0;ty=0;apply();}});"
                + "show();</script></body></html>";
        webView.loadDataWithBaseURL(videoUrl.substring(0, videoUrl.lastIndexOf('/') + 1), page, "text/html", "UTF-8", null);
    }

    /**
     * Runs on the UI thread because PlayerBridge.save posts it there. The page's is-downloading
     * class keeps a second tap from calling save while the ring is showing. Sending 0 first makes
     * the ring start empty before any bytes arrive.
     */
    private void startDownload() {
        // Captured into a final local so the worker thread reads one fixed address.
        final String source = videoUrl;
        sendDownloadProgress(0, false, "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri savedUri = null;
                File savedFile = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(source).openConnection();
                    // Waits 15 s to connect, then allows up to 120 s between reads, so a slow but
                    // moving download is not cut off.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(120000);
                    connection.setInstanceFollowRedirects(true);
                    // Any non-2xx status throws, and the catch below turns its message into the
                    // page's toast.
                    int status = connection.getResponseCode();
                    if (status < 200 || status >= 300) {
                        throw new Exception("视频下载失败");
                    }
                    // This is -1 when the server sends no length; the loop then reports -1, which
                    // the page treats as no ring update.
                    long total = connection.getContentLengthLong();
                    // The millisecond timestamp gives each save a new name, so repeated saves add
                    // separate entries.
                    String name = "Maplefield_" + System.currentTimeMillis() + ".mp4";
                    // From Android Q the file is inserted through MediaStore with IS_PENDING set
                    // to 1, which keeps it out of other apps' view until the copy finishes. Older
                    // versions write straight into the public Movies folder and scan it
                    // afterwards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                        values.put(MediaStore.Video.Media.IS_PENDING, 1);
                        savedUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        if (savedUri == null) {
                            throw new Exception("无法创建相册文件");
                        }
                        output = getContentResolver().openOutputStream(savedUri);
                    } else {
                        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                        // If the folder can't be made, the FileOutputStream constructor throws and
                        // the catch removes the partial file.
                        if (folder != null && !folder.exists()) {
                            folder.mkdirs();
                        }
                        savedFile = new File(folder, name);
                        output = new BufferedOutputStream(new FileOutputStream(savedFile));
                    }
                    // openOutputStream can return null on the MediaStore path; this turns that
                    // into the same error flow as other failures.
                    if (output == null) {
                        throw new Exception("无法写入相册");
                    }
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    byte[] buffer = new byte[65536];
                    int read;
                    long copied = 0;
                    int lastPct = -1;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        copied += read;
                        // The percentage is capped at 99 so 100 is only sent after the entry is
                        // finalised; 30 MB copied of 60 MB gives 50. The lastPct check posts at
                        // most about a hundred updates, whatever the chunk count.
                        int pct = total > 0 ? (int) Math.min(99, Math.max(0, copied * 100 / total)) : -1;
                        if (pct != lastPct) {
                            lastPct = pct;
                            sendDownloadProgress(pct, false, "");
                        }
                    }
                    input.close();
                    output.flush();
                    output.close();
                    // Cleared after closing so the catch block, if finalising fails, does not
                    // close the stream a second time.
                    output = null;
                    // Clearing IS_PENDING publishes the entry to the gallery. On older versions
                    // the media scan indexes the new file instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && savedUri != null) {
                        ContentValues done = new ContentValues();
                        done.put(MediaStore.Video.Media.IS_PENDING, 0);
                        getContentResolver().update(savedUri, done, null, null);
                    } else if (savedFile != null) {
                        MediaScannerConnection.scanFile(VideoPlayerActivity.this,
                                new String[] { savedFile.getAbsolutePath() },
                                new String[] { "video/mp4" }, null);
                    }
                    // Only reached after the stream is closed and the entry published, so the
                    // page's "done" state means the file is complete.
                    sendDownloadProgress(100, true, "");
                } catch (Exception e) {
                    // Drop the partly written video so no broken entry stays in the gallery
                    try {
                        if (output != null) output.close();
                    } catch (Exception ignored) {}
                    if (savedUri != null) {
                        try {
                            getContentResolver().delete(savedUri, null, null);
                        } catch (Exception ignored) {}
                    }
                    if (savedFile != null && savedFile.exists()) savedFile.delete();
                    // An exception without a message falls back to a fixed text, so the page
                    // always gets a non-empty error and leaves the downloading state.
                    sendDownloadProgress(0, false, e.getMessage() == null ? "保存失败" : e.getMessage());
                } finally {
                    // Runs on success and failure alike, so the connection is released in every
                    // outcome.
                    if (connection != null) connection.disconnect();
                }
            }
        }, "maplefield-video-download").start();
    }

    /**
     * Called from both the UI thread and the download thread, so it always posts to the UI thread,
     * where evaluateJavascript must run. The webView null check drops updates that arrive after
     * onDestroy.
     */
    private void sendDownloadProgress(final int progress, final boolean done, final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null) return;
                try {
                    // The existence check avoids a script error if the page has not yet defined
                    // the handler. JSONObject.quote makes the error text a valid quoted JavaScript
                    // string, whatever characters it holds.
                    String script = "window.__downloadProgress&&window.__downloadProgress(" +
                            progress + "," + (done ? "true" : "false") + "," +
                            JSONObject.quote(error == null ? "" : error) + ")";
                    webView.evaluateJavascript(script, null);
                } catch (Exception ignored) {}
            }
        });
    }

    private class PlayerBridge {
        @JavascriptInterface
        public void toggleOrientation() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the current configuration rather than the last request, so the toggle
                    // flips whatever orientation is actually on screen.
                    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            });
        }

        @JavascriptInterface
        public void save() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startDownload();
                }
            });
        }

        @JavascriptInterface
        public void close() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * Builds a single-quoted JavaScript literal for embedding in the page script; a'b becomes
     * 'a\'b'. Backslashes are escaped first so the ones added before quotes are not doubled.
     * Newlines are removed because the literal must stay on one line.
     */
    private static String jsString(String value) {
        String escaped = value
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "");
        return "'" + escaped + "'";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding the pause lets the WebView pause its media and timers while the activity is
        // in the background.
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes what onPause suspended in the WebView; it is skipped when the activity finished
        // early without building one.
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loading a blank page first stops playback before destroy. Nulling the field makes
            // any pending sendDownloadProgress return early.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
