package com.dratalia.ebike.weex.Utils;

import android.content.Intent;

/**
 * What PageRouter posts to the open pages: the intent of a page jump and its extras.
 */
public class RouterEvent {

    public final Intent intent;
    public final Object data;

    public RouterEvent(Intent intent) {
        this.intent = intent;
        this.data = intent.getExtras();
    }
}
