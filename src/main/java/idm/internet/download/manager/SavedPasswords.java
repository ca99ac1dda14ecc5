/*
 * Lists the credentials held by DownloadManager's credential store, sorted by domain, and lets the
 * user add, edit or delete one, or delete them all. Each change is written straight to the store
 * and then starts a new LoadCredentialsTask. The task reads the whole store and refills
 * PasswordAdapter, switching between the list and the empty-state view. The add button and each
 * row's popup menu both open showPasswordDialog, with null for a new entry or the row's AuthInfo
 * for an update. The progress bar, list, empty view and add button are shared fields that the task
 * shows and hides.
 */
package idm.internet.download.manager;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.infinity.downloadmanager.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import unnamed.BackgroundTask;
import unnamed.DownloadManager;
import unnamed.AuthInfo;
import unnamed.AppUtils;

public class SavedPasswords extends AppCompatActivity {

    private Toolbar toolbar;
    private MaterialProgressBar progressBar;
    private ListView passwordList;
    private MyTextView noRecordView;
    private FloatingActionButton addButton;

    private PasswordAdapter adapter;

    @Override
    protected void onCreate(Bundle inState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        if (AppUtils.getSettings(getApplicationContext()).isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }else{
            setTheme(R.style.AppTheme);
        }
        super.onCreate(inState);
        setContentView(R.layout.activity_saved_passwords);


        progressBar = (MaterialProgressBar) findViewById(R.id.progressWheel);
        // Visible from the start; the first completed load hides it.
        progressBar.setVisibility(View.VISIBLE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        passwordList = (ListView) findViewById(R.id.password_list);
        noRecordView = (MyTextView) findViewById(R.id.noRecord);
        addButton = (FloatingActionButton) findViewById(R.id.fab);

        // The adapter starts empty and is filled only by LoadCredentialsTask.
        adapter = new PasswordAdapter(new ArrayList<AuthInfo>());
        passwordList.setAdapter(adapter);

        toolbar.setTitle(getString(R.string.saved_passwords));

        // A failure in setSupportActionBar is swallowed; the title and navigation icon are still
        // set directly on the toolbar.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            //silent
        }

        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SavedPasswords.this.finish();
                } catch (Exception e) {
                    //silent
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordDialog(null);
            }
        });

        // First load; onPreExecute hides the list and add button until it completes.
        LoadCredentialsTask loadCredentialsTask = new LoadCredentialsTask();
        loadCredentialsTask.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so the items are not added twice if the menu is rebuilt.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_passwords, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Handle item selection
        if (item.getItemId() == R.id.action_delete_all) {

            // The count reflects the last completed load, not the store itself.
            if (adapter.getCount() == 0) {
                AppUtils.showToast(getApplicationContext(), getString(R.string.no_records_found));
            } else {
                new MaterialDialog.Builder(this)
                        .content(getString(R.string.delete_all_passwords))
                        .positiveText(getString(R.string.action_yes))
                        .negativeText(getString(R.string.action_no))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                try {
                                    // The store is cleared and then reloaded, which brings up the
                                    // empty-state view; any exception on this path shows its
                                    // message as an error toast.
                                    DownloadManager.getInstance().getCredentialStore().clearAll();
                                    LoadCredentialsTask loadCredentialsTask = new LoadCredentialsTask();
                                    loadCredentialsTask.start();
                                    AppUtils.showToast(getApplicationContext(), getString(R.string.success_action));
                                } catch (Exception e) {
                                    AppUtils.showErrorToast(getApplicationContext(), e.getMessage());
                                }
                            }
                        })
                        .show();
            }
        }
        // Consumes every item, whether or not it was the delete-all action.
        return true;
    }

    /**
     * Opens the add/edit dialog. A null authInfo means a new entry; otherwise the fields are
     * prefilled from it and saving replaces it.
     */
    public void showPasswordDialog(final AuthInfo authInfo) {
        LayoutInflater layoutInflater = getLayoutInflater();
        View customView = layoutInflater.inflate(R.layout.dialog_save_password, null);
        final MaterialEditText website = (MaterialEditText) customView.findViewById(R.id.website);
        final MaterialEditText username = (MaterialEditText) customView.findViewById(R.id.username);
        final MaterialEditText password = (MaterialEditText) customView.findViewById(R.id.password);

        if (authInfo != null) {
            // Only non-empty values are prefilled, leaving the field hints visible for the rest.
            if(!AppUtils.isEmpty(authInfo.getDomain()))
                website.setText(authInfo.getDomain());
            if(!AppUtils.isEmpty(authInfo.getUsername()))
                username.setText(authInfo.getUsername());
            if(!AppUtils.isEmpty(authInfo.getPassword()))
                password.setText(authInfo.getPassword());
        }

        // With autoDismiss off, each button callback dismisses the dialog itself, so a failed
        // validation can keep it open.
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .autoDismiss(false)
                .title(getString(R.string.save_password))
                .customView(customView, false)
                .positiveText(getString(R.string.action_save))
                .negativeText(getString(R.string.action_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String strSite = website.getText().toString();
                        String strUser = username.getText().toString();
                        String strPass = password.getText().toString();

                        // All three fields must be non-empty; otherwise the dialog stays open and
                        // an error dialog appears on top.
                        if (strSite.length() > 0 && strUser.length() > 0 && strPass.length() > 0) {
                            dialog.dismiss();
                            // The domain taken from the site text is the key passed to
                            // saveCredential and deleteCredential.
                            String domain = AppUtils.extractDomain(strSite);
                            // An update whose site now gives another domain replaces the old entry.
                            if (authInfo != null && !TextUtils.equals(domain, authInfo.getDomain())) {
                                DownloadManager.getInstance().getCredentialStore().deleteCredential(authInfo.getDomain());
                            }
                            // Saves under the new domain, then reloads so the list shows the
                            // change.
                            DownloadManager.getInstance().getCredentialStore().saveCredential(domain, strUser, strPass);
                            LoadCredentialsTask loadCredentialsTask = new LoadCredentialsTask();
                            loadCredentialsTask.start();
                            AppUtils.showToast(getApplicationContext(), getString(R.string.success_action));
                        } else {
                            new MaterialDialog.Builder(SavedPasswords.this)
                                    .title(getString(R.string.title_error) + "!")
                                    .content(getString(R.string.err_fill_all_fields))
                                    .positiveText(getString(R.string.action_ok))
                                    .show();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Row subviews cached in the row's tag, so a recycled row skips findViewById.
     */
    static class PasswordViewHolder {
        public MyTextView serialView;
        public MyTextView domainView;
        public MyTextView usernameView;
        public MyTextView passwordView;
        public LinearLayout moreLayout;
    }

    /**
     * Copies the store into credentials in doInBackground and moves them into the adapter in
     * updateList. The list is emptied after each copy, and every change starts a fresh instance.
     */
    public class LoadCredentialsTask extends BackgroundTask<Void, Void, Void> {
        private List<AuthInfo> credentials = new ArrayList<>();

        @Override
        protected Void doInBackground(final Void... params) {
            credentials.addAll(DownloadManager.getInstance().getCredentialStore().getAll().values());
            // Sorts by domain, ignoring case. If either domain is null, compareToIgnoreCase
            // throws, the error is caught and 0 is returned, so that entry compares as equal.
            Collections.sort(credentials, new Comparator<AuthInfo>() {
                public int compare(AuthInfo o1, AuthInfo o2) {
                    return compareDomains(o1, o2);
                }

                public int compareDomains(AuthInfo au1, AuthInfo au2) {
                    int value = 0;
                    try {
                        value = au1.getDomain().compareToIgnoreCase(au2.getDomain());
                    } catch (Exception e) {
                        //silent
                        return value;
                    }
                    return value;
                }
            });
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Hides everything except the progress bar while loading, so the add button can't be
            // pressed mid-load.
            progressBar.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            passwordList.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(final Void result) {
            updateList(result);
        }

        protected void updateList(Void result) {
            //hide the progress bar
            progressBar.setVisibility(View.GONE);

            //clear previously added items
            adapter.clear();

            //fill the adapter with the data
            final Iterator<AuthInfo> iterator = credentials.iterator();
            while (iterator.hasNext()) {
                final AuthInfo authInfo = iterator.next();
                adapter.add(authInfo);
            }
            // Emptied once copied, so this instance holds no stale entries.
            credentials.clear();
            // An empty adapter shows the no-records view instead of the list.
            if (adapter.getCount() == 0) {
                noRecordView.setVisibility(View.VISIBLE);
                passwordList.setVisibility(View.GONE);
            } else {
                noRecordView.setVisibility(View.GONE);
                passwordList.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();

            // The add button comes back only once the load has finished.
            addButton.setVisibility(View.VISIBLE);
        }
    }

    public class PasswordAdapter extends ArrayAdapter<AuthInfo> {

        public PasswordAdapter(List<AuthInfo> authInfoList) {
            // Resource id 0 because getView inflates its own row layout and never uses
            // ArrayAdapter's default view.
            super(getApplicationContext(), 0, authInfoList);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final AuthInfo credential = getItem(position);
            PasswordViewHolder viewHolder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.password_row, null, false);

                viewHolder = new PasswordViewHolder();
                viewHolder.serialView = (MyTextView) convertView.findViewById(R.id.serial);
                viewHolder.domainView = (MyTextView) convertView.findViewById(R.id.domain);
                viewHolder.usernameView = (MyTextView) convertView.findViewById(R.id.username);
                viewHolder.passwordView = (MyTextView) convertView.findViewById(R.id.password);
                viewHolder.moreLayout = (LinearLayout) convertView.findViewById(R.id.moreLayout);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PasswordViewHolder) convertView.getTag();
            }

            // Serial numbers are 1-based: position 0 shows "1".
            viewHolder.serialView.setText(String.valueOf(position + 1));
            viewHolder.domainView.setText(credential.getDomain());
            // htmlEncode escapes the username before Html.fromHtml, so markup in it shows as plain
            // text; String.valueOf turns a null username into "null".
            viewHolder.usernameView.setText(Html.fromHtml(getString(R.string.hint_username) + ": <b>" + TextUtils.htmlEncode(String.valueOf(credential.getUsername())) + "</b>"));
            // The row shows getMaskedPassword, while the edit dialog is filled from getPassword.
            viewHolder.passwordView.setText(Html.fromHtml(getString(R.string.hint_password) + ": <b>" + TextUtils.htmlEncode(String.valueOf(credential.getMaskedPassword())) + "</b>"));
            // The listener is set again on every bind, so a recycled row acts on the credential it
            // now shows.
            viewHolder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(SavedPasswords.this, v);
                    getMenuInflater().inflate(R.menu.menu_password_row, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_update) {
                                // Opens the dialog prefilled; if the domain changes on save, the
                                // old entry is deleted.
                                showPasswordDialog(credential);
                            } else if (item.getItemId() == R.id.action_delete) {
                                new MaterialDialog.Builder(SavedPasswords.this)
                                        .content(Html.fromHtml(getString(R.string.delete_password_site, "\"<b>" + TextUtils.htmlEncode(String.valueOf(credential.getDomain())) + "</b>\"")))
                                        .positiveText(getString(R.string.action_yes))
                                        .negativeText(getString(R.string.action_no))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                try {
                                                    // Deletes by domain, then reloads the list.
                                                    DownloadManager.getInstance().getCredentialStore().deleteCredential(credential.getDomain());
                                                    LoadCredentialsTask loadCredentialsTask = new LoadCredentialsTask();
                                                    loadCredentialsTask.start();
                                                    AppUtils.showToast(getApplicationContext(), getString(R.string.success_action));
                                                } catch (Exception e) {
                                                    AppUtils.showErrorToast(getApplicationContext(), e.getMessage());
                                                }
                                            }
                                        })
                                        .show();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });
            return convertView;
        }
    }

}
