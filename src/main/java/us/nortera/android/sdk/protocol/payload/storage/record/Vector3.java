package us.nortera.android.sdk.protocol.payload.storage.record;

/**
 * Three ints, written as text "x,y,z".
 */
public class Vector3 {

    public int x;
    public int y;
    public int z;

    public Vector3() {
    }

    public Vector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }

    /**
     * Reads the text that toString() writes. Spaces around the numbers are allowed. Returns null
     * for null, or for anything but three ints.
     */
    public static Vector3 fromString(String val) {
        if (val == null) {
            return null;
        }
        String[] parts = val.split(",", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            return new Vector3(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
