/*
 * Checks a permission for a pid and uid in two stages: the Context's grant check, then, for
 * permissions that map to an app op, a proxy note of that op for the calling package. It returns
 * PERMISSION_DENIED, PERMISSION_GRANTED, or -2 when the grant passes but the op is not allowed;
 * checkOwnPermission runs the same steps for this process.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.app.AppOpsManagerCompat;

public abstract class PermissionChecker {
    public static int checkPermissionForUid(Context context, String permission, int pid, int uid, String callerPackage) {
        String appOp;
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }
        appOp = AppOpsManagerCompat.permissionToOp(permission);
        if (appOp == null) {
            return PackageManager.PERMISSION_GRANTED;
        }
        // Without a package, the uid's first listed package is checked; a uid with no packages is
        // denied.
        if (callerPackage == null) {
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            callerPackage = packageNames[0];
        }
        // Denied by the app op
        if (AppOpsManagerCompat.noteProxyOp(context, appOp, callerPackage) != AppOpsManagerCompat.MODE_ALLOWED) {
            return -2;
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    public static int checkOwnPermission(Context context, String permission) {
        return checkPermissionForUid(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
