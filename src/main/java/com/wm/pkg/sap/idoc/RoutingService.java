/*
 * Sets the service by key like UserExitService, but rewrites two specific demo mapping service
 * names to their sample equivalents. Every other name, and the active flag, pass through
 * unchanged.
 */
package com.wm.pkg.sap.idoc;

import com.wm.adapter.sap.mapping.UserExitService;

public class RoutingService extends UserExitService {
  public RoutingService() { }
  public void setValue(String varName, Object value) {
    if (varName == null) return;
    if (varName.equals("service") && value.equals("sap.demo.idoc.mappings:orders"))
      setService("sample.sap.idoc.Mappings:orders");
    else if (varName.equals("service") && value.equals("sap.demo.idoc.mappings:ordrsp"))
      setService("sample.sap.idoc.Mappings:ordrsp");
    else if (varName.equals("service"))
      setService((String)value);
    else if (varName.equals("active"))
         setActive(((String)value).equals("yes"));
    }
}
