/*
 * Stand-in for the EasyPermission library: the answer for one permission.
 */
package com.dasinwong.easypermission;

public enum PermissionResult {
    GRANTED,
    DENIED
}
