package com.dratalia.ebike;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.dratalia.ebike.Utils.PageRouter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class NavigationTest extends AppTestBase {

    @Test
    public void launchShowsTheImageThenRendersTheVersionedLaunchPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainActivity main = start(MainActivity.class, new Intent());
        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals(R.mipmap.launch, shadowOf(content.getChildAt(0).getBackground()).getCreatedFromResId());
        waitFor(() -> !ShadowLog.getLogsForTag("suc").isEmpty());
        assertTrue(PageRouter.getInstance().isRegistered("www.app.example'&~launch'&~launch$$1.0.0"));
    }
}
