/*
 * Hosts the form-filling workspace: a full-screen WebView that starts at the portal page, with a
 * bottom bar holding a status line and two buttons. The page reaches native code through the
 * "ArrivalApp" JavaScript bridge. The file chooser and page navigation are handled by helper
 * clients, which share this activity's public fields: fileCallback, payload, currentHost and the
 * bar views. updateCurrentHost shows the bar only on the listed government hosts. A version check
 * starts on a worker thread at the first creation in a process, and onStop schedules a delayed
 * follow-up when an update URL is known.
 */
package app.peldator.arrival;

import support.ButtonClickListener;
import support.ActionRunnable;
import support.BarVisibilityRunnable;
import support.VersionChecker;
import support.WebBridge;
import support.FileChooserClient;
import support.ArrivalWebViewClient;
import support.UpdateUtils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import d.WorkerThread;

import java.util.Set;

/** 自動填表工作台：WebView + 底欄（按鈕注入資料）。 */
public final class MainActivity extends Activity {

    /**
     * Host sets are compared by exact string, so a subdomain not listed, such as
     * "m.arrival-portal.example", does not match.
     */
    public static final Set<String> APP_HOSTS = UpdateUtils.setOf("arrival-portal.example", "www.arrival-portal.example");
    public static final Set<String> GOV_HOSTS = UpdateUtils.setOf(
            "eservices.ica.gov.sg",
            "imigresen-online.imi.gov.my"
    );

    public WebView web;
    public TextView status;
    public Button fillBtn;
    public LinearLayout bar;
    public ValueCallback<Uri[]> fileCallback;
    /**
     * volatile because payload and currentHost may be written off the main thread, for example
     * from the JavaScript bridge or the worker thread.
     */
    public volatile String payload;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile String currentHost = "";
    public static boolean updateChecked = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 讀回上次存的資料
        payload = getPreferences(MODE_PRIVATE).getString("payload", null);

        // Remote WebView debugging is switched on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        web.getSettings().setTextZoom(100); // 不隨系統字體放大跑版
        String version = "";
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName != null) version = versionName;
        } catch (Exception e) {}
        // The app version is appended to the default user agent, so pages can tell this app apart
        // from a normal browser; if the version lookup fails the suffix ends in a bare slash.
        web.getSettings().setUserAgentString(
                web.getSettings().getUserAgentString() + " OrbArrivalApp/" + version);
        web.addJavascriptInterface(new WebBridge(this), "ArrivalApp");
        web.setWebChromeClient(new FileChooserClient(this));
        web.setWebViewClient(new ArrivalWebViewClient(this));

        // 底欄：狀態 + 兩顆鍵
        status = new TextView(this);
        status.setTextColor(Color.parseColor("#1D2330"));
        status.setTextSize(13);
        status.setPadding(dp(12), dp(8), dp(12), dp(2));
        status.setText("每一頁按「⚡ 自動填這頁」。護照號碼、驗證碼、送出請自己來。");

        fillBtn = new Button(this);
        fillBtn.setText("⚡ 自動填這頁");
        fillBtn.setAllCaps(false);
        fillBtn.setTextSize(16);
        fillBtn.setTypeface(fillBtn.getTypeface(), android.graphics.Typeface.BOLD);
        fillBtn.setTextColor(Color.WHITE);
        fillBtn.setBackgroundColor(Color.parseColor("#2457D6"));
        fillBtn.setOnClickListener(new ButtonClickListener(this, 0));

        Button clearBtn = new Button(this);
        clearBtn.setText("← 回清單");
        clearBtn.setAllCaps(false);
        clearBtn.setTextSize(15);
        clearBtn.setOnClickListener(new ButtonClickListener(this, 1));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(8), dp(4), dp(8), dp(8));
        // Width 0 with weights 2 and 1 splits the row two to one, so the fill button takes
        // two-thirds of the width.
        LinearLayout.LayoutParams lpFill = new LinearLayout.LayoutParams(0, dp(52), 2);
        lpFill.setMarginEnd(dp(8));
        row.addView(fillBtn, lpFill);
        row.addView(clearBtn, new LinearLayout.LayoutParams(0, dp(52), 1));

        bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#E8EEFF"));
        bar.addView(status);
        bar.addView(row);
        bar.setVisibility(android.view.View.GONE); // 初始隱藏，僅政府域名時顯示

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the WebView take whatever height the wrap-content bar
        // leaves.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // On recreation the saved back/forward history is restored instead of reloading the start
        // page.
        if (savedInstanceState != null) web.restoreState(savedInstanceState);
        else web.loadUrl("https://arrival-portal.example/arrival");

        // 冷啟動檢查一次更新
        if (!updateChecked) {
            updateChecked = true;
            VersionChecker checker = new VersionChecker(this);
            // The version check runs on a WorkerThread, off the main thread.
            new WorkerThread(checker).start();
        }
    }

    @Override public final void onResume() { super.onResume(); web.onResume(); }
    @Override public final void onPause() { web.onPause(); super.onPause(); }
    @Override public final void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
    @Override public final void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }

    @Override
    public final void onStop() {
        super.onStop();
        // 有更新網址且不是因設定變更而停止時，3 秒後執行後續動作
        if (UpdateUtils.apkUrl != null && !isChangingConfigurations()) {
            Context appContext = getApplicationContext();
            // The application context is used because the posted task may run after this activity
            // is gone. isChangingConfigurations skips the task on rotation-style restarts.
            new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(2, appContext), 3_000L);
        }
    }

    // 記下目前網域；只有 GOV_HOSTS 內的網域才顯示底欄。
    public static void updateCurrentHost(MainActivity activity, String url) {
        String host = Uri.parse(url).getHost();
        activity.currentHost = host != null ? host : "";
        boolean inGovDomain = GOV_HOSTS.contains(activity.currentHost);
        // The visibility change is posted to the main looper because this may be called from a
        // non-UI thread.
        activity.mainHandler.post(new BarVisibilityRunnable(activity, inGovDomain));
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(52) = 143 and dp(12) = 33.
     */
    public int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    @Override
    public final void onActivityResult(int req, int res, Intent data) {
        // 41：檔案選擇器的 requestCode
        if (req == 41) {
            ValueCallback<Uri[]> cb = fileCallback;
            // The callback is cleared before use so that a second result cannot deliver to it
            // again.
            fileCallback = null;
            if (cb == null) return;
            // On cancel or empty data the WebView still gets null, which closes the pending
            // chooser request.
            if (res != RESULT_OK || data == null) { cb.onReceiveValue(null); return; }
            Uri[] uris = null;
            ClipData clip = data.getClipData();
            // With multi-select the URIs come as ClipData; a single pick comes through getData;
            // with neither, null is delivered.
            if (clip != null) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            }
            cb.onReceiveValue(uris);
            return;
        }
        super.onActivityResult(req, res, data);
    }
}
