package org.sellanex.desk;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * Device admin receiver; MainActivity names it as the admin component when it
 * sets up lock task mode, the home activity, keyguard and status bar policy.
 */
public class AdminReceiver extends DeviceAdminReceiver {
    /**
     * Every policy call in MainActivity passes this component as the admin identity.
     */
    public static ComponentName component(Context c) {
        return new ComponentName(c, AdminReceiver.class);
    }
}
