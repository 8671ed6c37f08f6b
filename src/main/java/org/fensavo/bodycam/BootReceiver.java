package org.fensavo.bodycam;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

final class BootReceiver {
  /** Whether this app is the device owner, which a silent update needs. */
  static boolean managed(Context context) {
    return context.getSystemService(DevicePolicyManager.class).isDeviceOwnerApp(context.getPackageName());
  }
}
