package com.ralnevio.common.customization;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the app's customization views into the capture screen's top and bottom areas, from
 * {"top": [item, ...], "bottom": [item, ...]}. An item is {"type": "text" | "button", "text",
 * "action": "close" | "swap" | "light"}; an item with an action is clickable.
 */
public final class CustomizationViews {
    private CustomizationViews() {
    }

    public static void populate(ViewGroup top, ViewGroup bottom, JSONObject data, View.OnClickListener listener) {
        fill(top, data.optJSONArray("top"), listener);
        fill(bottom, data.optJSONArray("bottom"), listener);
    }

    private static void fill(ViewGroup group, JSONArray items, View.OnClickListener listener) {
        // Earlier children are removed first, so a later call replaces the area's views instead of
        // adding to them. A missing array leaves the area empty.
        group.removeAllViews();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            Context context = group.getContext();
            String type = item.optString("type", "text");
            // Any type other than "button", including a missing one, gives a plain text view.
            TextView view = type.equals("button") ? new Button(context) : new TextView(context);
            view.setText(item.optString("text"));
            if (item.has("action")) {
                // The shared listener tells clicks apart by this tag. Items without an action get
                // no listener and stay unclickable.
                view.setTag(item.optString("action"));
                view.setOnClickListener(listener);
            }
            group.addView(view);
        }
    }
}
