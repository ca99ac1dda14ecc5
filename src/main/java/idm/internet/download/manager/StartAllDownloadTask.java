/*
 * Starts every selected download that is not yet completed through DownloadService on a background
 * task, then leaves action mode on the owning fragment.
 */
package idm.internet.download.manager;

import unnamed.DownloadInfo;

/**
 * Start all downloads task
 */
class StartAllDownloadTask extends MainActivity.DownloadListFragment.BusyTask {
    final MainActivity.DownloadListFragment fragment;

    StartAllDownloadTask(MainActivity.DownloadListFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            for (DownloadInfo info : fragment.adapter.getSelectedInfos()) {
                // Completed items are skipped. Any throw ends the loop and is swallowed, so the
                // remaining items are not started.
                if (!info.isCompleted()) {
                    DownloadService.startDownload(fragment.getActivity().getApplicationContext(), info);
                }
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
