package acr.browser.lightning.app;

import android.app.Application;

/**
 * Stand-in for the in-app browser's application class, named only as an injection target by
 * AppComponent; a plain Application with no members.
 */
public class BrowserApp extends Application {
}
