/*
 * Stand-in for the EasyPermission library: hears the answer for every permission asked.
 */
package com.dasinwong.easypermission;

import java.util.Map;

public interface PermissionListener {
    void onComplete(Map<String, PermissionResult> resultMap);
}
