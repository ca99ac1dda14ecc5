/*
 * Sorts DownloadInfo rows by a sort menu item id fixed at construction. The compare method
 * switches on that id for every pair, so one instance always gives one order.
 */
package unnamed;

import com.infinity.downloadmanager.R;

import java.util.Comparator;

/**
 * Orders downloads by a sort id, the id of the chosen sort menu item. An unknown id orders newest
 * first, like the list's default.
 */
public class DownloadComparator implements Comparator<DownloadInfo> {

    private final int sortId;

    public DownloadComparator(int sortId) {
        this.sortId = sortId;
    }

    /**
     * Ignores this instance's own id and builds a new comparator for the id given.
     */
    public Comparator<DownloadInfo> getComparator(int sortId) {
        return new DownloadComparator(sortId);
    }

    @Override
    public int compare(DownloadInfo d1, DownloadInfo d2) {
        switch (sortId) {
            case R.id.date_asc:
                // Oldest first, by the time the download was added.
                return Long.compare(d1.getAddedOn(), d2.getAddedOn());
            case R.id.name_asc:
                return AppUtils.compareNames(d1.getName(), d2.getName());
            // Descending orders swap the arguments rather than negating the result.
            case R.id.name_desc:
                return AppUtils.compareNames(d2.getName(), d1.getName());
            case R.id.size_asc:
                return Long.compare(d1.getLength(), d2.getLength());
            case R.id.size_desc:
                return Long.compare(d2.getLength(), d1.getLength());
            case R.id.custom:
                // The top row of a hand-made order holds the highest number (MainActivity.updateOrder).
                return Integer.compare(d2.getOrderNum(), d1.getOrderNum());
            // For example, a row with the larger added time, so added later, sorts before an older
            // one.
            default:
                return Long.compare(d2.getAddedOn(), d1.getAddedOn());
        }
    }
}
