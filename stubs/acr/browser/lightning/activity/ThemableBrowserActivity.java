package acr.browser.lightning.activity;

import android.app.Activity;

/**
 * Stand-in for the in-app browser's ThemableBrowserActivity, named only as an injection target by AppComponent; a
 * plain activity with no members.
 */
public class ThemableBrowserActivity extends Activity {
}
