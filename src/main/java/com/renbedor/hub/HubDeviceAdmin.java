package com.renbedor.hub;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver with no custom behavior.
 */
public class HubDeviceAdmin extends DeviceAdminReceiver {
}
