// Stand-in for the support library's android.support.v4.content.PermissionChecker (support-compat),
// which no registry here serves: the framework's Context.checkSelfPermission answers.
package android.support.v4.content;

import android.content.Context;

public class PermissionChecker {

    /**
     * This skips the library's app-op check, so PERMISSION_DENIED_APP_OP never comes back here.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
