// Stand-in for the app store's update info: 1 no update, 2 update available, 3 update in progress.
package appupdate;

public class UpdateInfo {
    private final int availableVersionCode;
    private final int updateAvailability;
    private final boolean typeAllowed;

    public UpdateInfo(int availableVersionCode, int updateAvailability, boolean typeAllowed) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.typeAllowed = typeAllowed;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int type) {
        return typeAllowed;
    }
}
