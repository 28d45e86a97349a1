package com.ralnevio.common.customization;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/** Builds the app's customization views into the capture screen's top and bottom areas. */
public final class b {
    private b() {
    }

    public static void d(ViewGroup top, ViewGroup bottom, JSONObject data, View.OnClickListener listener) {
    }
}
