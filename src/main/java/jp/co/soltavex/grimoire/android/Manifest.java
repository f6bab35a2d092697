/*
 * Holds the app's custom cloud-to-device message permission name as a constant.
 */
package jp.co.soltavex.grimoire.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.soltavex.grimoire.android.permission.C2D_MESSAGE";
    }
}
