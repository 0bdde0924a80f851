// Stand-in for Integration Server's IDataFactory.
package com.wm.data;

public final class IDataFactory {

    private IDataFactory() {
    }

    public static IData create() {
        return new IData();
    }
}
