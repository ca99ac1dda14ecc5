package unnamed;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Stand-in for the in-app browser's tab, whose downloads DownloadDialogListener handles: a WebView
 * (getContext, getUrl) that knows its activity.
 */
public class BookmarkModule extends WebView {
    private final Activity activity;

    public BookmarkModule(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
