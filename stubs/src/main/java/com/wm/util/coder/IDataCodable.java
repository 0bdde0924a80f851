// Stand-in for Integration Server's IDataCodable: an object the coder writes and reads as an IData.
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable {

    IData getIData();

    void setIData(IData data);
}
