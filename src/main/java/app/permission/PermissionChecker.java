package app.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.app.AppOpsManagerCompat;

public abstract class PermissionChecker {
    /**
     * Returns 0 when granted, -1 when the permission check fails or the uid has no package, and -2
     * when the app op refuses it.
     */
    public static int checkPermissionForUid(Context context, String permission, int pid, int uid, String callerPackage) {
        String appOp;
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return -1;
        }
        appOp = AppOpsManagerCompat.permissionToOp(permission);
        // A permission with no app op is decided by the permission check alone.
        if (appOp == null) {
            return 0;
        }
        // With no caller package, the first package of the uid is used.
        if (callerPackage == null) {
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return -1;
            }
            callerPackage = packageNames[0];
        }
        // Denied by the app op
        if (AppOpsManagerCompat.noteProxyOp(context, appOp, callerPackage) != 0) {
            return -2;
        }
        return 0;
    }

    public static int checkOwnPermission(Context context, String permission) {
        return checkPermissionForUid(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
