/*
 * Talks to a urine analyser over BLE and turns its 19-byte result frame into a UrineMeasureResult.
 * On the first connection it subscribes to notifications on the ffe0/ffe1 service and
 * characteristic pair, and only after that succeeds does it write a fixed request command. On
 * later connections it writes the command straight away. Each notified frame goes to parseData,
 * which decodes it with EMPDataAnalysis, maps every 3-bit grade to a report label through
 * getReportValue, and reports the result or a failure status through callBack.
 */
package vinno.sportinspect.devices;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import vinno.sportinspect.bean.EMPReportValueBean;
import vinno.sportinspect.bean.UrineMeasureResult;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.minterface.OnBleConnectSuccessListener;
import vinno.sportinspect.utils.log.LogUtil;

/**
 * @description: 尿液分析仪
 */
@Keep
public class UrineByUi1 extends BaseDevices {

    @Override
    public void BLUETOOTH_CONNECT(JSONObject json) {
        super.BLUETOOTH_CONNECT(json);
        connect(mac, new OnBleConnectSuccessListener() {
            @Override
            public void onBleConnectSuccess(BleDevice bleDevice, int isFirst) {
                // isFirst 0 means the subscription still has to be made. A positive value skips
                // the subscription and only resends the command. A negative value does nothing.
                if (isFirst == 0) {
                    notifyDataChange(bleDevice);
                } else if (isFirst > 0) {
                    registerRead();
                }
            }
        });
    }

    /**
     * Data notified on the characteristic is handed to parseData, so one device frame produces
     * exactly one success or failure callback.
     */
    void notifyDataChange(final BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                "0000ffe0-0000-1000-8000-00805f9b34fb",
                "0000ffe1-0000-1000-8000-00805f9b34fb",
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        LogUtil.d("bleManager--->onNotifySuccess");
                        // The command is written only after the subscription is active, so that
                        // frames arriving on the characteristic are already delivered to
                        // parseData.
                        registerRead();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtil.d("bleManager--->onNotifyFailure" + exception);
                        // On failure the subscription is torn down and the device is disconnected
                        // before BLE_REGISTER_NOTIFY_FAIL is reported, so no half-open session is
                        // left behind.
                        BleManager.getInstance().stopNotify(
                                bleDevice,
                                "0000ffe0-0000-1000-8000-00805f9b34fb",
                                "0000ffe1-0000-1000-8000-00805f9b34fb");
                        disConnectDevice();
                        callBack(StatusConstant.BLE_REGISTER_NOTIFY_FAIL);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        parseData(data);
                    }
                });
    }

    /**
     * Writes a fixed 7-byte command to the connection held in bleDeviceConnection, not to the
     * device passed to notifyDataChange. A successful write is only logged; the measurement
     * arrives later through the notification path. A failed write reports BLE_MEASURE_URINE_FAIL.
     */
    void registerRead() {
        final byte[] dataArray = new byte[7];
        dataArray[0] = (byte) 0x93;
        dataArray[1] = (byte) 0x8e;
        dataArray[2] = (byte) 0x04;
        dataArray[3] = (byte) 0x00;
        dataArray[4] = (byte) 0x08;
        dataArray[5] = (byte) 0x04;
        dataArray[6] = (byte) 0x10;

        BleManager.getInstance().write(bleDeviceConnection,
                "0000ffe0-0000-1000-8000-00805f9b34fb",
                "0000ffe1-0000-1000-8000-00805f9b34fb",
                dataArray,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        LogUtil.d("bleManager--->onWriteSuccess");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        LogUtil.d("bleManager--->onWriteFailure" + exception);
                        callBack(StatusConstant.BLE_MEASURE_URINE_FAIL);
                    }
                });
    }

    @Override
    public void parseData(byte[] data) {
        UrineMeasureResult res = EMPDataAnalysis(data);
        // StringUtils.isEmpty treats null as empty. A LEU or BLD grade of 5 to 7 maps to null and
        // therefore counts as a failed measurement, as does any frame that EMPDataAnalysis
        // rejects.
        if (null == res || StringUtils.isEmpty(res.LEU) || StringUtils.isEmpty(res.BLD)) {
            callBack(StatusConstant.BLE_MEASURE_URINE_FAIL);
        } else {
            callBack(StatusConstant.BLE_MEASURE_URINE_SUCCESS, res);
        }
    }

    //尿检数据解析
    public static UrineMeasureResult EMPDataAnalysis(byte[] bVal) {
        UrineMeasureResult res = new UrineMeasureResult();
        // A frame made up only of 0xFF bytes is rejected. An empty array never clears the flag
        // either, so it also returns null.
        boolean isInvalid = true;
        for (byte b : bVal) {
            if (b != (byte) 255) {   //全为0xFF则为无效数据
                isInvalid = false;
                break;
            }
        }
        if (isInvalid) {
            return null;
        }
        // Only frames of exactly 19 bytes are decoded; every other length yields null.
        if (bVal.length == 19) {
            // SN and effective are little-endian 16-bit values. For example, byte 6 = 0x34 and
            // byte 7 = 0x12 give SN 0x1234 = 4660.
            int b6 = bVal[6] & 0x00FF;
            int b7 = (bVal[7] & 0x00FF) << 8;
            int SN = b6 | b7;
            int b8 = bVal[8] & 0x00FF;
            int b9 = (bVal[9] & 0x00FF) << 8;
            int effective = b8 | b9;
            // The date, time and item words are big-endian instead, with the high byte first. The
            // date packs year in bits 0-6, month in bits 7-10 and day in bits 11-15.
            int b10 = bVal[10] << 8;
            int b11 = bVal[11] & 0x00FF;
            int date = b10 | b11;
            int TmYear = date & 0x007F;
            int TmMon = (date >> 7) & 0x000F;
            int TmDay = (date >> 11) & 0x001F;
            int b12 = bVal[12] << 8;
            int b13 = bVal[13] & 0x00FF;
            int time = b12 | b13;
            // The time word holds hour in bits 0-4, minute in bits 5-10 and the LEU grade in bits
            // 11-13.
            int TmHour = time & 0x001F;
            int TmMinute = (time >> 5) & 0x003F;
            int LEU = (time >> 11) & 0x0007;
            int b14 = bVal[14] << 8;
            int b15 = bVal[15] & 0x00FF;
            // Five 3-bit grades sit from the low end upward: NIT, UBG, PRO, PH, BLD. For example,
            // byte 14 = 0x10 and byte 15 = 0x42 give 0x1042, so NIT=2, UBG=0, PRO=1, PH=0, BLD=1.
            int items1 = b14 | b15;
            int NIT = items1 & 0x0007;
            int UBG = (items1 >> 3) & 0x0007;
            int PRO = (items1 >> 6) & 0x0007;
            int PH = (items1 >> 9) & 0x0007;
            int BLD = (items1 >> 12) & 0x0007;
            int b16 = bVal[16] << 8;
            int b17 = bVal[17] & 0x00FF;
            // The second item word uses the same layout for SG, KET, BIL, GLU and VC.
            int items2 = b16 | b17;
            int SG = items2 & 0x0007;
            int KET = (items2 >> 3) & 0x0007;
            int BIL = (items2 >> 6) & 0x0007;
            int GLU = (items2 >> 9) & 0x0007;
            int VC = (items2 >> 12) & 0x0007;
            int PF = (bVal[16] >> 7) & 0x0001;
            LogUtil.d("bleManager--->" + "SN:" + SN + ";effective:" + effective + ";LEU:" + LEU + ";NIT:" + NIT + ";UBG:" + UBG + ";PRO:" + PRO + ";PH:" + PH + ";BLD:" + BLD + ";SG:" + SG + ";KET:" + KET + ";BIL:" + BIL + ";GLU:" + GLU + ";VC:" + VC + ";TmYear:" + TmYear + ";TmMon:" + TmMon + ";TmDay:" + TmDay + ";TmHour:" + TmHour + ";TmMinute:" + TmMinute);

            // Each grade builds a full bean, and only the field for the matching analyte is kept.
            // A grade past that analyte's scale therefore leaves the field null.
            res.LEU = getReportValue(LEU).LEU;
            res.NIT = getReportValue(NIT).NIT;
            res.UBG = getReportValue(UBG).UBG;
            res.PRO = getReportValue(PRO).PRO;
            res.PH = getReportValue(PH).PH;
            res.BLD = getReportValue(BLD).BLD;
            res.SG = getReportValue(SG).SG;
            res.KET = getReportValue(KET).KET;
            res.BIL = getReportValue(BIL).BIL;
            res.GLU = getReportValue(GLU).GLU;
            res.VC = getReportValue(VC).VC;
            // Header and timestamp fields are stored as their plain decimal strings, with no range
            // check.
            res.SN = String.valueOf(SN);
            res.effective = String.valueOf(effective);
            res.TmYear = String.valueOf(TmYear);
            res.TmMon = String.valueOf(TmMon);
            res.TmDay = String.valueOf(TmDay);
            res.TmHour = String.valueOf(TmHour);
            res.TmMinute = String.valueOf(TmMinute);
        } else {
            return null;
        }
        return res;
    }

    //尿检等级值转报告结果
    public static EMPReportValueBean getReportValue(int grade) {
        // Builds one bean holding, for a single grade, the label every analyte would show. Each
        // analyte has its own scale length; grades beyond it are null.
        EMPReportValueBean value = new EMPReportValueBean();
        switch (grade) {
            case 0:
                value.LEU = "-";
                value.NIT = "-";
                value.UBG = "-";
                value.PRO = "-";
                // PH runs 5.0, then 6.0 to 8.5 in steps of 0.5, over grades 0-6, and SG from 1.000
                // to 1.030 in steps of 0.005.
                value.PH = "5.0";
                value.BLD = "-";
                value.SG = "1.000";
                value.KET = "-";
                value.BIL = "-";
                value.GLU = "-";
                value.VC = "-";
                break;
            case 1:
                value.LEU = "+-";
                value.NIT = "+";
                value.UBG = "+1";
                value.PRO = "+-";
                value.PH = "6.0";
                value.BLD = "+-";
                value.SG = "1.005";
                value.KET = "+-";
                value.BIL = "+1";
                value.GLU = "+-";
                value.VC = "+-";
                break;
            case 2:
                value.LEU = "+1";
                // NIT has only two levels, so every grade from 2 upward is null for it.
                value.NIT = null;
                value.UBG = "+2";
                value.PRO = "+1";
                value.PH = "6.5";
                value.BLD = "+1";
                value.SG = "1.010";
                value.KET = "+1";
                value.BIL = "+2";
                value.GLU = "+1";
                value.VC = "+1";
                break;
            case 3:
                value.LEU = "+2";
                value.NIT = null;
                value.UBG = "+3";
                value.PRO = "+2";
                value.PH = "7.0";
                value.BLD = "+2";
                value.SG = "1.015";
                value.KET = "+2";
                value.BIL = "+3";
                value.GLU = "+2";
                value.VC = "+2";
                break;
            case 4:
                value.LEU = "+3";
                value.NIT = null;
                value.UBG = null;
                value.PRO = "+3";
                value.PH = "7.5";
                value.BLD = "+3";
                value.SG = "1.020";
                value.KET = "+3";
                value.BIL = null;
                value.GLU = "+3";
                value.VC = "+3";
                break;
            case 5:
                value.LEU = null;
                value.NIT = null;
                value.UBG = null;
                value.PRO = "+4";
                value.PH = "8.0";
                value.BLD = null;
                value.SG = "1.025";
                value.KET = "+4";
                value.BIL = null;
                value.GLU = "+4";
                value.VC = null;
                break;
            case 6:
                value.LEU = null;
                value.NIT = null;
                value.UBG = null;
                value.PRO = null;
                value.PH = "8.5";
                value.BLD = null;
                value.SG = "1.030";
                value.KET = null;
                value.BIL = null;
                value.GLU = null;
                value.VC = null;
                break;
            // Grade 7 has no label for any analyte.
            case 7:
                value.LEU = null;
                value.NIT = null;
                value.UBG = null;
                value.PRO = null;
                value.PH = null;
                value.BLD = null;
                value.SG = null;
                value.KET = null;
                value.BIL = null;
                value.GLU = null;
                value.VC = null;
                break;
            // Grades outside 0-7 leave every field unassigned. EMPDataAnalysis cannot reach this
            // branch, because it masks each grade to 3 bits.
            default:
                break;
        }
        return value;
    }

}
