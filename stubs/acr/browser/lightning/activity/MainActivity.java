package acr.browser.lightning.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebViewClient;

import unnamed.BookmarkModule;
import unnamed.DownloadDialogListener;
import unnamed.DownloadInfo;

/**
 * Stand-in for the outside browser that the app opens to browse or to refresh a download's link
 * (request 102): one tab that loads the intent's data URI and hands its downloads to
 * DownloadDialogListener. When opened with "extra_download_info", it returns that DownloadInfo,
 * as the listener left it, under the same extra.
 */
public class MainActivity extends Activity {
    private DownloadInfo downloadInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadInfo = (DownloadInfo) getIntent().getSerializableExtra("extra_download_info");
        BookmarkModule tab = new BookmarkModule(this);
        tab.setWebViewClient(new WebViewClient());
        tab.setDownloadListener(new DownloadDialogListener(tab, downloadInfo));
        setContentView(tab);
        if (getIntent().getData() != null) {
            tab.loadUrl(getIntent().getDataString());
        }
    }

    @Override
    public void finish() {
        if (downloadInfo != null) {
            setResult(RESULT_OK, new Intent().putExtra("extra_download_info", downloadInfo));
        }
        super.finish();
    }
}
