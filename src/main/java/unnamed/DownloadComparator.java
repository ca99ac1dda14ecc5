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

    public Comparator<DownloadInfo> getComparator(int sortId) {
        return new DownloadComparator(sortId);
    }

    @Override
    public int compare(DownloadInfo d1, DownloadInfo d2) {
        switch (sortId) {
            case R.id.date_asc:
                return Long.compare(d1.getAddedOn(), d2.getAddedOn());
            case R.id.name_asc:
                return compareNames(d1.getName(), d2.getName());
            case R.id.name_desc:
                return compareNames(d2.getName(), d1.getName());
            case R.id.size_asc:
                return Long.compare(d1.getLength(), d2.getLength());
            case R.id.size_desc:
                return Long.compare(d2.getLength(), d1.getLength());
            case R.id.custom:
                return Integer.compare(d1.getOrderNum(), d2.getOrderNum());
            default:
                return Long.compare(d2.getAddedOn(), d1.getAddedOn());
        }
    }

    private static int compareNames(String n1, String n2) {
        if (n1 == null || n2 == null) {
            return n1 == null ? (n2 == null ? 0 : -1) : 1;
        }
        return n1.compareToIgnoreCase(n2);
    }
}
