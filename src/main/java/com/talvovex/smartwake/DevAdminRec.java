package com.talvovex.smartwake;

import android.app.admin.DeviceAdminReceiver;

/** The device admin that lets SmartWake lock the screen (policy force-lock). */
public class DevAdminRec extends DeviceAdminReceiver {
}
