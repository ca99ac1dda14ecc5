package idm.internet.download.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privito.sdk.banner.BannerAd;
import com.infinity.downloadmanager.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.DownloadSorter;
import unnamed.DownloadTask;
import unnamed.BackgroundTask;
import unnamed.DialogAction;
import unnamed.MaterialDialog;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;
import unnamed.AppUtils;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    private BannerAd bannerAd;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private IntentFilter intentFilter;
    private String downloadFolder;
    private ImageView emptyImage;
    private DrawerLayout drawerLayout;
    private DownloadReceiver downloadReceiver = new DownloadReceiver();
    private HashMap<String, DownloadInfo> downloadMap = new HashMap<>();
    private HashMap<String, DownloadTask> taskMap = new HashMap<>();
    private int currentSection = 0;
    /**
     * Volatile so a change made on one thread is seen by reads on another.
     */
    private volatile int sortId = R.id.date_desc;
    public final int mode;
    private String savedText;
    private boolean enabled;
    private boolean active;

    class LinkEntry
    {
        public String url;
        public boolean selected;

        public LinkEntry(String url, boolean selected)
        {
            this.url = url;
            this.selected = selected;
        }
    }

    public static class DownloadListFragment extends Fragment
    {
        private int sectionNumber;
        private ListView listView;
        private TextView emptyText;
        private LinearLayout emptyLayout;
        private String searchText;
        
        DownloadListAdapter adapter;
      
        private int sortId = R.id.date_desc;
        /**
         * Built with the default sort. updateDownloads asks it for a comparator per call, so later
         * sort changes do not need a new sorter.
         */
        private DownloadSorter sorter = new DownloadSorter(sortId);
        private boolean dirty = false;
        private final int lastRemoved;

        static class ViewHolder
        {
            public ProgressView progressView;
            public ImageView iconView;
            public TextView nameText;
            public TextView sizeText;
            public TextView detail;
            public TextView pathText;
            public ImageView actionIcon;
            public LinearLayout bodyLayout;
            public LinearLayout actionLayout;

            private ViewHolder() {}
        }
        
        class BusyTask extends BackgroundTask
        {
            private MaterialDialog.Builder dialogBuilder;
            private MaterialDialog dialog;
            
            @Override
            protected void onPostExecute(Object result)
            {
                // The result is cast to Void, so the task must finish with null; any other object
                // throws ClassCastException here.
                dismissDialog((Void) result);
            }
            
            /**
             * Locks orientation until dismissDialog restores it. SCREEN_ORIENTATION_LOCKED exists
             * only from API 18 (JELLY_BEAN_MR2), so older devices fall back to NOSENSOR. The
             * fragment must be attached when this runs, since getActivity() is used.
             */
            public BusyTask()
            {
            	// keep the screen orientation fixed while the progress dialog is shown
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            	else
            		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            	
            	dialogBuilder = new MaterialDialog.Builder(getActivity())
            	.b(false)
            	.a(false)
            	.a(true, 0)
            	.a(getString(R.string.working))
            	.b(getString(R.string.please_wait));

            	dialog  = dialogBuilder.d();
            }
            
            /**
             * Clears the orientation lock set in the constructor. Both steps are needed, or the
             * screen stays locked after the dialog closes.
             */
            protected void dismissDialog(Void result)
            {
            	dialog.dismiss();
            	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        
        private void handleMenuAction(final DownloadInfo downloadInfo, MenuItem item)
		{
			if(item.getItemId() == R.id.action_refresh)
			{
				new MaterialDialog.Builder(getActivity())
				.a(getString(R.string.refresh_link) + "!")
				.a(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
				.a(getString(R.string.new_download_link), "", false, new MaterialDialog.InputCallback() {
					@Override
					public void a(MaterialDialog materialDialog, CharSequence charSequence) {

					}
				})
				.c(getString(R.string.start))
				.d(getString(R.string.update))
				.e(getString(R.string.action_cancel))
				.b(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void a(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
						dialog.dismiss();
					}
				})
				.a(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void a(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
						// The link is read from the dialog's input at click time, since the input
						// callback does nothing. Saves the new link and starts the download at
						// once.
						downloadInfo.setUri(dialog.g().getText().toString());
						DownloadManager.getInstance().getStore().update(downloadInfo);
						DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
						dialog.dismiss();
					}
				})
				.c(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void a(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
						try
						{
							// Saves the new link and sets the state to 0 without starting. A
							// failure is shown as an error and the dialog still closes.
							downloadInfo.setUri(dialog.g().getText().toString()).setState(0);
							DownloadManager.getInstance().getStore().update(downloadInfo);
						}
						catch (Exception ex)
						{
							AppUtils.showError(getActivity().getApplicationContext(), ex.getMessage());
						}

						dialog.dismiss();
					}
				})
				.d();
			}
			else if(item.getItemId() == R.id.action_redownload)
			{
				// Resets the record first, then deletes the old file and drops any running task.
				// Failures in those two steps are ignored so the restart below always happens.
				downloadInfo.reset();

				try
				{
					AppUtils.deleteFile(getActivity().getApplicationContext(), downloadInfo);
				}
				catch(Exception th) 
				{

				}

				try
				{
					DownloadManager.getInstance().removeTask(downloadInfo.getKey());
				}
				catch(Throwable ignored)
				{
				}

				DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
			}

			else if(item.getItemId() == R.id.action_remove)
			{          		
				new MaterialDialog.Builder(getActivity())
				.a(getString(R.string.confirm))
				.a(new String[]{getString(R.string.delete_file_from_storage)})
				.a(null, new MaterialDialog.ListCallbackMultiChoice(){
					@Override
					public boolean a(MaterialDialog dialog, Integer[] which, CharSequence[] text)
					{
						return false; 
					}
				})
				.b(getString(R.string.delete_download, getString(R.string.my_app_name)))
				.c(getString(R.string.action_delete))
				.e(getString(R.string.action_no))
				.a(new MaterialDialog.SingleButtonCallback(){
					@Override
					public void a(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						// The file is deleted from storage only when the single checkbox is
						// ticked, meaning any selection at all.
						DownloadService.deleteDownload(getActivity().getApplicationContext(), downloadInfo, dialog.j() != null && dialog.j().length > 0);

						try
						{
							// The list is updated only when hosted by MainActivity. Errors are
							// swallowed because the service call above has already run.
							if(getActivity() instanceof MainActivity)
								((MainActivity) getActivity()).removeDownload(downloadInfo);
						}
						catch(Exception e){}
					}
				})
				.d();
			}

			else if(item.getItemId() == R.id.action_properties)
			{
				final  View customView =  getActivity().getLayoutInflater().inflate(R.layout.download_property, null, false);

				final TextView name = (TextView) customView.findViewById(R.id.name);
				final TextView page = (TextView) customView.findViewById(R.id.page);
				final TextView url = (TextView) customView.findViewById(R.id.url);
				final TextView path = (TextView) customView.findViewById(R.id.path);
				final TextView size = (TextView) customView.findViewById(R.id.size);
				final TextView finished = (TextView) customView.findViewById(R.id.finished);
				final TextView date = (TextView) customView.findViewById(R.id.date);
				final TextView resume = (TextView) customView.findViewById(R.id.resume);
				resume.setText(downloadInfo.getResume().describe(getActivity().getApplicationContext()));

				// The page row stays hidden unless the download has a custom referer.
				if(downloadInfo.hasCustomReferer())
				{
					page.setText(downloadInfo.getReferer(false));
					customView.findViewById(R.id.pageLL).setVisibility(View.VISIBLE);

					page.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PopupMenu copy = new PopupMenu(getActivity(), view);
							copy.getMenu().add(1, 1, 1, getString(R.string.copy_page_url_clipboard));
							copy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									if (item.getItemId() == 1) {
										if (AppUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getReferer(false)))
										{
											AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.copy_page_url_clipboard_success));
										}
										else
										{
											AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.copy_page_url_clipboard_failure));
										}

									}

									return true;
								}
							});
							copy.show();
						}
					});
				}

				// The name is copyable only when it is non-empty. The URL and path are always
				// copyable.
				if(!AppUtils.isEmpty(downloadInfo.getName()))
				{
					name.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PopupMenu copy = new PopupMenu(getActivity(), view);
							copy.getMenu().add(1, 1, 1, getString(R.string.copy_filename_clipboard));
							copy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									if (item.getItemId() == 1) {
										if (AppUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getName()))
										{
											AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.copy_filename_clipboard_success));
										}
										else
										{
											AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.copy_filename_clipboard_failure));
										}
									}

									return true;
								}
							});
							copy.show();
						}
					});
				}

				url.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PopupMenu copy = new PopupMenu(getActivity(), view);
						copy.getMenu().add(1, 1, 1, getString(R.string.copy_link_clipboard));
						copy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if (item.getItemId() == 1) {
									if (AppUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getUri()))
									{
										AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.download_link_copied));
									}
									else
										AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.download_link_not_copied));
								}

								return true;
							}
						});
						copy.show();
					}
				});

				path.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PopupMenu copy = new PopupMenu(getActivity(), view);
						copy.getMenu().add(1, 1, 1, getString(R.string.copy_path_clipboard));
						copy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if (item.getItemId() == 1) {
									if (AppUtils.copyToClipboard(getActivity().getApplicationContext(), AppUtils.getDisplayPath(getActivity().getApplicationContext(), downloadInfo.getDir())))
										AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.copy_path_clipboard_success));
									else
										AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.copy_path_clipboard_failure));
								}

								return true;
							}
						});
						copy.show();
					}
				});

				name.setText(downloadInfo.getName());
				url.setText(downloadInfo.getUri());
				path.setText(AppUtils.getDisplayPath(getActivity().getApplicationContext(), downloadInfo.getDir()));

				// A length of zero or less is shown as unknown. For example, 2048 shows the
				// formatted size followed by the raw count of 2048 bytes.
				if(downloadInfo.getLength() > 0) {
					size.setText(AppUtils.formatSize(downloadInfo.getLength()) + " (" + getString(R.string.n_bytes, downloadInfo.getLength() + "") + ")");
				}
				else
				{
					size.setText(getString(R.string.unknown));
				}

				// Downloaded bytes are always shown, even when 0.
				finished.setText(AppUtils.formatSize(downloadInfo.getDownloaded()) + " (" + getString(R.string.n_bytes, downloadInfo.getDownloaded() + "") + ")");
				date.setText(AppUtils.getDisplayDate(getActivity().getApplicationContext(), downloadInfo));


				// The MD5 is read on its own thread so a large file does not block the UI. The
				// thread is stopped in the dismiss listener below.
				final HandlerThread thread = new HandlerThread("Md5Thread");

				// A completed download gets open, share and close buttons. Otherwise only a close
				// button is shown, and its handler just dismisses the dialog.
				final MaterialDialog mainDialog = new MaterialDialog.Builder(getActivity())
						.a(getString(R.string.properties) + "!")
						.a(customView, false)
						.c(downloadInfo.isCompleted() ? getString(R.string.action_open) : getString(R.string.close))
						.e(downloadInfo.isCompleted() ? getString(R.string.close) : null)
						.d(downloadInfo.isCompleted() ? getString(R.string.action_share) : null)
						.c(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void a(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
								try {
									AppUtils.shareFile(getActivity().getApplicationContext(), downloadInfo);
								} catch (Exception e) {
									AppUtils.showError(getActivity().getApplicationContext(), e.getMessage());
								}
							}
						})
						.a(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void a(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {

								try {
									if (downloadInfo.isCompleted()) {
										AppUtils.openFile(getActivity().getApplicationContext(), downloadInfo);
									} else {
										dialog.dismiss();
									}
								} catch (Exception ex) {
									AppUtils.showError(getActivity().getApplicationContext(), ex.getMessage());
								}

							}
						})
						.a(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								try {
									// quitSafely exists only from API 18. Either call lets a
									// digest that is already running finish, and its result is
									// then dropped by the isShowing check.
									if (Build.VERSION.SDK_INT >= 18)
										thread.quitSafely();
									else
										thread.quit();
								} catch (Throwable ignored) {
								}

							}
						})
						.d();

				// the checksum is computed off the UI thread and filled in once ready
				try {
					thread.start();
					Handler handler = new Handler(thread.getLooper());

					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// If the fragment has been detached, getActivity() returns null
								// and the throw is swallowed, so the MD5 field simply stays
								// unfilled.
								final String md5checksum = AppUtils.getMd5(getActivity().getApplicationContext(), downloadInfo);

								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// The digest can finish after the dialog has closed.
											// In that case it is skipped rather than written into
											// a dismissed view.
											if (!mainDialog.isShowing() || mainDialog.h() == null)
												return;

											TextView md5 = (TextView) mainDialog.h().findViewById(R.id.md5);

											if (md5 == null)
												return;

											md5.setText(md5checksum);

											md5.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													PopupMenu copy = new PopupMenu(getActivity(), view);
													copy.getMenu().add(1, 1, 1, getString(R.string.copy_md5_clipboard));
													copy.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
														@Override
														public boolean onMenuItemClick(MenuItem item) {
															if (item.getItemId() == 1) {
																if (AppUtils.copyToClipboard(getActivity().getApplicationContext(), md5checksum))
																	AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.copy_md5_clipboard_success));
																else
																	AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.copy_md5_clipboard_failure));
															}

															return true;
														}
													});
													copy.show();
												}
											});

										} catch (Throwable ignored) {
										}
									}
								});
							} catch (Throwable th) {
							}

						}
					});
				} catch (Throwable ignored) {
				}

			}
			else if(item.getItemId() == R.id.action_resume)
			{
				DownloadService.startDownload(getActivity().getApplicationContext(), downloadInfo);
			}
			else if(item.getItemId() == R.id.action_redownload_additional)
			{
				((MainActivity) getActivity()).showDownloadDialog(downloadInfo, false, true, null, null);
			}
			else if(item.getItemId() == R.id.action_copy_url)
			{
				if(AppUtils.copyToClipboard(getActivity().getApplicationContext(), downloadInfo.getUri()))
				{
					AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.download_link_copied));
				}
				else
				{
					AppUtils.showError(getActivity().getApplicationContext(), getString(R.string.download_link_not_copied));
				}
			}
			else if(item.getItemId() == R.id.action_refresh_browser)
			{
				// Opens the in-app browser at the referer with the download attached. Its result
				// comes back with request code 102.
				startActivityForResult(new Intent(getActivity().getApplicationContext(), acr.browser.lightning.activity.MainActivity.class)
						.putExtra("extra_download_info", downloadInfo)
						.setData(Uri.parse(downloadInfo.getReferer(true))), 102);
			}
			else if(item.getItemId() == R.id.action_change_settings)
			{
				List<Integer> selections = new ArrayList<>();

				if(downloadInfo.isWifiOnly())
					selections.add(0);

				if(downloadInfo.isRetry())
					selections.add(1);

				// Indices 0 and 1 must match the order of the items below. When nothing is
				// preselected, null is passed instead of an empty array.
				Integer[] integers = selections.size() > 0 ? selections.toArray(new Integer[selections.size()]) : null;

				new MaterialDialog.Builder(getActivity())
						.a(getString(R.string.change_settings) + "!")
						.a(new String[]{
							getString(R.string.wifi_only),
							getString(R.string.retry),
							getString(R.string.remove_speed_limit)
						})
						.a( integers, new MaterialDialog.ListCallbackMultiChoice(){
							@Override
							public boolean a(MaterialDialog dialog, Integer[] which, CharSequence[] text)
							{
								return false;
							}
						})
						.e(getString(R.string.action_cancel))
						.c(getString(R.string.action_ok))
						.a(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void a(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
								List<Integer> temp = new ArrayList<>();
								if(dialog.j() != null)
								{
									for(int i : dialog.j())
									{
										temp.add(i);
									}
								}


								// Unticked items switch Wi-Fi-only and retry off, because both
								// flags are set from the current ticks every time.
								downloadInfo.setWifiOnly(temp.contains(0))
										.setRetry(temp.contains(1));

								// Ticking the third item sets the limit to 10240. Leaving it
								// unticked keeps the current limit as is.
								if(temp.contains(2))
									downloadInfo.setSpeedLimit(10240);

								// The change is saved even when nothing was altered.
								DownloadManager.getInstance().getStore().save(downloadInfo);

								AppUtils.showInfo(getActivity().getApplicationContext(), getString(R.string.download_settings_changed));
							}
						})
						.d();
			}
		}

        /**
         * The argument keys must match the ones read when the fragment restores its state.
         */
        public static DownloadListFragment newInstance(int sectionNumber, int sortId, ArrayList<DownloadInfo> downloadList)
        {
            DownloadListFragment fragment = new DownloadListFragment();
            Bundle args = new Bundle();
            args.putInt("sort_id", sortId);
            args.putInt("section_number", sectionNumber);
            args.putSerializable("download_list", downloadList);
            fragment.setArguments(args);
            return fragment;
        }
        
        /**
         * Rebuilds the visible list from downloadInfos by applying search text, then time period,
         * then sort. resetSelection true clears all selections; otherwise only selections for
         * vanished keys are dropped.
         */
        public void updateDownloads(List<DownloadInfo> downloadInfos, int time, int sortId, String searchText, boolean resetSelection)
        {
            this.sortId = sortId;
            this.searchText = searchText;

            // The adapter is emptied and refilled on every call, so it never keeps rows from the
            // previous list.
            adapter.clear();
            dirty = false;
            if(resetSelection)
            	adapter.selectedInfos.clear();
            else
            {
            	// Keeps a selection only while its key is still in the new list. This runs before
            	// the search and time filters, so a selected download hidden by a filter stays
            	// selected.
            	List<String> remove = new ArrayList<>();
            	
            	for(String key : adapter.selectedInfos.keySet())
            	{
            		boolean b = false;
            		
            		for(DownloadInfo info : downloadInfos)
            		{
            			if(info.getKey().equals(key))
            			{
            				b = true;
            				break;
            			}
            		}
            		
            		if(!b)
            		{
            			remove.add(key);
            		}
            	}
            	
            	for(String key : remove)
            		adapter.selectedInfos.remove(key); // drop selections whose download is no longer listed
            	
            	remove.clear();
            }

            for(DownloadInfo downloadInfo : downloadInfos)
            {
                // Only the name is lowercased, so matching needs searchText in lower case. While a
                // search is active, downloads with no name are left out.
                if((AppUtils.isEmpty(searchText) || (!AppUtils.isEmpty(downloadInfo.getName()) && downloadInfo.getName().toLowerCase().contains(searchText)))) {

                    // time picks the period: 0 today, 1 yesterday, 2 this week, 3 this month, 4
                    // everything. Any other value lists nothing.
                    if (time == 0)
                    {
                        if (AppUtils.isToday(downloadInfo.getAddedOn()))
                            adapter.add(downloadInfo);
                    } else if (time == 1)
                    {
                        if (AppUtils.isYesterday(downloadInfo.getAddedOn()))
                            adapter.add(downloadInfo);
                    } else if (time == 2)
                    {
                        if (AppUtils.isThisWeek(downloadInfo.getAddedOn()))
                            adapter.add(downloadInfo);
                    } else if (time == 3)
                    {
                        if (AppUtils.isThisMonth(downloadInfo.getAddedOn()))
                            adapter.add(downloadInfo);

                    } else if (time == 4)
                    {
                        adapter.add(downloadInfo);
                    }
                }
            }

            // With no rows, the list is hidden and the empty text is shown. The extra empty layout
            // is shown only in section 1.
            if(adapter.getCount() == 0)
            {
                emptyText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(sectionNumber == 1? View.VISIBLE : View.GONE);
            }
            else
            {
                // Sorts only non-empty results, with the comparator for the sortId passed in
                // rather than the one the sorter was built with.
                adapter.sort(sorter.getComparator(sortId));
                emptyText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }

            // Empties the caller's list after copying, so callers must not reuse downloadInfos
            // after this call.
            downloadInfos.clear();
            adapter.notifyDataSetChanged();
        }
    }
}
