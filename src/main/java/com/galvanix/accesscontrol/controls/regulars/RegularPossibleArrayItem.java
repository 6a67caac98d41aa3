package com.galvanix.accesscontrol.controls.regulars;

/**
 * A past visitor that can be added as a regular. Selected is toggled by its row.
 */
public class RegularPossibleArrayItem {

    public String VisitorName;
    public String PersonIdentifier;
    public boolean Selected;

    /**
     * The adapter's search filter matches on this text.
     */
    @Override
    public String toString() {
        return VisitorName != null ? VisitorName : "";
    }
}
