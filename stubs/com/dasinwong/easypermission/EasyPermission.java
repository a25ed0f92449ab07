/*
 * Stand-in for the EasyPermission library, over the real Android permission calls. autoRequest
 * asks for every permission that the manifest requests and that is not granted yet, through a
 * headless fragment that receives the system's answer, and then hands the listener a result for
 * each requested permission.
 */
package com.dasinwong.easypermission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyPermission {

    public static final String FRAGMENT_TAG = "EasyPermission";
    private static final int REQUEST_CODE = 0x2d;

    private final Activity activity;
    private PermissionListener listener;

    private EasyPermission(Activity activity) {
        this.activity = activity;
    }

    public static EasyPermission with(Activity activity) {
        return new EasyPermission(activity);
    }

    public EasyPermission listen(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public void autoRequest() {
        Map<String, PermissionResult> results = new HashMap<>();
        List<String> missing = new ArrayList<>();
        try {
            String[] requested = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String permission : requested == null ? new String[0] : requested) {
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    results.put(permission, PermissionResult.GRANTED);
                } else {
                    missing.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (missing.isEmpty()) {
            listener.onComplete(results);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.results = results;
        fragment.listener = listener;
        fragment.permissions = missing.toArray(new String[0]);
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /** Asks once it is attached and removes itself when the answer comes. */
    public static class RequestFragment extends Fragment {
        Map<String, PermissionResult> results;
        PermissionListener listener;
        String[] permissions;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            for (int i = 0; i < names.length; i++) {
                results.put(names[i], grantResults[i] == PackageManager.PERMISSION_GRANTED
                        ? PermissionResult.GRANTED : PermissionResult.DENIED);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            listener.onComplete(results);
        }
    }
}
