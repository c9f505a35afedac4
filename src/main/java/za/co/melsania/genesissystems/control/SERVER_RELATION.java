/*
 * Maps the stored setting number to a relationship and back through value. fromInt checks the four
 * constants in order, so fromInt(2) is Online and fromInt(3) is null.
 */
package za.co.melsania.genesissystems.control;

/**
 * How the device works with the server (SYS parameter 13): -1 not chosen yet, 0 offline with
 * manual sync, 1 offline with auto sync, 2 online with the local database as backup.
 */
public enum SERVER_RELATION {
    None(-1),
    Offline_Manual(0),
    Offline_Auto(1),
    Online(2);

    public final int value;

    SERVER_RELATION(int value) {
        this.value = value;
    }

    /**
     * Returns null for a number that is no relationship.
     */
    public static SERVER_RELATION fromInt(int value) {
        for (SERVER_RELATION r : values()) {
            if (r.value == value) return r;
        }
        return null;
    }
}
