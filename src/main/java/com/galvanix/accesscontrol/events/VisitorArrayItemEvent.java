/*
 * Carries one VisitorArrayItem as an event payload, read back through getVisitor; it may be null.
 */
package com.galvanix.accesscontrol.events;

import com.galvanix.accesscontrol.controls.regulars.VisitorArrayItem;

public class VisitorArrayItemEvent {

  private VisitorArrayItem visitor = null;

  public VisitorArrayItemEvent(VisitorArrayItem visitor) {
    this.visitor = visitor;
  }

  public VisitorArrayItem getVisitor() {
    return visitor;
  }

}
