/*
 * Stand-in for the Vivachek glucose meter SDK (com.vivachek.protocol), which this build can't
 * have: see Parse.
 */
package com.vivachek.protocol;

import com.vivachek.protocol.enums.TestStatusEnums;
import com.vivachek.protocol.enums.UnitEnums;
import com.vivachek.protocol.enums.WarnCodeEnums;

/** What Parse reports; the stand-in calls result, status and warn. */
public interface ParseListener {
    void status(TestStatusEnums statusEnums);

    void warn(WarnCodeEnums warnCodeEnums);

    void result(BaseResult result);

    void lastTestResult(BaseResult baseResult);

    void historyGlucose(BaseResult result);

    void historyFinish();

    void sn(String sn);

    void unit(UnitEnums unit);

    void setTimeSuccess(boolean success);

    void deviceTime(String time);

    void deviceSoftwareVersion(String version);

    void devicePowerOff();

    void deleteHistorySuccess();

    void codeChip(int number);

    void needReply();
}
