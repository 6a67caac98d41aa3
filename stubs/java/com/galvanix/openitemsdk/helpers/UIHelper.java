// Stand-in for the maker's SDK (not served): UIHelper, written from the app's calls.
package com.galvanix.openitemsdk.helpers;

import android.graphics.Color;
import android.view.View;

public class UIHelper {
    private static final int SELECTED_COLOR = Color.parseColor("#4033B5E5");

    public static void setSelectedBackground(View view) {
        if (view != null) {
            view.setBackgroundColor(SELECTED_COLOR);
        }
    }

    public static void setDeselectedBackground(View view) {
        if (view != null) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
