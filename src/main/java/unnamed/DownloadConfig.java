package unnamed;

/**
 * 下载配置
 */
public class DownloadConfig {
  // 最大线程数
  private int maxThreadNum = 10;
  // segments number (in other words = thread number)
  private int threadNum = 1;

  public int getMaxThreadNum() {
    return maxThreadNum;
  }

  public void setMaxThreadNum(int maxThreadNum) {
    this.maxThreadNum = maxThreadNum;
  }

  public int getThreadNum() {
    return threadNum;
  }

  /**
   * Stored as given with no range check; threadNum is not limited to maxThreadNum here.
   */
  public void setThreadNum(int threadNum) {
    this.threadNum = threadNum;
  }

  /**
   * True when the version stored by the service's version check is newer than feature.
   */
  public boolean isFeatureEnabled(int feature) {
    return DownloadDao.getInstance(AppUtils.getAppContext()).hasNewerVersion(feature);
  }
}
