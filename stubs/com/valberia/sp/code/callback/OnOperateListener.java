/*
 * Stand-in for the Valberia spirometer SDK (com.valberia.sp.code), which this build can't have:
 * see ValberiaSdk.
 */
package com.valberia.sp.code.callback;

import com.valberia.sp.code.bean.ResultData;

/** operate: 0 set params, 1 get data, 2 delete data. */
public interface OnOperateListener {
    void onSuccess(int operate, ResultData resultData);

    void onFail(int operate, int errorCode);

    void onDataInformation(int number);
}
