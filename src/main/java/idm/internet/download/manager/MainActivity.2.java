package idm.internet.download.manager;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.interstitial.InterstitialAd;
import com.infinity.downloadmanager.R;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import toan.android.floatingactionmenu.FloatingActionsMenu;
import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.DialogAction;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.DownloadStatus;
import unnamed.MaterialDialog;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	private boolean importing, featureEnabled;
	private BannerAd bannerAd;
	private InterstitialAd interstitialAd;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private Executor executor;
    private CharSequence screenTitle;
    private IntentFilter intentFilter;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    private DownloadPagerAdapter pagerAdapter;
    /**
     * Guarded by synchronizing on the map itself; every reader and writer takes that lock.
     */
    private HashMap<String, DownloadInfo> downloadInfoMap = new HashMap<String, DownloadInfo>();
    private HashMap<String, DownloadStatus> downloadStates = new HashMap<String, DownloadStatus>();
    private ImageView emptyImage;
    private String searchText, currentFilter;
    private AtomicBoolean busy;
    /**
     * Type filter: 0 = all, 1 to 6 = a file type, -1 = others.
     */
    private int currentSection = 0;
    /**
     * Time filter: -1 = none, 0 to 3 = today through this year, 4 = the catch-all time entry.
     */
    private int selectedPosition = -1;
    /**
     * volatile because the background save in showMainList reads it off the UI thread.
     */
    private volatile int sortId = R.id.date_desc;
    private FloatingActionsMenu fabMenu;

    @Override
    public void onBackPressed() {
        // Checks run in priority order, so each Back press undoes one layer: open drawer first,
        // then the floating menu, then the detail view, and only then leave through
        // restartApp(false).
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fabMenu.e()) {
            fabMenu.a();
        } else if (!drawerToggle.isDrawerIndicatorEnabled()) {
            showMainList();
        } else {
            restartApp(false);
        }
    }

	 /**
	  * Holds one URL and whether it is selected.
	  */
	 class LinkEntry {
        public String url;
        public boolean selected;

        public LinkEntry(String url, boolean selected) {
            this.url = url;
            this.selected = selected;
        }
    }
    
    /**
     * The main-list and detail item sets are exact complements, so exactly one set is visible. If
     * one call throws, the items after it keep their previous state.
     */
    private void setMenuItemVisibility(boolean main) {
        try {
            Menu menu = toolbar.getMenu();
            setMenuItemVisible(menu.findItem(R.id.action_sort), main);
            setMenuItemVisible(menu.findItem(R.id.action_open_browser), main);
            setMenuItemVisible(menu.findItem(R.id.action_search), main);
            setMenuItemVisible(menu.findItem(R.id.action_start_all), main);
            setMenuItemVisible(menu.findItem(R.id.action_pause_all), main);
            setMenuItemVisible(menu.findItem(R.id.action_remove_all), main);
            setMenuItemVisible(menu.findItem(R.id.action_remove_all_finished), main);
            setMenuItemVisible(menu.findItem(R.id.action_export_links), main);
            setMenuItemVisible(menu.findItem(R.id.action_change_download_location), main);
            setMenuItemVisible(menu.findItem(R.id.action_clear_notification), main);
            setMenuItemVisible(menu.findItem(R.id.action_view_saved_passwords), main);
            setMenuItemVisible(menu.findItem(R.id.action_tutorial), main);
            setMenuItemVisible(menu.findItem(R.id.action_faq), main);
            setMenuItemVisible(menu.findItem(R.id.action_about), main);
            setMenuItemVisible(menu.findItem(R.id.action_up), !main);
            setMenuItemVisible(menu.findItem(R.id.action_down), !main);
            setMenuItemVisible(menu.findItem(R.id.action_resume), !main);
            setMenuItemVisible(menu.findItem(R.id.action_refresh), !main);
            setMenuItemVisible(menu.findItem(R.id.action_refresh_browser), !main);
            setMenuItemVisible(menu.findItem(R.id.action_change_settings), !main);
            setMenuItemVisible(menu.findItem(R.id.action_redownload), !main);
            setMenuItemVisible(menu.findItem(R.id.action_redownload_additional), !main);
            setMenuItemVisible(menu.findItem(R.id.action_remove), !main);
            setMenuItemVisible(menu.findItem(R.id.action_copy_url), !main);
            setMenuItemVisible(menu.findItem(R.id.action_properties), !main);
        } catch (Exception e) {
        }
    }

	 /**
	  * With postProcess the change is posted 50 ms later on the toolbar's queue; main is final
	  * because the Runnable captures it.
	  */
	 private void applyMenuVisibility(final boolean main, boolean postProcess) {
        if (postProcess) {
            toolbar.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setMenuItemVisibility(main);
                    }

                }, 50);
        } else {
            setMenuItemVisibility(main);
        }
    }
	
    private void showMainList() {
        try {
            drawerToggle.setDrawerIndicatorEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(false);
            updateTitle();
            applyMenuVisibility(true, false);
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
            // The floating menu stays hidden while the pager is on page 4.
            if (pagerAdapter.currentPosition != 4) {
                fabMenu.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        try {
            if (importing) {
                importing = false;
                // importing is cleared before the task is queued, so one import causes exactly one
                // background save.
                executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AdManager.saveSortOrder(getApplicationContext(), sortId);
                                List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
                                // Values are copied under the lock so the database write iterates
                                // a snapshot and does not hold the lock.
                                synchronized (downloadInfoMap) {
                                    downloadInfos.addAll(downloadInfoMap.values());
                                }
                                DownloadManager.getInstance().getDatabase().saveAll(downloadInfos);
                                downloadInfos.clear();
                            } catch (Exception e) {
                            }
                        }
                    });
            }
        } catch (Exception e) {
        }
    }
    
    private void setSortOrder(int sort) {
        try {
            // sortId changes even when no menu item has that id.
            sortId = sort;
            MenuItem item = toolbar.getMenu().findItem(sortId);
            if (item != null) {
                item.setChecked(true);
            }
        } catch (Exception e) {
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a repeated call from inflating the menu items twice.
        if (menu != null) {
            menu.clear();
        }
        getMenuInflater().inflate(R.menu.main_menu_idm, menu);
        MenuItem sort = menu.findItem(sortId);
        if (sort != null) {
            sort.setChecked(true);
        }
        
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(getString(R.string.search_file_names));
        EditText txtSearch = ((EditText) searchView.findViewById(com.privito.sdk.R.id.search_src_text));
        if (txtSearch != null) {
            txtSearch.setTextColor(getResources().getColor(R.color.white));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String s) {
					// Null or empty text becomes ""; other text is lower-cased before filtering.
					// Typing refilters only the current page.
					searchText = AppUtils.isNullOrEmpty(s) ? "" : s.toLowerCase();
					pagerAdapter.filterCurrentPage(selectedPosition, currentSection, sortId, searchText, true);
					return false;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					searchText = AppUtils.isNullOrEmpty(s) ? "" : s.toLowerCase();
					pagerAdapter.filterCurrentPage(selectedPosition, currentSection, sortId, searchText, true);
					return false;
				}
			});
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// Opening or closing search resets the text and refilters all pages, and hides
					// or shows browser and sort while the search field is open.
					searchText = "";
					toolbar.getMenu().findItem(R.id.action_open_browser).setVisible(false);
					toolbar.getMenu().findItem(R.id.action_sort).setVisible(false);
					pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
					// Returning true lets the expand or collapse go ahead.
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					searchText = "";
					toolbar.getMenu().findItem(R.id.action_open_browser).setVisible(true);
					toolbar.getMenu().findItem(R.id.action_sort).setVisible(true);
					pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
					return true;
				}
			});
        // The menu always starts in the main-list state.
        applyMenuVisibility(true, false);
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        fabMenu.b();
        int id = item.getItemId();
        // Detail-view actions go to the pager adapter; this list must match the detail set in
        // setMenuItemVisibility.
        if (id == R.id.action_up || id == R.id.action_down || id == R.id.action_resume ||
            id == R.id.action_refresh || id == R.id.action_refresh_browser ||
            id == R.id.action_change_settings || id == R.id.action_redownload ||
            id == R.id.action_redownload_additional || id == R.id.action_remove ||
            id == R.id.action_copy_url || id == R.id.action_properties) {
            pagerAdapter.handleMenuItem(item);
        } else if (id == R.id.action_open_browser) {
            // Request code 102 is shared with the drawer's browser entry, so one result path
            // serves both.
            startActivityForResult(new Intent(getApplicationContext(), acr.browser.lightning.activity.MainActivity.class), 102);
        } else if (item.getGroupId() == R.id.action_sort_group) {
            // The new sort order is saved so it is kept for later sessions.
            item.setChecked(true);
            sortId = id;
            AdManager.saveSortOrder(getApplicationContext(), sortId);
            pagerAdapter.filterAllPages(selectedPosition, currentSection, id, searchText, false);
        } else if (id == R.id.action_change_download_location) {
			showDownloadLocationDialog(true);
		} 
		else if (id == R.id.action_start_all) {
            DownloadService.startAll(getApplicationContext(), sortId);
        } else if (id == R.id.action_pause_all) {
            DownloadService.pauseAll(getApplicationContext());
        }else if (id == R.id.action_faq) {
            AppUtils.openUrl(getApplicationContext(), "https://videos.example/tutorial");
        } else if (id == R.id.action_tutorial) {
            
				AppUtils.openUrl(getApplicationContext(), "https://videos.example/tutorial");
				
		} else if (id == R.id.action_export_links) {
            synchronized (downloadInfoMap) {
                // Checked under the map lock so the early return matches the map the dialog later
                // reads; an empty map never opens the dialog.
                if (downloadInfoMap.size() == 0) {
                    AppUtils.showErrorToast(getApplicationContext(), getString(R.string.no_download_link_export));
                    return true;
                }
            }
            new MaterialDialog.Builder(this).title(getString(R.string.export_links))
                .items(new String[]{getString(R.string.downloading), getString(R.string.errored), getString(R.string.finished) })
                .itemsCallbackMultiChoice(new Integer[]{0}, new MaterialDialog.MultiChoiceCallback() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] selectedIndices, CharSequence[] texts) {
                        return false;
                    }
                })
                .content(getString(R.string.export_download_links_txt_file))
                .positiveText(getString(R.string.export)).negativeText(getString(R.string.action_cancel)).onPositive(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            Integer[] selected = dialog.getSelectedIndices();
                            // An empty selection does nothing, with no toast.
                            if (selected != null && selected.length > 0) {
                                // Selection indices: 0 = downloading, 1 = errored, 2 = finished
                                List<Integer> selectionTypes = Arrays.asList(selected);
                                StringBuilder builder = new StringBuilder();
                                int counter = 0;
                                synchronized (downloadInfoMap) {
                                    // With all three boxes ticked, every entry is exported and no
                                    // status is tested.
                                    if (selectionTypes.size() == 3) {
                                        for (DownloadInfo dInfo : downloadInfoMap.values()) {
                                            builder.append(dInfo.getUrl()).append("\n");
                                            counter += 1;
                                        }
                                    } else {
                                        for (DownloadInfo dInfo : downloadInfoMap.values()) {
                                            // The else-if chain writes each entry at most once,
                                            // testing errored before finished; "downloading" means
                                            // neither. Example: ticking 0 and 2 over two finished,
                                            // one errored and two other entries writes 4 lines, so
                                            // counter ends at 4.
                                            if (selectionTypes.contains(1) && dInfo.isErrorOrAuthFailed()) {
                                                builder.append(dInfo.getUrl()).append("\n");
                                                counter += 1;
                                            } else if (selectionTypes.contains(2) && dInfo.isCompleted()) {
                                                builder.append(dInfo.getUrl()).append("\n");
                                                counter += 1;
                                            } else if (selectionTypes.contains(0) && !dInfo.isErrorOrAuthFailed() && !dInfo.isCompleted()) {
                                                builder.append(dInfo.getUrl()).append("\n");
                                                counter += 1;
                                            }
                                        }
                                    }
                                }
                                if (builder.length() > 0) {
                                    String directory = AppUtils.getInternalStoragePath();
                                    // The millisecond timestamp keeps repeated exports from
                                    // overwriting one another.
                                    String filename = directory + "/idm_export-" + System.currentTimeMillis() + ".txt";
                                    FileOutputStream fos = new FileOutputStream(filename);
                                    // getBytes() uses the platform default charset.
                                    fos.write(builder.toString().getBytes());
                                    fos.flush();
                                    fos.close();
                                    AppUtils.showSuccessToast(getApplicationContext(), getString(R.string.download_exported, counter + "", "\"" + filename + "\""));
                                } else {
                                    AppUtils.showErrorToast(getApplicationContext(), getString(R.string.no_download_link_export));
                                }
                            }
                        } catch (Exception e) {
                            // Any failure, including an unwritable path, is shown only as a toast
                            // of the exception message.
                            AppUtils.showErrorToast(getApplicationContext(), e.getMessage());
                        }
                    }
                }).show();
        } else if (id == R.id.action_remove_all) {
            new MaterialDialog.Builder(this).title(getString(R.string.confirm))
                .items(new String[]{getString(R.string.delete_files_from_storage)})
                .itemsCallbackMultiChoice(null, new MaterialDialog.MultiChoiceCallback() {
					@Override
					public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
						return false;
					}

				}).content(getString(R.string.delete_all_download, getString(R.string.my_app_name)))
                .positiveText(getString(R.string.action_delete)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.ButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Files are deleted from storage only if the single checkbox was ticked;
						// the in-memory list is cleared either way.
						DownloadService.deleteAll(getApplicationContext(), dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
						clearAllDownloads();
					}
				}).show();
        } else if (id == R.id.action_remove_all_finished) {
            new MaterialDialog.Builder(this).title(getString(R.string.confirm))
                .items(new String[]{getString(R.string.delete_files_from_storage)})
                .itemsCallbackMultiChoice(null, new MaterialDialog.MultiChoiceCallback() {
    					@Override
    					public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
    						return false;
    					}

    				}).content(getString(R.string.delete_finished_download, getString(R.string.my_app_name)))
                .positiveText(getString(R.string.action_delete)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.ButtonCallback() {
    					@Override
    					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
    						// Same checkbox rule as remove-all, applied to finished downloads
    						// only.
    						DownloadService.deleteFinished(getApplicationContext(), dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
    						removeFinishedDownloads();
    					}
    				}).show();
        } else if (id == R.id.action_clear_notification) {
            AdManager.clearNotifications(getApplicationContext());
        } else if (id == R.id.action_view_saved_passwords) {
            startActivity(new Intent(getApplicationContext(), SavedPasswords.class));
        } else if (id == R.id.action_about) {
            new MaterialDialog.Builder(this)
                .title(getString(R.string.my_app_name)).content(Html.fromHtml(getString(R.string.version_name) + "<b>: 1.1.0</b><br />" +
                                                                    getString(R.string.version_code) + "<b>: 18</b><br />" +
                                                                    getString(R.string.db_version) + "<b>: 9" +
                                                                    "</b><br />" + getString(R.string.action_follow_me) +
                                                                    "<b>: <a href='support@devteam.example'>Acme Studio</a></b>"))
                .positiveText(getString(R.string.close))
                .show();
        }
        return true;
    }
    
    private void updateTitle() {
        // A title chosen from the drawer takes precedence over the built one.
        if (!AppUtils.isEmptyText(screenTitle)) {
            toolbar.setTitle(screenTitle);
        } else {
            toolbar.setTitle(buildTitle());
        }
    }
    
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (item.getGroupId() == R.id.group_type) {
            // Choosing any other type unchecks the "all" entry by hand so two type entries never
            // appear checked.
            if (id != R.id.nav_all) {
                MenuItem all = navigationView.getMenu().findItem(R.id.nav_all);
                if (all != null) {
                    all.setChecked(false);
                }
            }
        }
        // Both filters are reset on every selection, so type and time never combine: a type passes
        // -1 for time, and a time resets the type to 0.
        currentSection = 0;
        selectedPosition = -1;
        if (item.getGroupId() == R.id.group_type) {
            if (id == R.id.nav_all) {
                currentSection = 0;
                toolbar.setTitle(buildTitle());
            } else if (id == R.id.nav_compressed) {
                currentSection = 1;
                toolbar.setTitle(getString(R.string.compressed));
            } else if (id == R.id.nav_document) {
                currentSection = 2;
                toolbar.setTitle(getString(R.string.documents));
            } else if (id == R.id.nav_music) {
                currentSection = 3;
                toolbar.setTitle(getString(R.string.music));
            } else if (id == R.id.nav_video) {
                currentSection = 4;
                toolbar.setTitle(getString(R.string.videos));
            } else if (id == R.id.nav_photo) {
                currentSection = 5;
                toolbar.setTitle(getString(R.string.photos));
            } else if (id == R.id.nav_program) {
                currentSection = 6;
                toolbar.setTitle(getString(R.string.programs));
            } else {
                currentSection = -1;
                toolbar.setTitle(getString(R.string.others));
            }
            // Stored so updateTitle restores this title instead of the built one after leaving the
            // detail view.
            screenTitle = toolbar.getTitle();
            pagerAdapter.filterAllPages(-1, currentSection, sortId, searchText, true);
        } else if (item.getGroupId() == R.id.group_time) {
            if (id == R.id.nav_today) {
                selectedPosition = 0;
                toolbar.setTitle(getString(R.string.today));
            } else if (id == R.id.nav_week) {
                selectedPosition = 1;
                toolbar.setTitle(getString(R.string.this_week));
            } else if (id == R.id.nav_month) {
                selectedPosition = 2;
                toolbar.setTitle(getString(R.string.this_month));
            } else if (id == R.id.nav_year) {
                selectedPosition = 3;
                toolbar.setTitle(getString(R.string.this_year));
            } else {
                selectedPosition = 4;
                toolbar.setTitle(buildTitle());
            }
            screenTitle = toolbar.getTitle();
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
        } else if (id == R.id.nav_exit) {
            restartApp(false);
        } else if (id == R.id.nav_tutorials) {
            AppUtils.openUrl(getApplicationContext(), "https://videos.example/tutorial");
        } else if (id == R.id.nav_faq) {
            AppUtils.openUrl(getApplicationContext(), "https://videos.example/tutorial");
        } else if (id == R.id.nav_upgrade) {
            AppUtils.openUpgradePage(getApplicationContext());
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(getApplicationContext(), IDMSettingsActivity.class));
        } else if (id == R.id.nav_browser) {
            startActivityForResult(new Intent(getApplicationContext(), acr.browser.lightning.activity.MainActivity.class), 102);
        }
        // The drawer closes for every item, including exit.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
    
    @Override
    public void onDestroy() {
        // Ad cleanup has its own try so a failure there cannot skip unregistering the receiver.
        try {
            if (interstitialAd != null) {
                interstitialAd.onActivityDestroyed();
            }
            if (AdManager.adView != null) {
                AdManager.adView.destroy();
            }
            if (bannerAd != null) {
                bannerAd.onActivityDestroyed();
            }
        } catch (Exception e) {
        }
        try {
            downloadInfoMap.clear();
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered; that is swallowed here.
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
        // Reached even when either block throws.
        super.onDestroy();
    }
    
    private void removeDownload(final DownloadInfo dInfo) {
        try {
            // Map errors are swallowed so the nav titles and pages still refresh.
            try {
                synchronized (downloadInfoMap) {
                    // Entries are keyed by DownloadInfo.getId().
                    if (downloadInfoMap.containsKey(dInfo.getId())) {
                        downloadInfoMap.remove(dInfo.getId());
                    }
                }
            } catch (Throwable e) {
            }
            updateNavTitles();
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, false);
        } catch (Exception e) {
        }
    }
    
    private void removeFinishedDownloads() {
        try {
            final List<String> removeList = new ArrayList<String>();
            try {
                synchronized (downloadInfoMap) {
                    for (Map.Entry<String, DownloadInfo> entry : downloadInfoMap.entrySet()) {
                        if (entry.getValue().isCompleted()) {
                            removeList.add(entry.getKey());
                        }
                    }
                    for (String key : removeList) {
                        // Keys are collected first and removed in a second loop because removing
                        // from a HashMap while iterating its entrySet throws
                        // ConcurrentModificationException.
                        downloadInfoMap.remove(key);
                    }
                }
            } catch (Throwable e) {
            }
            updateNavTitles();
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, false);
        } catch (Exception e) {
        }
    }
    
    private void clearAllDownloads() {
        try {
            try {
                synchronized (downloadInfoMap) {
                    downloadInfoMap.clear();
                }
            } catch (Throwable e) {
            }
            updateNavTitles();
            // Unlike the other removal paths, this refresh passes true.
            pagerAdapter.filterAllPages(selectedPosition, currentSection, sortId, searchText, true);
        } catch (Exception e) {
        }
    }
}
