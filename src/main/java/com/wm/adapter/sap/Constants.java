package com.wm.adapter.sap;

/**
 * Shared adapter constants. Paths here are relative and resolve against the working directory.
 */
public interface Constants {

    /** The WmSAP package's config folder, relative to the server home. */
    String WMSAP_DIR_CONFIG = "packages/WmSAP/config/";
}
