/*
 * Turns a browser download request into a DownloadInfo, then lets the user confirm, edit and start
 * or queue it through a chain of dialogs. onDownloadStart either offers to reuse an already
 * detected DownloadInfo, opens showDownloadDialog directly, or first runs ConnectTask, which calls
 * fetchFileInfo to probe the server with a ranged GET before opening the same dialog.
 * showDownloadDialog fills the form from the DownloadInfo. Its Start and Add buttons copy the form
 * back into that object, check for a duplicate URI or an existing file, and then hand the entry to
 * DownloadService or to the DownloadManager queue. The tab module, the optional detected entry and
 * the default folder are kept in fields that the dialogs and the background task read.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.infinity.downloadmanager.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.DownloadService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Acts as a WebView download listener; each onDownloadStart call builds a fresh DownloadInfo
 * unless the user chooses to update the one held in the downloadInfo field.
 */
public class DownloadDialogListener implements DownloadListener {
	
	/**
	 * Previously detected download, compared against each new request; it may be null, and both
	 * the match condition and the hidden-flag lookup in onDownloadStart check for that before
	 * reading it.
	 */
	private DownloadInfo downloadInfo;
	/**
	 * Base folder read from settings once, in the constructor; category subfolders are appended to
	 * it for each download, so a later settings change is not seen by this listener.
	 */
	private String downloadDir;
	/**
	 * Supplies the context, the activity that hosts every dialog, and the current page URL used as
	 * the referer of new entries.
	 */
	private BookmarkModule tabView;

	/**
	 * The default folder is read here, so tabView must already be able to return a context when
	 * the listener is created.
	 */
	public DownloadDialogListener(BookmarkModule tabView, DownloadInfo downloadInfo) {
		this.tabView = tabView;
		this.downloadInfo = downloadInfo;
		
		downloadDir = AppUtils.getSettings(tabView.getContext()).getDefaultFolder();
	}
	

	/**
	 * The server-reported MIME type may be empty. The method derives a file name and type, then
	 * picks one of three routes: offer to update the known download when this request matches it,
	 * probe the server first, or open the dialog at once.
	 */
	@Override
	public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, String mimetype,
			final long contentLength) {

		try {

			// Recovers a MIME type from a mime query parameter when none was supplied. Example:
			// for ...?id=3&mime=video%2Fmp4&x=1 the &mime= match yields video%2Fmp4&x=1, cutting
			// at & gives video%2Fmp4, and decoding gives video/mp4.
			if (AppUtils.isEmpty(mimetype)) {
				try {
					if (url.contains("?")) {
						// Only the part from the last question mark onward is searched, so an
						// earlier ? in the URL is ignored.
						String tUrl = url.substring(url.lastIndexOf("?"));
						
						final String mime = "&mime=";
						int index = tUrl.indexOf(mime);
						if(index != -1) {
							mimetype = tUrl.substring(index + mime.length());
							if (mimetype.contains("&"))
								mimetype = mimetype.substring(0, mimetype.indexOf("&"));
							if (mimetype.contains("#"))
								mimetype = mimetype.substring(0, mimetype.indexOf("#"));
						} else if(tUrl.startsWith("?mime=")) {
							// Handles mime as the first query parameter, which the &mime= search
							// above cannot match because it is preceded by ? instead of &.
							mimetype = tUrl.substring("?mime=".length());
							if (mimetype.contains("&"))
								mimetype = mimetype.substring(0, mimetype.indexOf("&"));
							if (mimetype.contains("#"))
								mimetype = mimetype.substring(0, mimetype.indexOf("#"));
						}
					
						
						// If the UTF-8 decode fails, the still-encoded value is kept rather than
						// dropped.
						if(!AppUtils.isEmpty(mimetype)) {
							try {
								mimetype = URLDecoder.decode(mimetype, "UTF-8");
							} catch (Exception e) {

							}
						}
					}
				} catch (Exception e) {
					// Any failure during extraction leaves an empty MIME type, so the cleaning and
					// naming steps below see an empty type instead of a partial one.
					mimetype = "";
				}

			}

			// The cleaned type drives the file name and the match check, while getFileType below
			// receives the raw, uncleaned value together with the derived name.
			String sMimeType = AppUtils.cleanContentType(mimetype);
			final String fileName = AppUtils.getFileName(url, contentDisposition, sMimeType, null);
			final int type = AppUtils.getFileType(fileName, mimetype);

			/**
			 * Check if we have already detected this link ?
			 */
			if (downloadInfo != null && !AppUtils.isEmpty(url) && !AppUtils.isEmpty(sMimeType) && contentLength > 0
					&& AppUtils.isSameLink(url, downloadInfo.getReferer(true)) && contentLength == downloadInfo.getLength()
					&& AppUtils.isSameMimeType(sMimeType, downloadInfo.getContentType())) {

				// The request counts as the detected download only when the URL, the cleaned type
				// and a positive length are all present, the URL matches the stored referer link,
				// and both length and type match. For example, a 5000-byte video/mp4 request
				// matches a stored 5000-byte video/mp4 entry. The prompt is not cancelable, so the
				// user must pick OK or Close.
				new MaterialDialog.Builder(tabView.getActivity()).cancelable(false)
						.title(tabView.getContext().getString(R.string.files_detected))
						.content(tabView.getContext().getString(R.string.possible_download_link))
						.items(new String[] { tabView.getContext().getString(R.string.update_existing_link), tabView.getContext().getString(R.string.add_new_download) })
						.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
	
							@Override
							public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence text) {
								// The row is not acted on here; the OK handler reads the chosen
								// row through getSelectedIndex.
								return false;
							}
						}).positiveText(tabView.getContext().getString(R.string.action_ok)).negativeText(tabView.getContext().getString(R.string.close))
						.onPositive(new MaterialDialog.SingleButtonCallback() {
	
							@Override
							public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
								// Row 0 reuses the stored DownloadInfo with only its URI replaced
								// and starts it at once, without the edit form. Row 1 builds a new
								// entry from this request and opens the form.
								if (materialDialog.getSelectedIndex() == 0) {
	
									// Update the detected download with this link
									downloadInfo.setUri(url);
									// The stored entry starts with its own name, folder and
									// options; only the URI comes from this request.
									DownloadService.startDownload(tabView.getContext(), downloadInfo);
									AppUtils.showInfo(tabView.getContext(),
											tabView.getContext().getString(R.string.downloading_file, downloadInfo.getName()));
	
								} else if (materialDialog.getSelectedIndex() == 1) {
	
									// Start client file download
									DownloadInfo downloadInfo = new DownloadInfo(true).setDir(downloadDir + AppUtils.getCategoryFolder(tabView.getContext(), type, DownloadDialogListener.this.downloadInfo.isHidden()))
											.setName(fileName).setUri(url).setReferer(tabView.getUrl()).setContentType(sMimeType)
											.setType(type).setUserAgent(userAgent)
											.setMaxRetries(AppUtils.getSettings(tabView.getContext()).getRetryCount())
											.setRetry(AppUtils.getSettings(tabView.getContext()).isRetry())
											.setWifiOnly(AppUtils.getSettings(tabView.getContext()).isWifiOnly())
											.setThreadCount(AppUtils.getSettings(tabView.getContext()).getDownloadPart(), true)
											.setSpeedLimit(AppUtils.getSettings(tabView.getContext()).getSpeedLimit())
											.setLength(contentLength);
	
									// The new entry takes its hidden flag from the stored
									// download, so its category folder follows the detected
									// entry's visibility. Passing true means the form will not ask
									// about a duplicate URI.
									showDownloadDialog(downloadInfo, true);
	
								}
							}
						}).show();
	
			} else {
	
				// Start client file download
				DownloadInfo downloadInfo = new DownloadInfo(true).setDir(downloadDir + AppUtils.getCategoryFolder(tabView.getContext(), type, this.downloadInfo != null ? this.downloadInfo.isHidden() : false))
						.setName(fileName).setUri(url).setReferer(tabView.getUrl()).setContentType(sMimeType).setType(type)
						.setUserAgent(userAgent)
						.setMaxRetries(AppUtils.getSettings(tabView.getContext()).getRetryCount())
						.setRetry(AppUtils.getSettings(tabView.getContext()).isRetry())
						.setWifiOnly(AppUtils.getSettings(tabView.getContext()).isWifiOnly())
						.setThreadCount(AppUtils.getSettings(tabView.getContext()).getDownloadPart(), true)
						.setSpeedLimit(AppUtils.getSettings(tabView.getContext()).getSpeedLimit()).setLength(contentLength);
	
				// Lets fetch the information from url if name is null or contains
				// no extension
				if (AppUtils.isEmpty(downloadInfo.getName())) {
					// ConnectTask shows a progress dialog, runs fetchFileInfo and then opens
					// showDownloadDialog with whatever the probe learned.
					new ConnectTask(downloadInfo).start();
				} else if (!downloadInfo.getName().contains(".")) {
					// A name with no dot is also probed, because fetchFileInfo rebuilds the name
					// from the response's Content-Disposition and final URL.
					new ConnectTask(downloadInfo).start();
				} else {
					// The extension keeps its dot, e.g. movie.php gives .php, so probeExtensions
					// is matched against dotted values.
					String ext = downloadInfo.getName().substring(downloadInfo.getName().lastIndexOf("."));
					if (AppUtils.probeExtensions.contains(ext)) { // Fetch information for these extensions
						new ConnectTask(downloadInfo).start();
					} else {
						// Show the dialog without fetching information
						showDownloadDialog(downloadInfo, false);
					}
				}
			}
		} catch (Throwable t) {
			// Any failure while parsing or building the entry ends here with an error showing the
			// throwable's message, and no form is opened.
			AppUtils.showError(tabView.getContext(), t.getMessage());
		}

	}

	/**
	 * Shows the new download dialog
	 * 
	 * @param existing
	 *            - Skips the duplicate download check
	 */
	public void showDownloadDialog(DownloadInfo downloadInfo, boolean existing) {

		// Fills the new-download form from downloadInfo and wires its buttons. The listeners
		// capture downloadInfo and the views, and each button writes the form back into that same
		// object before starting or queuing it. The connected flag is cleared before the form is
		// built.
		downloadInfo.setConnected(false);

		/**
		 * Prepare the layout
		 */
		View customView = tabView.getActivity().getLayoutInflater().inflate(R.layout.new_download, null, false);

		// The views are final so that the listeners and button callbacks below can still read them
		// after this method returns.
		final MaterialEditText link = (MaterialEditText) customView.findViewById(R.id.link);
		final MaterialEditText save = (MaterialEditText) customView.findViewById(R.id.save);
		final MaterialEditText location = (MaterialEditText) customView.findViewById(R.id.location);
		final SeekBar threadNum = (SeekBar) customView.findViewById(R.id.sliderThreadNum);
		final TextView speedText = (TextView) customView.findViewById(R.id.speedText);
		final TextView linkText = (TextView) customView.findViewById(R.id.linkText);
		final ImageView browse = (ImageView) customView.findViewById(R.id.fmDestBrowse);
		final MaterialBetterSpinner category = (MaterialBetterSpinner) customView.findViewById(R.id.category);
		final TextView threadText = (TextView) customView.findViewById(R.id.threadText);
		final TextView size = (TextView) customView.findViewById(R.id.size);
		final TextView user = (TextView) customView.findViewById(R.id.user);
		final TextView pass = (TextView) customView.findViewById(R.id.pass);
		final LinearLayout advanceLayout = (LinearLayout) customView.findViewById(R.id.advanceSection);
		final LinearLayout content = (LinearLayout) customView.findViewById(R.id.content);
		final MaterialProgressBar progressWheel = (MaterialProgressBar) customView.findViewById(R.id.progressWheel);
		final FrameLayout nav_nf = (FrameLayout) customView.findViewById(R.id.native_ad_view);
		final CheckBox advance = (CheckBox) customView.findViewById(R.id.cbAdvanceOption);
		final CheckBox wifi = (CheckBox) customView.findViewById(R.id.cbWifi);
		final CheckBox retry = (CheckBox) customView.findViewById(R.id.cbRetry);
		final CheckBox proxy = (CheckBox) customView.findViewById(R.id.cbProxy);
		final CheckBox cbHidden = (CheckBox) customView.findViewById(R.id.cbHidden);

		// This form hides category selection, folder browsing and the whole authentication block,
		// and locks the link and location fields. The location can therefore change only through
		// the SD card and hidden checkboxes.
		customView.findViewById(R.id.categoryHead).setVisibility(View.GONE);
		browse.setVisibility(View.GONE);
		link.setEnabled(false);
		category.setVisibility(View.GONE);
		customView.findViewById(R.id.auth_head).setVisibility(View.GONE);
		customView.findViewById(R.id.auth_body_user).setVisibility(View.GONE);
		customView.findViewById(R.id.auth_body_pass).setVisibility(View.GONE);
		customView.findViewById(R.id.auth_body_save_pass).setVisibility(View.GONE);
		customView.findViewById(R.id.auth_body_user_agent).setVisibility(View.GONE);
		location.setEnabled(false);

		link.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		link.setSingleLine(true);
		save.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		save.setSingleLine(true);
		location.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		location.setSingleLine(false);
		location.setMaxLines(3);

		save.setText(downloadInfo.getName());

		final CheckBox saveSDcard = (CheckBox) customView.findViewById(R.id.cbSdcard);
		// The box starts checked when the entry already uses a document-tree directory that is not
		// under the primary external storage tree prefix.
		saveSDcard.setChecked(downloadInfo.usesDocumentFile() && !downloadInfo.getDir().startsWith("content://com.android.externalstorage.documents/tree/primary"));

		// Both folder settings are read once here and captured by the checkbox listeners; saf is
		// compared with a content tree URI prefix below, while storage is treated as a file path.
		final String saf = AppUtils.getSettings(tabView.getContext()).getDownloadFolderSaf();
		final String storage = AppUtils.getSettings(tabView.getContext()).getDownloadFolder();

		cbHidden.setChecked(downloadInfo.isHidden());
		// Toggling hidden recomputes the category folder under whichever base is active: the
		// granted tree when the SD card box is visible and checked, otherwise the storage setting
		// if AppUtils.isValidPath accepts it. If neither applies, the flag changes but the
		// location does not.
		cbHidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				downloadInfo.setHidden(isChecked);
				if (saveSDcard.getVisibility() == View.VISIBLE && saveSDcard.isChecked()) {
					String path = saf + AppUtils.getCategoryFolder(tabView.getContext(), downloadInfo.getType(), downloadInfo.isHidden());
					location.setText(AppUtils.getDisplayPath(tabView.getContext(), path));
					// The tag holds the raw path that getTaggedPath reads on submit, while the
					// text only shows getDisplayPath's form of it.
					location.setTag(path);
				} else if (AppUtils.isValidPath(storage)) {
					String path = storage + AppUtils.getCategoryFolder(tabView.getContext(), downloadInfo.getType(), downloadInfo.isHidden());
					location.setText(AppUtils.getDisplayPath(tabView.getContext(), path));
					location.setTag(path);
				}
			}
		});

		// The granted-directory option is offered only from Lollipop on; on older releases the SD
		// card box keeps its layout state and gets no listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop or higher

			// Has user granted directory for usage ?

			if (!AppUtils.isEmpty(saf) && !saf.startsWith("content://com.android.externalstorage.documents/tree/primary")) {

				// The box is offered when this path is empty or the storage setting is neither
				// equal to it nor below it. E.g. storage /storage/X/Download under /storage/X
				// hides the box, while /storage/X1 shows it, because the test appends / before
				// matching.
				String sdcard = AppUtils.getStoragePath(tabView.getContext(), false);

				// Offer the granted directory only when the storage path lies outside it
				if (!AppUtils.isEmpty(storage) && (AppUtils.isEmpty(sdcard)
						|| AppUtils.isEmpty(storage) || !storage.equals(sdcard) && !storage.startsWith(sdcard + "/"))) {

					// Checking the box switches the location to the granted tree plus the category
					// folder. Unchecking returns it to the storage setting, and if that path fails
					// isValidPath the location stays on the tree path.
					saveSDcard.setVisibility(View.VISIBLE);
					saveSDcard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								String path = saf + AppUtils.getCategoryFolder(tabView.getContext(), downloadInfo.getType(), downloadInfo.isHidden());
								location.setText(AppUtils.getDisplayPath(tabView.getContext(), path));
								location.setTag(path);
							} else if (AppUtils.isValidPath(storage)) {
								String path = storage + AppUtils.getCategoryFolder(tabView.getContext(), downloadInfo.getType(), downloadInfo.isHidden());
								location.setText(AppUtils.getDisplayPath(tabView.getContext(), path));
								location.setTag(path);
							}
						}
					});
				}
			}
		}

		// End Lollipop check

		// Load the ads
		try {
			// Shows a ready native ad inside the form, or hides its container; any exception is
			// swallowed so the form still opens.
			if (AdManager.nativeAd != null && AdManager.nativeAd.isReady()) {
				AdManager.nativeAd.onActivityResumed();
				View nativeView = AdManager.nativeAd.renderAdView();
				
				if (nativeView != null) {
					// Old views are removed first so repeated opens do not stack ad views; the
					// dismiss listener clears the container again.
					nav_nf.removeAllViews();
					nav_nf.addView(nativeView);
					nav_nf.setVisibility(View.VISIBLE);
				} else {
					nav_nf.setVisibility(View.GONE);
				}
				
			} else {
				nav_nf.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

		// Speed limit slider
		if (!downloadInfo.isSpeedLimitActive()) {
			// Without an active limit, the label shows the max string in bold plus the limit
			// description in an orange font tag; Html.fromHtml turns that markup into styled text.
			speedText
					.setText(
							Html.fromHtml(
									tabView.getContext().getString(R.string.speed_limit,
											"<b>" + tabView.getContext().getString(R.string.max) + "</b>") + ". <font color='" + "#F46C36"
											+ "'>" + tabView.getContext().getString(R.string.speed_limit_desc) + "</font>"));
		} else {
			// An active limit is shown through formatWithUnit with the KB unit and /s appended,
			// inside the same markup.
			speedText.setText(Html.fromHtml(
					tabView.getContext().getString(R.string.speed_limit,
							"<b>" + AppUtils.formatWithUnit(downloadInfo.getSpeedLimit(), 1, "KB") + "/s" + "</b>") + ". <font color='"
							+ "#F46C36" + "'>" + tabView.getContext().getString(R.string.speed_limit_desc) + "</font>"));
		}

		// Filesize
		if (downloadInfo.getLength() > 0) {
			// A known size shows the formatted size followed by the exact byte count in
			// parentheses; a zero or negative length shows the unknown string.
			size.setText(AppUtils.formatSize(downloadInfo.getLength()) + " ("
					+ tabView.getContext().getString(R.string.n_bytes, String.valueOf(downloadInfo.getLength())) + ")");
		} else {
			size.setText(tabView.getContext().getString(R.string.unknown));
		}

		// Resume or not ?
		if (downloadInfo.getResume() == TriState.YES) {
			// Resume support comes from fetchFileInfo: a 206 reply sets YES and a 200 reply sets
			// NO. Any other state shows N/A.
			linkText.setText(Html.fromHtml(
					tabView.getContext().getString(R.string.link_resume,
							"<font color='" + AppUtils.colorYes + "'>" + tabView.getContext().getString(R.string.action_yes) + "</font>")));

		} else if (downloadInfo.getResume() == TriState.NO) {
			linkText.setText(Html.fromHtml(
					tabView.getContext().getString(R.string.link_resume,
							"<font color='" + AppUtils.colorNo + "'>" + tabView.getContext().getString(R.string.action_no) + "</font>")));

		} else {
			linkText.setText(Html.fromHtml(tabView.getContext().getString(R.string.link_resume, "N/A")));
		}

		// Only the form content is shown; the layout's progress wheel is hidden in this dialog.
		progressWheel.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);

		// Advance option
		advance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					advanceLayout.setVisibility(View.VISIBLE);
				} else {
					advanceLayout.setVisibility(View.GONE);
				}

			}
		});
		// The listener is attached before this call, so checking the box here also runs it and
		// reveals the advanced section. Reversing the order would leave the section in its layout
		// state.
		advance.setChecked(true);

		// The label starts from the stored count; the seek bar listener then shows progress + 1,
		// so progress 0 means one part.
		threadText.setText(Html.fromHtml(
				tabView.getContext().getString(R.string.no_of_parts, "<b>" + downloadInfo.getThreadCount() + "</b>")));
		try {
			threadNum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Example: dragging to progress 7 shows 8 parts.
					threadText.setText(Html.fromHtml(
							tabView.getContext().getString(R.string.no_of_parts, "<b>" + (progress + 1) + "</b>")));
				}
			});
		} catch (Throwable e) {

		}

		wifi.setChecked(downloadInfo.isWifiOnly());
		retry.setChecked(downloadInfo.isRetry());
		// The proxy box starts off, and its click handler unchecks it again and offers the upgrade
		// dialog. The value copied by setProxy on submit is read from this box.
		proxy.setChecked(false);
		proxy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				proxy.setChecked(false);
				new MaterialDialog.Builder(tabView.getActivity()).cancelable(false)
						.title(tabView.getContext().getString(R.string.upgrade_required))
						.content(tabView.getContext().getString(R.string.upgrade_required_proxy))
						.positiveText(tabView.getContext().getString(R.string.buy_now)).negativeText(tabView.getContext().getString(R.string.close))
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
								// The purchase flow starts only on the positive button; Close just
								// dismisses the prompt.
								AppUtils.startPurchase(tabView.getContext());
							}
						}).show();
			}
		});

		// Check for limit of thread number
		if (downloadInfo.getThreadCount() > threadNum.getMax() + 1 || downloadInfo.getThreadCount() < 1) {
			// The bar covers 1 to max + 1 parts, so an out-of-range count is replaced with the
			// slider's current value plus one. E.g. with max 15, a stored count of 20 or 0 is
			// reset, while 16 is kept.
			downloadInfo.setThreadCount(threadNum.getProgress() + 1, true);
		}
		// Progress equals the count minus one, e.g. 4 parts gives progress 3.
		threadNum.setProgress(downloadInfo.getThreadCount() - 1);

		// The tag carries the real directory for getTaggedPath and the text shows its display
		// form. The disabled link field is still read back on submit.
		location.setTag(downloadInfo.getDir());
		location.setText(AppUtils.getDisplayPath(tabView.getContext(), downloadInfo.getDir()));
		link.setText(downloadInfo.getUri());

		/**
		 * Shows the new download dialog
		 */
		MaterialDialog.Builder builder = new MaterialDialog.Builder(tabView.getActivity()).cancelable(false)
				.title(tabView.getContext().getString(R.string.download_file)).positiveText(tabView.getContext().getString(R.string.start))
				.negativeText(tabView.getContext().getString(R.string.action_cancel)).neutralText(tabView.getContext().getString(R.string.add)).autoDismiss(false)
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					// autoDismiss is off, so no button closes the form by itself. Cancel dismisses
					// it here, and an error while preparing the entry or a Rename choice leaves
					// the form open.
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
						materialDialog.dismiss();
					}
				}).customView(customView, false).dismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Clears the ad container when the form closes, ignoring failures.
						try {
							nav_nf.removeAllViews();
						} catch (Exception e) {
						}
					}
				});

		// The shown dialog is kept so that nested prompts can close the form after their own
		// choice. The Start and Add callbacks are attached to the builder after this call.
		final MaterialDialog mainDialog = builder.show();

		/**
		 * On start download button clicked
		 */
		builder.onPositive(new MaterialDialog.SingleButtonCallback() {

			// Start copies the form into downloadInfo and hands it to DownloadService. When
			// Wi-Fi-only is checked but Wi-Fi is not connected, the copying waits until the
			// warning prompt closes.
			@Override
			public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

				// War Alert
				if (wifi.isChecked() && !AppUtils.isWifiConnected(tabView.getContext())) {
					// The start flow lives in the warning's dismiss listener, so it runs however
					// the prompt closes. Yes unchecks Wi-Fi-only first, so that choice starts the
					// download without the restriction, while No keeps it.
					new MaterialDialog.Builder(tabView.getActivity())
							.content(tabView.getContext().getString(R.string.war_wifi_only_but_not_connected))
							.positiveText(tabView.getContext().getString(R.string.action_yes))
							.negativeText(tabView.getContext().getString(R.string.action_no)).onPositive(new MaterialDialog.SingleButtonCallback() {

								@Override
								public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
									wifi.setChecked(false);
								}
							}).dismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									/**
									 * Initiating download
									 */
									try {
										// The link, the trimmed name and the tagged location are
										// read back from the form, so an edited name replaces the
										// derived one.
										downloadInfo.setUri(link.getText().toString());
										downloadInfo.setName(save.getText().toString().trim());
										downloadInfo.setDir(AppUtils.getTaggedPath(location));

										try {
											// Folder creation errors are ignored and do not stop
											// the start.
											new File(downloadInfo.getDir()).mkdirs();
										} catch (Throwable t) {
										}

										downloadInfo.setWifiOnly(wifi.isChecked());
										downloadInfo.setRetry(retry.isChecked());
										downloadInfo.setProxy(proxy.isChecked());
										downloadInfo.setThreadCount(threadNum.getProgress() + 1, true);

										// The URI is looked up in DownloadManager unless existing
										// is true, as it is when onDownloadStart's add-new choice
										// opened this form.
										if (!existing && DownloadManager.getInstance().hasDownload(downloadInfo.getUri())) {
											/**
											 * Duplicate download exists, what to do now ?
											 */
											new MaterialDialog.Builder(tabView.getActivity())
													.title(tabView.getContext().getString(R.string.download_exists))
													.items(new String[] { tabView.getContext().getString(R.string.do_nothing), tabView.getContext().getString(R.string.add_duplicate_file) })
													.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {

														@Override
														public boolean onSelection(MaterialDialog materialDialog, View view, int i,
																CharSequence text) {
															return false;
														}
													}).positiveText(tabView.getContext().getString(R.string.action_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {

														@Override
														public void onClick(@NonNull MaterialDialog materialDialog,
																@NonNull DialogAction dialogAction) {

															try {

																// Row 1 adds the duplicate under a resolved name.
																// Row 0, the default, starts nothing. Both rows
																// close the prompt and the form.
																if (materialDialog.getSelectedIndex() == 1) {

																	downloadInfo
																			.setName(AppUtils.resolveFileName(tabView.getContext(), downloadInfo, false));

																	try {
																		// Any stored entry with this key is removed first; a
																		// failure here does not stop the start.
																		DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
																	} catch (Throwable t) {
																	}

																	/**
																	 * Start download
																	 */
																	DownloadService.startDownload(tabView.getContext(), downloadInfo);
																	AppUtils.showInfo(tabView.getContext(),
																			tabView.getContext().getString(R.string.downloading_file, downloadInfo.getName()));

																}

															} catch (Throwable t) {

																AppUtils.showError(tabView.getContext(), t.getMessage());

															}

															materialDialog.dismiss();
															mainDialog.dismiss(); // exit the new download dialog

														}

													}).show();

										} else if (downloadInfo.exists(tabView.getContext())) {

											/**
											 * File already exists, what to do now ?
											 */
											new MaterialDialog.Builder(tabView.getActivity())
													.title(tabView.getContext().getString(R.string.file_exists))
													.items(new String[] { tabView.getContext().getString(R.string.add_numbered_file), tabView.getContext().getString(R.string.overwrite_file),
															tabView.getContext().getString(R.string.action_cancel) })
													.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {

														@Override
														public boolean onSelection(MaterialDialog materialDialog, View view, int i,
																CharSequence text) {
															return false;
														}
													}).positiveText(tabView.getContext().getString(R.string.action_ok)).negativeText(tabView.getContext().getString(R.string.action_rename))
													.onNegative(new MaterialDialog.SingleButtonCallback() {
														@Override
														public void onClick(@NonNull MaterialDialog materialDialog,
																@NonNull DialogAction dialogAction) {
															// Rename closes only this prompt and focuses the
															// name field. The form stays open because
															// autoDismiss is off, so the user can edit and press
															// Start again.
															materialDialog.dismiss();
															save.requestFocus();
														}
													}).onPositive(new MaterialDialog.SingleButtonCallback() {

														@Override
														public void onClick(@NonNull MaterialDialog materialDialog,
																@NonNull DialogAction dialogAction) {

															try {

																// Row 0 keeps the old file and starts under a name
																// from resolveFileName with true. Row 1 deletes the
																// old file and starts under the same name. Row 2,
																// Cancel, only closes the prompt and the form.
																if (materialDialog.getSelectedIndex() == 0) {

																	downloadInfo
																			.setName(AppUtils.resolveFileName(tabView.getContext(), downloadInfo, true));

																	try {
																		DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
																	} catch (Throwable t) {
																	}

																	/**
																	 * Start download
																	 */
																	DownloadService.startDownload(tabView.getContext(), downloadInfo);
																	AppUtils.showInfo(tabView.getContext(),
																			tabView.getContext().getString(R.string.downloading_file, downloadInfo.getName()));

																} else if (materialDialog.getSelectedIndex() == 1) {

																	/**
																	 * Delete file, just ignore errors
																	 */
																	try {
																		// Deletion errors are swallowed, so the overwrite
																		// still starts if the old file could not be removed.
																		AppUtils.deleteFile(tabView.getContext(), downloadInfo);
																	} catch (Exception e) {
																	}

																	try {
																		DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
																	} catch (Throwable t) {
																	}

																	/**
																	 * Start download
																	 */
																	DownloadService.startDownload(tabView.getContext(), downloadInfo);
																	AppUtils.showInfo(tabView.getContext(),
																			tabView.getContext().getString(R.string.downloading_file, downloadInfo.getName()));
																}

															} catch (Throwable t) {

																AppUtils.showError(tabView.getContext(), t.getMessage());

															}
															materialDialog.dismiss();
															// Both dialogs close even after an error, because
															// these calls sit outside the try.
															mainDialog.dismiss(); // Exit the new
																							// download
																							// dialog

														}

													}).show();

										} else {

											/**
											 * Download now
											 */
											try {
												DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
											} catch (Throwable t) {
											}

											try {

												// resolveFileName with false runs even with no
												// conflict, and the name it returns is the one that
												// is started and reported.
												downloadInfo.setName(AppUtils.resolveFileName(tabView.getContext(), downloadInfo, false));

												DownloadService.startDownload(tabView.getContext(), downloadInfo);

												AppUtils.showInfo(tabView.getContext(),
														tabView.getContext().getString(R.string.downloading_file, downloadInfo.getName()));

											} catch (Throwable t) {

												AppUtils.showError(tabView.getContext(), t.getMessage());

											}

											// Here materialDialog is the Wi-Fi warning, so the
											// form has to be closed through mainDialog.
											mainDialog.dismiss();

										}
									} catch (Throwable t) {

										/**
										 * Unexpected error while preparing the download
										 */
										new MaterialDialog.Builder(tabView.getActivity())
												.title(tabView.getContext().getString(R.string.title_error) + "!").content(t.getMessage())
												.positiveText(tabView.getContext().getString(R.string.action_ok)).show();

									}

								}
							}).show();

				} else {

					/**
					 * Initiating download
					 */
					try {

						// Same copy-back as the warning path, run at once when Wi-Fi is not
						// required or is already connected.
						downloadInfo.setUri(link.getText().toString());
						downloadInfo.setName(save.getText().toString().trim());
						downloadInfo.setDir(AppUtils.getTaggedPath(location));

						try {
							new File(downloadInfo.getDir()).mkdirs();
						} catch (Throwable t) {
						}

						downloadInfo.setWifiOnly(wifi.isChecked());
						downloadInfo.setRetry(retry.isChecked());
						downloadInfo.setProxy(proxy.isChecked());
						downloadInfo.setThreadCount(threadNum.getProgress() + 1, true);

						// Duplicate handling matches the warning path, and existing skips it in
						// the same way.
						if (!existing && DownloadManager.getInstance().hasDownload(downloadInfo.getUri())) {
							/**
							 * Duplicate download exists, what to do now ?
							 */
							new MaterialDialog.Builder(tabView.getActivity())
									.title(tabView.getContext().getString(R.string.download_exists))
									.items(new String[] { tabView.getContext().getString(R.string.do_nothing), tabView.getContext().getString(R.string.add_duplicate_file) })
									.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {

										@Override
										public boolean onSelection(MaterialDialog materialDialog, View view, int i,
												CharSequence text) {
											return false;
										}
									}).positiveText(tabView.getContext().getString(R.string.action_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {

										@Override
										public void onClick(@NonNull MaterialDialog materialDialog,
												@NonNull DialogAction dialogAction) {

											try {

												// Only row 1 acts; row 0 just closes both dialogs.
												if (materialDialog.getSelectedIndex() == 1) {

													downloadInfo.setName(AppUtils.resolveFileName(tabView.getContext(), downloadInfo, false));

													try {
														DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
													} catch (Throwable t) {
													}

													/**
													 * Start download
													 */
													DownloadService.startDownload(tabView.getContext(), downloadInfo);
													AppUtils.showInfo(tabView.getContext(),
															tabView.getContext().getString(R.string.downloading_file, downloadInfo.getName()));

												}

											} catch (Throwable t) {

												AppUtils.showError(tabView.getContext(), t.getMessage());

											}

											materialDialog.dismiss();
											mainDialog.dismiss(); // exit the new download dialog

										}

									}).show();

						} else if (downloadInfo.exists(tabView.getContext())) {

							/**
							 * File already exists, what to do now ?
							 */
							new MaterialDialog.Builder(tabView.getActivity())
									.title(tabView.getContext().getString(R.string.file_exists)).items(new String[] { tabView.getContext().getString(R.string.add_numbered_file),
											tabView.getContext().getString(R.string.overwrite_file), tabView.getContext().getString(R.string.action_cancel) })
									.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {

										@Override
										public boolean onSelection(MaterialDialog materialDialog, View view, int i,
												CharSequence text) {
											return false;
										}
									}).positiveText(tabView.getContext().getString(R.string.action_ok)).negativeText(tabView.getContext().getString(R.string.action_rename)).onNegative(new MaterialDialog.SingleButtonCallback() {
												@Override
												public void onClick(@NonNull MaterialDialog materialDialog,
														@NonNull DialogAction dialogAction) {
													materialDialog.dismiss();
													save.requestFocus();
												}
											}).onPositive(new MaterialDialog.SingleButtonCallback() {

										@Override
										public void onClick(@NonNull MaterialDialog materialDialog,
												@NonNull DialogAction dialogAction) {

											try {

												// Numbered copy, overwrite or cancel, as in the
												// warning path; an error shows a message and both
												// dialogs still close.
												if (materialDialog.getSelectedIndex() == 0) {

													downloadInfo.setName(AppUtils.resolveFileName(tabView.getContext(), downloadInfo, true));

													try {
														DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
													} catch (Throwable t) {
													}

													/**
													 * Start download
													 */
													DownloadService.startDownload(tabView.getContext(), downloadInfo);
													AppUtils.showInfo(tabView.getContext(),
															tabView.getContext().getString(R.string.downloading_file, downloadInfo.getName()));

												} else if (materialDialog.getSelectedIndex() == 1) {

													/**
													 * Delete file, just ignore errors
													 */

													try {
														// A failed delete is ignored and the overwrite start
														// still proceeds.
														AppUtils.deleteFile(tabView.getContext(), downloadInfo);
													} catch (Exception e) {
													}

													try {
														DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
													} catch (Throwable t) {
													}

													/**
													 * Start download
													 */
													DownloadService.startDownload(tabView.getContext(), downloadInfo);
													AppUtils.showInfo(tabView.getContext(),
															tabView.getContext().getString(R.string.downloading_file, downloadInfo.getName()));
												}

											} catch (Throwable t) {

												AppUtils.showError(tabView.getContext(), t.getMessage());

											}
											materialDialog.dismiss();
											mainDialog.dismiss(); // Exit the new download dialog

										}

									}).show();

						} else {

							/**
							 * Download now
							 */

							try {
								// On this branch the key is removed before resolveFileName runs,
								// while the duplicate and file-exists branches resolve the name
								// first and remove afterwards.
								DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
							} catch (Throwable t) {
							}

							try {

								downloadInfo.setName(AppUtils.resolveFileName(tabView.getContext(), downloadInfo, false));

								DownloadService.startDownload(tabView.getContext(), downloadInfo);
								AppUtils.showInfo(tabView.getContext(),
										tabView.getContext().getString(R.string.downloading_file, downloadInfo.getName()));

							} catch (Throwable t) {

								AppUtils.showError(tabView.getContext(), t.getMessage());

							}

							// In this branch materialDialog is the form itself, so dismissing it
							// closes the new-download dialog.
							materialDialog.dismiss();

						}
					} catch (Throwable t) {

						/**
						 * Unexpected error while preparing the download
						 */
						new MaterialDialog.Builder(tabView.getActivity())
								.title(tabView.getContext().getString(R.string.title_error) + "!").content(t.getMessage())
								.positiveText(tabView.getContext().getString(R.string.action_ok)).show();

					}

				}
			}

		})

		/**
		 * Add the download to download list
		 */
				.onNeutral(new MaterialDialog.SingleButtonCallback() {

					// Add runs the same checks as Start but puts the entry in DownloadManager's
					// queue instead of starting it, and it has no Wi-Fi warning.
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
						/**
						 * Initiating download
						 */
						try {

							downloadInfo.setUri(link.getText().toString());
							downloadInfo.setName(save.getText().toString().trim());
							downloadInfo.setDir(AppUtils.getTaggedPath(location));

							try {
								new File(downloadInfo.getDir()).mkdirs();
							} catch (Throwable t) {
							}

							downloadInfo.setWifiOnly(wifi.isChecked());
							downloadInfo.setRetry(retry.isChecked());
							downloadInfo.setProxy(proxy.isChecked());
							downloadInfo.setThreadCount(threadNum.getProgress() + 1, true);

							// Skipped when existing is true, exactly as on the Start path.
							if (!existing && DownloadManager.getInstance().hasDownload(downloadInfo.getUri())) {
								/**
								 * Duplicate download exists, what to do now ?
								 */
								new MaterialDialog.Builder(tabView.getActivity())
										.title(tabView.getContext().getString(R.string.download_exists))
										.items(new String[] { tabView.getContext().getString(R.string.do_nothing), tabView.getContext().getString(R.string.add_duplicate_file) })
										.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {

											@Override
											public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence text) {
												return false;
											}
										}).positiveText(tabView.getContext().getString(R.string.action_ok)).onPositive(new MaterialDialog.SingleButtonCallback() {

											@Override
											public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

												try {

													// Row 1 queues the duplicate under a resolved name;
													// row 0 queues nothing.
													if (materialDialog.getSelectedIndex() == 1) {

														downloadInfo.setName(AppUtils.resolveFileName(tabView.getContext(), downloadInfo, false));

														try {
															DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
														} catch (Throwable t) {
														}

														/**
														 * Add to download list
														 */
														DownloadManager.getInstance().getQueue().add(downloadInfo);
														AppUtils.showInfo(tabView.getContext(),
																tabView.getContext().getString(R.string.added_file, downloadInfo.getName()));

													}

												} catch (Throwable t) {

													AppUtils.showError(tabView.getContext(), t.getMessage());

												}

												materialDialog.dismiss();
												mainDialog.dismiss(); // exit the new download dialog

											}

										}).show();

							} else if (downloadInfo.exists(tabView.getContext())) {

								/**
								 * File already exists, what to do now ?
								 */
								new MaterialDialog.Builder(tabView.getActivity())
										.title(tabView.getContext().getString(R.string.file_exists)).items(new String[] { tabView.getContext().getString(R.string.add_numbered_file),
												tabView.getContext().getString(R.string.overwrite_file), tabView.getContext().getString(R.string.action_cancel) })
										.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {

											@Override
											public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence text) {
												return false;
											}
										}).positiveText(tabView.getContext().getString(R.string.action_ok)).negativeText(tabView.getContext().getString(R.string.action_rename)).onNegative(new MaterialDialog.SingleButtonCallback() {
													@Override
													public void onClick(@NonNull MaterialDialog materialDialog,
															@NonNull DialogAction dialogAction) {
														materialDialog.dismiss();
														save.requestFocus();
													}
												}).onPositive(new MaterialDialog.SingleButtonCallback() {

											@Override
											public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

												try {

													// Numbered copy and overwrite both end in the queue
													// rather than the service; overwrite deletes the old
													// file right away, before the queued entry runs.
													if (materialDialog.getSelectedIndex() == 0) {

														downloadInfo.setName(AppUtils.resolveFileName(tabView.getContext(), downloadInfo, true));

														try {
															DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
														} catch (Throwable t) {
														}

														/**
														 * Add to download list
														 */
														DownloadManager.getInstance().getQueue().add(downloadInfo);
														AppUtils.showInfo(tabView.getContext(),
																tabView.getContext().getString(R.string.added_file, downloadInfo.getName()));

													} else if (materialDialog.getSelectedIndex() == 1) {

														/**
														 * Delete file, just ignore errors
														 */

														try {
															AppUtils.deleteFile(tabView.getContext(), downloadInfo);
														} catch (Exception e) {
														}

														try {
															// The key is removed after the delete and before
															// queuing, with failures ignored.
															DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
														} catch (Throwable t) {
														}

														/**
														 * Add to download list
														 */
														DownloadManager.getInstance().getQueue().add(downloadInfo);
														AppUtils.showInfo(tabView.getContext(),
																tabView.getContext().getString(R.string.added_file, downloadInfo.getName()));
													}

												} catch (Throwable t) {

													AppUtils.showError(tabView.getContext(), t.getMessage());

												}
												materialDialog.dismiss();
												mainDialog.dismiss(); // Exit the new download dialog

											}

										}).show();

							} else {

								/**
								 * Add to download list
								 */

								try {
									// As on the Start path, the key is removed before the name is
									// resolved here.
									DownloadManager.getInstance().removeDownload(downloadInfo.getKey());
								} catch (Throwable t) {
								}

								try {

									downloadInfo.setName(AppUtils.resolveFileName(tabView.getContext(), downloadInfo, false));

									// Queued entries are not started here; the Add path never
									// calls DownloadService.
									DownloadManager.getInstance().getQueue().add(downloadInfo);
									AppUtils.showInfo(tabView.getContext(),
											tabView.getContext().getString(R.string.added_file, downloadInfo.getName()));

								} catch (Throwable t) {

									AppUtils.showError(tabView.getContext(), t.getMessage());

								}

								// The form closes even when queuing failed, after the error
								// message is shown.
								materialDialog.dismiss();

							}
						} catch (Throwable t) {

							/**
							 * Unexpected error while preparing the download
							 */
							new MaterialDialog.Builder(tabView.getActivity())
									.title(tabView.getContext().getString(R.string.title_error) + "!").content(t.getMessage())
									.positiveText(tabView.getContext().getString(R.string.action_ok)).show();

						}

					}
				});
	}

	/**
	 * Fetches the file information
	 * 
	 * @throws Exception
	 */
	private void fetchFileInfo(DownloadInfo downloadInfo) throws Exception {

		// Errors are ignored, the dialog is shown with what is known
		HttpURLConnection httpConnection = null;
		// toUrl runs outside the try, so a malformed URI escapes to the caller; ConnectTask
		// swallows it and still shows the form.
		URL url = AppUtils.toUrl(downloadInfo.getUri());

		try {

			Proxy proxy = null;
			// A proxy is used only when the entry asks for one and the stored config is enabled;
			// any failure while reading the config falls back to a direct connection.
			if (downloadInfo.isProxy()) {
				try {
					ProxyConfig iProxy = AppUtils.getProxyConfig();
					if (iProxy != null && iProxy.isEnabled()) {
						proxy = new Proxy(iProxy.getType(),
								new InetSocketAddress(iProxy.getHost(), iProxy.getPort()));
					}
				} catch (Throwable t) {
				}
			}

			if (proxy == null) {
				httpConnection = (HttpURLConnection) url.openConnection();
			} else {
				httpConnection = (HttpURLConnection) url.openConnection(proxy);
			}

			// Set cookies
			String cookies = "";
			// Cookies are looked up by the connection's URL first, then by the download URI, then
			// by the referer when it has the connection's host. Each lookup runs only while the
			// previous ones returned nothing, and a failure in one lookup just moves on to the next.
			try {
				cookies = CookieManager.getInstance().getCookie(httpConnection.getURL().toString());
			} catch (Throwable t) {
			}

			if (AppUtils.isEmpty(cookies)) {
				try {
					cookies = CookieManager.getInstance().getCookie(downloadInfo.getUri());
				} catch (Throwable t) {
				}
			}

			// check with referer
			if (AppUtils.isEmpty(cookies) && !AppUtils.isEmpty(downloadInfo.getReferer(false)) && HttpDownloadTask.isSameHost(httpConnection.getURL(), downloadInfo.getReferer(false))) {
				try {
					cookies = CookieManager.getInstance().getCookie(downloadInfo.getReferer(false));
				} catch (Exception e) {
				}
			}

			if (!AppUtils.isEmpty(cookies)) {
				// The cookies go into a single Cookie header in the form CookieManager returns
				// them.
				httpConnection.setRequestProperty("Cookie", cookies);
			}

			// authentication
			if (!(AppUtils.isEmpty(downloadInfo.getUsername()) || AppUtils.isEmpty(downloadInfo.getPassword()))) {
				// create the encoded string for http basic auth
				String str = downloadInfo.getUsername() + ":" + downloadInfo.getPassword();
				// Credentials are sent only when both the user name and the password are set.
				// NO_WRAP keeps the Base64 text on one line, since a line break is not allowed
				// inside a header value.
				String base64 = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
				String basicAuth = "Basic " + base64;
				httpConnection.setRequestProperty("Authorization", basicAuth);
			}

			if (!AppUtils.isEmpty(downloadInfo.getUserAgent())) {
				httpConnection.setRequestProperty("User-agent", downloadInfo.getUserAgent());
			} else {
				// Without a stored user agent, the platform's http.agent system property is used;
				// if that is empty, no User-agent header is set.
				String userAgent = System.getProperty("http.agent");
				if (!AppUtils.isEmpty(userAgent)) {
					httpConnection.setRequestProperty("User-agent", userAgent);
				}
			}

			// set referer
			httpConnection.setRequestProperty("Referer", url.toString());

			// default request timeout
			int timeout = 15000;

			// Connecting and reading may each wait up to 15000 ms before failing into the silent
			// catch below.
			httpConnection.setConnectTimeout(timeout);
			httpConnection.setReadTimeout(timeout);

			httpConnection.setRequestMethod("GET");

			// Request a range to detect resume support
			httpConnection.setRequestProperty("Range", "bytes=0-");
			// getResponseCode sends the request. A server that honours Range bytes=0- answers 206,
			// and one that ignores it answers 200, which sets the resume flag below. Because
			// HttpURLConnection follows redirects by default, getURL can return the final address
			// used for the name.
			int responseCode = httpConnection.getResponseCode();
			String contentType = readContentType(httpConnection);
			// The name is rebuilt from the response, replacing the one derived in onDownloadStart.
			downloadInfo.setName(AppUtils.getFileName(httpConnection.getURL().toString(),
					httpConnection.getHeaderField("Content-Disposition"), contentType, null));

			String contentLength = httpConnection.getHeaderField("Content-Length");

			// A header of 0 or -1 counts as missing and falls back to getContentLength, an int
			// that is -1 when unknown. E.g. Content-Length 5242880 sets 5242880, while an
			// unparsable value yields no positive length and leaves the length unchanged.
			if (!(AppUtils.isEmpty(contentLength) || contentLength.equals("0") || contentLength.equals("-1"))) {

				long length = AppUtils.parseLong(contentLength);
				if (length > 0) {
					downloadInfo.setLength(length);
				}

			} else {
				if (httpConnection.getContentLength() > 0) {
					downloadInfo.setLength(httpConnection.getContentLength());
				}
			}

			if (!AppUtils.isEmpty(contentType)) {
				downloadInfo.setContentType(contentType);
			}
			// Other status codes, such as 404 or 416, leave the resume flag as it was.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				downloadInfo.setResume(TriState.NO);
			} else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
				downloadInfo.setResume(TriState.YES);
			}

			// Detect the file type from the fetched name
			downloadInfo.setType(AppUtils.getFileType(downloadInfo.getName(), contentType));

		} catch (Throwable t) {
			// Intentionally ignore network errors
		} finally {
			// The connection is released however the probe ends, and fields set before an error
			// stay in downloadInfo.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

	}

	/**
	 * Prefers getContentType, falls back to the raw Content-Type header, and cleans the result
	 * with AppUtils.cleanContentType. Anything isEmpty reports as empty, including a value lost to
	 * an exception, becomes an empty string.
	 */
	private String readContentType(HttpURLConnection httpConnection) {
		String contentType = "";
		try {
			contentType = httpConnection.getContentType();
			if (AppUtils.isEmpty(contentType)) {
				contentType = httpConnection.getHeaderField("Content-Type");
			}
			contentType = AppUtils.cleanContentType(contentType);
		} catch (Throwable t) {
		}

		if (AppUtils.isEmpty(contentType)) {
			contentType = "";
		}
		return contentType;
	}

	/**
	 * Async downloads file information in the background
	 *
	 */
	class ConnectTask extends BackgroundTask<Void, Void, Void> {

		/**
		 * This entry is probed and then shown; fetchFileInfo changes it in place before it reaches
		 * showDownloadDialog.
		 */
		private DownloadInfo downloadInfo;
		/**
		 * Set in onPreExecute and dismissed in onPostExecute, so both hooks must run in that
		 * order.
		 */
		private MaterialDialog progressDialog;
		private MaterialDialog.Builder dialogBuilder;

		public ConnectTask(DownloadInfo downloadInfo) {

			this.downloadInfo = downloadInfo;
			// The indeterminate progress dialog is configured here but shown only in onPreExecute.
			// It is not cancelable, so the user waits for the probe or its timeouts.
			dialogBuilder = new MaterialDialog.Builder(tabView.getActivity()).autoDismiss(false).cancelable(false).progress(true, 0)
					.title(tabView.getContext().getString(R.string.connecting)).content(tabView.getContext().getString(R.string.please_wait));

		}

		@Override
		protected void onPreExecute() {

			// Prevents orientation change & showing dialog
			progressDialog = dialogBuilder.show();

			// The screen is locked to its current orientation while probing, with LOCKED from API
			// 18 and NOSENSOR before that; onPostExecute restores UNSPECIFIED.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				tabView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			} else {
				tabView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			// Errors are ignored, the dialog is shown anyway
			try {

				// Probe failures are swallowed, so the form still opens afterwards with whatever
				// fetchFileInfo managed to set.
				fetchFileInfo(downloadInfo);

			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void params) {

			// The progress dialog is closed before the form opens, so the two do not overlap.
			progressDialog.dismiss();

			tabView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			// existing is false, so the form's submit paths check for a duplicate URI.
			showDownloadDialog(downloadInfo, false);

		}

	}
	
}
