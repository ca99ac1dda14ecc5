/*
 * Dagger component that injects dependencies into the browser's activities, settings fragments,
 * application object and a set of module classes. Each inject method takes one target and fills
 * its @Inject members, so a target must be passed to its matching method before those members are
 * used.
 */
package unnamed;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.ReadingActivity;
import acr.browser.lightning.activity.ThemableBrowserActivity;
import acr.browser.lightning.activity.ThemableSettingsActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.fragment.BookmarkSettingsFragment;
import acr.browser.lightning.fragment.DebugSettingsFragment;
import acr.browser.lightning.fragment.PrivacySettingsFragment;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Singleton scope ties any singleton-scoped bindings to this component, so one instance is shared
 * across every target it injects.
 */
@Singleton
@Component()
public interface AppComponent {

    void inject(BrowserActivity activity);

    void inject(ThemableBrowserActivity activity);

    void inject(ThemableSettingsActivity activity);

    void inject(BrowserApp browserApp);

    void inject(BookmarkSettingsFragment bookmarkSettingsFragment);

    void inject(DebugSettingsFragment debugSettingsFragment);

    void inject(PrivacySettingsFragment privacySettingsFragment);

    void inject(BrowserModule module);

    void inject(DataModule module);

    void inject(NetworkModule module);

    void inject(AppModule module);

    void inject(BookmarkModule classList);

    void inject(DownloadModule module);

    void inject(ReadingActivity readingActivity);

    void inject(ReaderModule readerModule);

    void inject(ServiceModule serviceModule);

    void inject(SettingsModule settingsModule);
    
    void inject(ProxyModule proxyModule);

    void inject(ThemeModule themeModule);

    void inject(ActivityModule activityModule);

}
