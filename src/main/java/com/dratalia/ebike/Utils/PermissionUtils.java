package com.dratalia.ebike.Utils;

import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtils extends AppCompatActivity {

    /**
     * An empty array counts as all granted. PERMISSION_DENIED counts as denied, and any other value
     * is treated as granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (allPermissionsGranted(grantResults)) {
            }

        }
    }
}
