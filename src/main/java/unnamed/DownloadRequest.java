/*
 * Carries a download's info and is built through a nested builder, whose setter stores
 * downloadInfo.copy() rather than the caller's object.
 */
package unnamed;

public class DownloadRequest {
    private CharSequence description;
    private DownloadInfo downloadInfo;

    private DownloadRequest() {
    }

    private DownloadRequest(DownloadInfo downloadInfo, CharSequence description) {
        this.description = description;
        this.downloadInfo = downloadInfo;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public static class DownloadRequestBuilder {
        private CharSequence description;
        private DownloadInfo downloadInfo;

        public DownloadRequestBuilder setDownloadInfo(DownloadInfo downloadInfo) {
            // Calls copy() on the argument, so a null argument throws NullPointerException here;
            // if this setter is never called, build returns a request with null info.
            this.downloadInfo = downloadInfo.copy();
            return this;
        }

        public DownloadRequest build() {
            DownloadRequest downloadRequest = new DownloadRequest(downloadInfo, description);
            return downloadRequest;
        }
    }
}
