/*
 * Holds a service name and an on/off flag. Typed accessors expose both, and a string-keyed
 * getValue, setValue and getValueKeys trio lets a Codable encoder read and rebuild the object
 * field by field. Across that keyed interface the flag travels as the strings "yes" and "no".
 */
package com.wm.adapter.sap.mapping;

import com.wm.util.coder.Codable;

public class UserExitService implements Codable {

  private String service;
  private boolean active;

  public UserExitService() {
    this("", false);
  }

  public UserExitService(String service) {
    this(service, false);
  }

  public UserExitService(String service, boolean active) {
    this.service = service;
    this.active = active;
  }

  public UserExitService(UserExitService other) {
    service = other.getService();
    active = other.isActive();
  }

  public final String getService() { return service; }
  public final void setService(String service) { this.service = service; }

  public final boolean isActive() { return active; }
  public final void setActive(boolean active) { this.active = active; }

  public Object getValue(String varName) {
    if (varName == null) {
      return null;
    }
    if (varName.equals("service")) {
      return service;
    }
    if (varName.equals("active")) {
      return (active ? "yes" : "no");
    }
    return null;
  }

  public void setValue(String varName, Object value) {
    if (varName == null) {
      return;
    }
    if (varName.equals("service")) {
      service = (String)value;
    }
    else if (varName.equals("active")) {
      // Only the exact string "yes" sets the flag; "no" or any other string clears it.
      active = ((String)value).equals("yes");
    }
  }

  public String[] getValueKeys() {
    String[] keys = new String[2];
    keys[0] = "service";
    keys[1] = "active";
    return keys;
  }
} // UserExitService
