// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers.communication;

import android.content.Context;
import android.util.Log;

import com.galvanix.openitemsdk.OpenItemSDK;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/** Lookup lists by group name, read from the app's raw resource lookup_items.json ({"group": [{"_id", "Name"}]}). */
public class RealmHelper {
    private static final String TAG = "RealmHelper";

    static class LookupItem implements IDisplayItem {
        private final String id;
        private final String name;

        LookupItem(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String _id() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static ArrayList<IDisplayItem> findLookupItemsByGroupName(String groupName) {
        ArrayList<IDisplayItem> items = new ArrayList<>();
        JSONArray group = loadGroup(groupName);
        for (int i = 0; i < group.length(); i++) {
            JSONObject item = group.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("_id");
            items.add(new LookupItem(id, item.optString("Name", id)));
        }
        return items;
    }

    public static String[] findLookupItemNamesByGroupName(String groupName) {
        ArrayList<IDisplayItem> items = findLookupItemsByGroupName(groupName);
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).toString();
        }
        return names;
    }

    private static JSONArray loadGroup(String groupName) {
        Context context = OpenItemSDK.getContext();
        int id = context.getResources().getIdentifier("lookup_items", "raw", context.getPackageName());
        if (id == 0) return new JSONArray();
        try (InputStream in = context.getResources().openRawResource(id);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONArray group = new JSONObject(scanner.hasNext() ? scanner.next() : "{}").optJSONArray(groupName);
            return group != null ? group : new JSONArray();
        } catch (Exception e) {
            Log.e(TAG, "Could not read lookup items", e);
            return new JSONArray();
        }
    }
}
