// Stand-in for the support library's PermissionChecker (android.support.v4.content): a thin class
// over the framework's own permission check.
package android.support.v4.content;

import android.content.Context;

public final class PermissionChecker {

    private PermissionChecker() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app's process. */
    public static int checkSelfPermission(Context context, String permission) {
        // Unlike the library, no app-op check is made here, so PERMISSION_DENIED_APP_OP never
        // comes back.
        return context.checkSelfPermission(permission);
    }
}
