package com.dratalia.ebike.Utils;

import android.support.v7.app.AppCompatActivity;

public class PermissionUtils extends AppCompatActivity {

    /**
     * An empty array counts as all granted. -1 is the platform's denied value, and any other value
     * is treated as granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == -1) {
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
