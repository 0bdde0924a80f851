// Stand-in for Integration Server's Server: the server home is the working directory.
package com.wm.app.b2b.server;

import java.io.File;

public final class Server {

    private Server() {
    }

    public static Resources getResources() {
        return new Resources();
    }

    public static final class Resources {

        /** The package's folder under packages/ of the server home. */
        public File getPackageDir(String packageName) {
            return new File("packages", packageName);
        }
    }
}
