// Stand-in for the maker's SDK (not served anywhere), written from the app's calls.
package com.galvanix.openitemsdk.helpers.communication;

/** A lookup item shown in a list; _id() is its value. */
public interface IDisplayItem {
    String _id();
}
