/*
 * Converts a comma-separated list of Name|Icon|Code triples to and from RemoteArrayItem objects,
 * and maps an icon file name to a drawable resource. getParseRemotes and toString use the same
 * format in opposite directions, so a Name, Icon or Code that contains ',' or '|' will not come
 * back unchanged.
 */
package com.galvanix.accesscontrol.controls.remote;

import android.text.TextUtils;

import com.galvanix.accesscontrol.R;

import java.util.ArrayList;

public class RemoteArrayItem {

  public String Name;
  public String Icon;
  public String Code;

  /**
   * Null or empty input gives an empty list. Only entries that split into exactly three parts are
   * kept; e.g. "Gate|barrier.png|12,Door|x" yields just Gate, because "Door|x" has two parts.
   */
  public static ArrayList<RemoteArrayItem> getParseRemotes(String remotes) {

    ArrayList<RemoteArrayItem> remotesList = new ArrayList<>();

    if (!TextUtils.isEmpty(remotes)) {

      String[] remoteArr = remotes.split(",");
      for (String remote: remoteArr) {
        String[] remoteParts = remote.split("\\|");
        if (remoteParts.length == 3) {
          RemoteArrayItem item = new RemoteArrayItem() {{
            Name = remoteParts[0];
            Icon = remoteParts[1];
            Code = remoteParts[2];
          }};
          remotesList.add(item);
        }
      }
    }

    return remotesList;
  }

  /**
   * Matching ignores case, and any other name falls back to hand_gesture; remoteIcon must be
   * non-null because equalsIgnoreCase is called on it.
   */
  public static int getIcon(String remoteIcon) {

    if (remoteIcon.equalsIgnoreCase("hand-gesture.png")) {
      return R.drawable.hand_gesture;
    } else if (remoteIcon.equalsIgnoreCase("barrier.png")) {
      return R.drawable.barrier;
    }

    // default return
    return R.drawable.hand_gesture;

  }

  public static String toString(ArrayList<RemoteArrayItem> remotes) {
    ArrayList<String> remoteStrings = new ArrayList<>();
    for (RemoteArrayItem remote: remotes) {
      remoteStrings.add(String.format("%s|%s|%s", remote.Name, remote.Icon, remote.Code));
    }
    return TextUtils.join(",", remoteStrings);
  }

}
