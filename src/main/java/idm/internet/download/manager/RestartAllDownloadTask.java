/*
 * Restarts the selected downloads from scratch on a background task by resetting each one,
 * deleting its data, removing it from DownloadManager and starting it through DownloadService. It
 * then leaves action mode on the owning fragment.
 */
package idm.internet.download.manager;

import unnamed.AppUtils;
import unnamed.DownloadInfo;
import unnamed.DownloadManager;

/**
 * Restart all Download Task
 */
class RestartAllDownloadTask extends MainActivity.DownloadListFragment.BusyTask {
    final MainActivity.DownloadListFragment fragment;

    RestartAllDownloadTask(MainActivity.DownloadListFragment fragment) {
        // BusyTask is an inner class of the fragment, so its constructor needs the fragment as the
        // enclosing instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Every selected item, including completed ones, is reset, has its data cleared, is removed
            // from the manager and is started again.
            for (DownloadInfo info : fragment.adapter.getSelectedInfos()) {
                info.reset();
                try {
                    AppUtils.deleteFile(fragment.getActivity().getApplicationContext(), info);
                } catch (Exception ex) {
                }

                // The delete and remove failures are caught individually, so that item is still
                // restarted. A throw elsewhere ends the whole loop, skipping the remaining items.
                try {
                    DownloadManager.getInstance().remove(info.getKey());
                } catch (Throwable ex) {
                }

                DownloadService.startDownload(fragment.getActivity().getApplicationContext(), info);
            }
        } catch (Throwable ex) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        fragment.applyActionMode(false, true);
        super.onPostExecute(voids);
    }
}
