/*
 * Drives a Bluetooth urine analyser through the Valberia SDK and reports every outcome as a
 * StatusConstant message. BLUETOOTH_CONNECT creates the SDK on first use and starts a search. The
 * search callback picks the advertised device whose name and MAC match, reads the manufacturer
 * data in its advertising record, then calls getData to open a single-read session. The display
 * JSON from that session is parsed into a UrineMeasureResult. isScaning and isConnecting are
 * shared by the search and communication callbacks to block overlapping sessions, and
 * disConnectDevice stops both and clears the state.
 */
package vinno.sportinspect.devices;

import android.os.Handler;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.valberia.bc.code.base.ValberiaDevice;
import com.valberia.bc.code.bean.ValberiaBluetoothType;
import com.valberia.bc.code.callback.BluetoothSearchCallback;
import com.valberia.bc.code.callback.CommunicateCallback;
import com.valberia.bc.code.connect.ValberiaSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vinno.sportinspect.bean.UrineMeasureResult;
import vinno.sportinspect.config.StatusConstant;
import vinno.sportinspect.minterface.OpenBluetoothListener;
import vinno.sportinspect.sdk.VinnnoVnoteSdk;
import vinno.sportinspect.utils.Utils;
import vinno.sportinspect.utils.log.LogUtil;

@Keep
public class UrineByBC401BT extends BaseDevices {
    /**
     * **************************************************************************** sdk
     * ****************************************************************************
     */
    private ValberiaSdk sdk;
    /* 设备对象 */
    private ValberiaDevice bluetoothDevice;
    /* 是否在扫描设备 */
    private boolean isScaning = false;

    @Override
    public void BLUETOOTH_CONNECT(JSONObject jsonObject) {
        super.BLUETOOTH_CONNECT(jsonObject);
        //初始化对象
        if (sdk == null) {
            // disConnectDevice sets sdk back to null, so a connect after a disconnect builds and
            // initialises a fresh SDK here.
            initSdk();
        }

        //开始连接
        startConnectBle(new OpenBluetoothListener() {
            @Override
            public void onOpenBluetoothListener(boolean isOpen) {
            }
        });
    }

    /**
     * 开启扫描连接蓝牙
     *
     * @param openBluetoothListener 接口回调
     */
    void startConnectBle(final OpenBluetoothListener openBluetoothListener) {
        //判断蓝牙设备连接状态
        if (isConnecting || isScaning) {
            // A request that arrives while a search or session is running returns without posting
            // any status, so the caller gets no message for it.
            return;
        }
        //物理连接
        bluetoothDevice = null;
        // The flag is raised before the search starts so re-entry is blocked at once; a matched
        // device, onSearchError or onSearchComplete lowers it again.
        isScaning = true;
        // The search is started with 15 * 1000 as its second argument; onSearchComplete reports
        // BLE_NOTFOUND if nothing matched by then.
        sdk.startBluetoothSearch(new BluetoothSearchCallback() {
            @Override
            public void onValberiaDeviceFound(ValberiaDevice valberiaDevice) {
                LogUtil.d("BleManager->onScanResult==" + valberiaDevice.getName() + "==" + valberiaDevice.getMac());
                //找到设备,且不在连接状态
                if (valberiaDevice != null && valberiaDevice.getName().contains(device.bleName) && !isConnecting && valberiaDevice.getMac().equals(mac)) {
                    LogUtil.d("BleManager->获取结果" + valberiaDevice.getMac() + "==" + valberiaDevice.getName());
                    // A device is taken only if its name contains device.bleName, its MAC equals
                    // mac exactly and no session is running. Setting isConnecting here makes the
                    // first match win over later scan results.
                    bluetoothDevice = valberiaDevice;
                    isConnecting = true;
                    isScaning = false;
                    // Stopping the search here, with bluetoothDevice already set, is what keeps
                    // onSearchComplete from also posting BLE_NOTFOUND.
                    sdk.stopBluetoothSearch();
                    //打印广播包信息
                    String manufacturerData = "";
                    if (valberiaDevice.getRecord() != null) {
                        byte[] data = getManufacturerSpecificData(valberiaDevice.getRecord());
                        if (data != null) {
                            // The raw 0xFF payload is decoded with the platform default charset
                            // only so it can be searched for the "DT" and "DATA" markers.
                            manufacturerData = new String(data);
                        }
                    }
                    if (manufacturerData != null) {
                        // There are four cases. Both markers present: the time is logged and
                        // getData runs. Only "DT": no data is reported and the method returns
                        // without getData. Only "DATA": no data is reported but getData still
                        // runs. Neither marker, including an empty record: getData runs with no
                        // message.
                        if (!manufacturerData.contains("DT") || !manufacturerData.contains("DATA")) {
                            if (manufacturerData.contains("DT")) {
                                int index = manufacturerData.indexOf("DT");
                                // The time is up to six characters after "DT", cut at the end of
                                // the string. For example, "DT123456" gives index 0 and
                                // substring(2, 8) = "123456", while "xDT12" gives "12".
                                String time = manufacturerData.substring(index + 2, Math.min(index + 8, manufacturerData.length()));
                                LogUtil.d("BleManager---> connect data：" + manufacturerData + "没有数据, 当前时间为" + time);
                                sdk.stopCommunicate();
                                handler.obtainMessage(StatusConstant.BLE_NODATA_MEASURE_URINE).sendToTarget();
                                // Clearing isConnecting before returning lets the next connect
                                // request start a new search.
                                isConnecting = false;
                                return;
                            } else if (manufacturerData.contains("DATA")) {
                                LogUtil.d("BleManager---> connect data：" + manufacturerData + "有数据，没有时间");
                                handler.obtainMessage(StatusConstant.BLE_NODATA_MEASURE_URINE).sendToTarget();
                            }
                        } else {
                            int index = manufacturerData.indexOf("DT");
                            String time = manufacturerData.substring(index + 2, Math.min(index + 8, manufacturerData.length()));
                            LogUtil.d("BleManager---> connect data：" + manufacturerData + "有数据, 当前时间为" + time);
                        }
                    }
                    getData();
                }
            }

            @Override
            public void onSearchError(int errorCode) {
                LogUtil.d("BleManager->onScanError" + errorCode);
                isScaning = false;
                // Error code 0 maps to BLE_NO_SUPPORT, 1 to BLE_NO_OPEN, and any other code to
                // BLE_NOTFOUND.
                if (errorCode == 0) {
                    handler.obtainMessage(StatusConstant.BLE_NO_SUPPORT).sendToTarget();
                } else if (errorCode == 1) {
                    handler.obtainMessage(StatusConstant.BLE_NO_OPEN).sendToTarget();
                } else {
                    handler.obtainMessage(StatusConstant.BLE_NOTFOUND).sendToTarget();
                }
            }

            @Override
            public void onSearchComplete() {
                isScaning = false;
                LogUtil.d("BleManagerrr->onScanComplete");
                // BLE_NOTFOUND is posted only when this search never picked a device. A device
                // already chosen means getData has taken over.
                if (bluetoothDevice == null) {
                    LogUtil.d("BleManagerr->onScanComplete，没对象");
                    handler.obtainMessage(StatusConstant.BLE_NOTFOUND).sendToTarget();
                }
            }
        }, 15 * 1000);
    }

    /**
     * 获取数据
     */
    void getData() {
        // SINGLE is set again here as well as in initSdk, so every session uses single-read mode.
        sdk.setObtainDataType(ValberiaSdk.ObtainDataType.SINGLE);
        // The session uses the application context held by the VinnnoVnoteSdk singleton and the
        // device chosen during the search.
        sdk.startCommunicate(VinnnoVnoteSdk.getInstance().getContext(), bluetoothDevice, new CommunicateCallback() {
            @Override
            public void onCommunicateDisplaySuccess(String json) {
                LogUtil.d("BleManager---> onCommunicateDisplaySuccess" + "=获取结果完成 ");
                // Each terminal callback clears isConnecting, but only the display result is
                // parsed into a measurement.
                isConnecting = false;
                parseData(json);
            }

            @Override
            public void onCommunicateIndexSuccess(String json) {
                LogUtil.d("BleManager---> onCommunicateIndexSuccess" + "=获取结果完成 ");
                // The index and plain success results only release the connection flag; their JSON
                // is logged nowhere and not parsed.
                isConnecting = false;
            }

            @Override
            public void onCommunicateSuccess(String json) {
                LogUtil.d("BleManager---> onCommunicateSuccess" + "=获取结果完成 ");
                isConnecting = false;
            }

            @Override
            public void onCommunicateFailed(int errorCode) {
                LogUtil.d("BleManager---> onCommunicateFailed" + "=获取结果完成 ");
                isConnecting = false;
                // A failed session becomes BLE_MEASURE_URINE_FAIL, so the caller sees a
                // measurement failure rather than a scan error.
                handler.obtainMessage(StatusConstant.BLE_MEASURE_URINE_FAIL).sendToTarget();
            }

            @Override
            public void onCommunicateProgress(int progress) {
                LogUtil.d("BleManager---> onCommunicateProgress" + "=获取结果完成 " + progress);
                // Progress 1 is reported as BLE_CONNECT_SUCCESS and 5 as BLE_DISCONNECT; other
                // progress values are only logged.
                switch (progress) {
                    case 1:
                        handler.obtainMessage(StatusConstant.BLE_CONNECT_SUCCESS).sendToTarget();
                        break;
                    case 5:
                        handler.obtainMessage(StatusConstant.BLE_DISCONNECT).sendToTarget();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 初始化sdk
     */
    void initSdk() {
        sdk = new ValberiaSdk();
        sdk.setObtainDataType(ValberiaSdk.ObtainDataType.SINGLE);
        // The SDK is initialised with TYPE_FF and false before any search; startConnectBle relies
        // on sdk being non-null after this.
        sdk.init(ValberiaBluetoothType.TYPE_FF, false);
    }

    /* 从广播包中取出类型为0xff的厂商自定义数据 */
    private byte[] getManufacturerSpecificData(byte[] manufacturerSpecificData) {
        // The record is walked as a sequence of advertising structures, each one a length byte, a
        // type byte and length-1 data bytes. For example, {0x02,0x01,0x06, 0x03,0xFF,'A','B'}
        // skips the first structure (i goes 0, 1, then 2, and the loop moves it to 3) and returns
        // {'A','B'} from the second.
        byte[] filtedBuf = null;
        for (int i = 0; i < manufacturerSpecificData.length - 1; i++) {
            int len = manufacturerSpecificData[i] & 0xff;
            // A zero length, which is padding, or a structure running past the array end stops the
            // walk, so null is returned when no 0xFF structure was found before that point.
            if (len == 0 || i + len >= manufacturerSpecificData.length) {
                break;
            }
            byte aField = manufacturerSpecificData[i + 1];
            i++;
            // Only the first structure of type 0xFF is returned; any later one is ignored.
            if ((byte) 0xff == aField) {
                filtedBuf = new byte[len - 1];
                for (int j = 0; j < len - 1; j++) {
                    filtedBuf[j] = manufacturerSpecificData[i + j + 1];
                }
                return filtedBuf;
            } else {
                // Here i points at the type byte, so adding len-1 and then the loop's i++ lands on
                // the next length byte.
                i += len - 1;
            }
        }
        return filtedBuf;
    }

    /**
     * The Handler is built at field initialisation with the Callback constructor, so messages run
     * on the looper of the thread that creates this object. Messages carrying an obj go to the
     * two-argument callBack.
     */
    Handler handler = new Handler(message -> {
        if (message.obj == null) {
            callBack(message.what);
        } else {
            callBack(message.what, message.obj);
        }
        return false;
    });

    @Override
    public void parseData(byte[] bytes) {

    }

    /**
     * 返回具体数据格式
     * ExamItem       项目名称
     * DedicatedUnit      专用单位
     * InternationUnit    国际单位
     * TraditionalUnit    传统单位
     * Date  日期
     */
    void parseData(String str) {
        try {
            JSONArray resultArr = null;
            // Only the "DisplayData" array is read. A missing key or an empty array is reported as
            // BLE_NODATA_MEASURE_URINE, not as a failure.
            if (new JSONObject(str).has("DisplayData")) {
                resultArr = new JSONObject(str).getJSONArray("DisplayData");
            }
            if (resultArr != null && resultArr.length() > 0) {
                long maxDate = 0;
                JSONObject maxDateObject = null;
                for (int i = 0, len = resultArr.length(); i < len; i++) {
                    JSONObject dateObject = resultArr.getJSONObject(i);
                    //最近的数据为刚测量的数据
                    long dateLong = 0;
                    try {
                        // A Date that does not parse leaves dateLong at 0. Because maxDate starts
                        // at 0 and the comparison is strict, such an entry can never be picked,
                        // and among equal dates the first entry wins.
                        dateLong = Long.parseLong(Utils.filterStr(dateObject.getString("Date")));
                    } catch (NumberFormatException e) {
                    } finally {
                        if (maxDate < dateLong) {
                            maxDate = dateLong;
                            maxDateObject = dateObject;
                        }
                    }
                }

                // This is reached when every entry's date was unparsable or 0.
                if (maxDateObject == null) {
                    handler.obtainMessage(StatusConstant.BLE_MEASURE_URINE_FAIL).sendToTarget();
                    return;
                }
                UrineMeasureResult result = new UrineMeasureResult();
                //解析UR0
                JSONObject URO = maxDateObject.getJSONObject("URO");
                // The JSON item "URO" is stored in result.UBG. Only the DedicatedUnit value is
                // kept; the other two unit reads are discarded, but any missing key still throws
                // JSONException, and the whole record is then reported as BLE_MEASURE_URINE_FAIL.
                String UBG_dedicatedUnit = URO.getString("DedicatedUnit");
                URO.getString("InternationUnit");
                URO.getString("TraditionalUnit");
                result.UBG = UBG_dedicatedUnit;

                JSONObject BLD = maxDateObject.getJSONObject("BLD");
                String BLD_dedicatedUnit = BLD.getString("DedicatedUnit");
                BLD.getString("InternationUnit");
                BLD.getString("TraditionalUnit");
                result.BLD = BLD_dedicatedUnit;

                JSONObject BIL = maxDateObject.getJSONObject("BIL");
                String BIL_dedicatedUnit = BIL.getString("DedicatedUnit");
                BIL.getString("InternationUnit");
                BIL.getString("TraditionalUnit");
                result.BIL = BIL_dedicatedUnit;

                JSONObject KET = maxDateObject.getJSONObject("KET");
                String KET_dedicatedUnit = KET.getString("DedicatedUnit");
                KET.getString("InternationUnit");
                KET.getString("TraditionalUnit");
                result.KET = KET_dedicatedUnit;

                JSONObject GLU = maxDateObject.getJSONObject("GLU");
                String GLU_dedicatedUnit = GLU.getString("DedicatedUnit");
                GLU.getString("InternationUnit");
                GLU.getString("TraditionalUnit");
                result.GLU = GLU_dedicatedUnit;

                JSONObject PRO = maxDateObject.getJSONObject("PRO");
                String PRO_dedicatedUnit = PRO.getString("DedicatedUnit");
                PRO.getString("InternationUnit");
                PRO.getString("TraditionalUnit");
                result.PRO = PRO_dedicatedUnit;

                // PH and the items below follow the same rule: each of the fourteen items must be
                // present with all three unit keys.
                JSONObject PH = maxDateObject.getJSONObject("PH");
                String PH_dedicatedUnit = PH.getString("DedicatedUnit");
                PH.getString("InternationUnit");
                PH.getString("TraditionalUnit");
                result.PH = PH_dedicatedUnit;

                JSONObject NIT = maxDateObject.getJSONObject("NIT");
                String NIT_dedicatedUnit = NIT.getString("DedicatedUnit");
                NIT.getString("InternationUnit");
                NIT.getString("TraditionalUnit");
                result.NIT = NIT_dedicatedUnit;

                JSONObject LEU = maxDateObject.getJSONObject("LEU");
                String LEU_dedicatedUnit = LEU.getString("DedicatedUnit");
                LEU.getString("InternationUnit");
                LEU.getString("TraditionalUnit");
                result.LEU = LEU_dedicatedUnit;

                JSONObject SG = maxDateObject.getJSONObject("SG");
                String SG_dedicatedUnit = SG.getString("DedicatedUnit");
                SG.getString("InternationUnit");
                SG.getString("TraditionalUnit");
                result.SG = SG_dedicatedUnit;

                JSONObject VC = maxDateObject.getJSONObject("VC");
                String VC_dedicatedUnit = VC.getString("DedicatedUnit");
                VC.getString("InternationUnit");
                VC.getString("TraditionalUnit");
                result.VC = VC_dedicatedUnit;

                // MAL, CR and UCA complete the fourteen items copied into the result. Adding an
                // item needs a matching field on UrineMeasureResult and the same three-key read
                // here.
                JSONObject MAL = maxDateObject.getJSONObject("MAL");
                String MAL_dedicatedUnit = MAL.getString("DedicatedUnit");
                MAL.getString("InternationUnit");
                MAL.getString("TraditionalUnit");
                result.MAL = MAL_dedicatedUnit;

                JSONObject CR = maxDateObject.getJSONObject("CR");
                String CR_dedicatedUnit = CR.getString("DedicatedUnit");
                CR.getString("InternationUnit");
                CR.getString("TraditionalUnit");
                result.CR = CR_dedicatedUnit;

                JSONObject UCA = maxDateObject.getJSONObject("UCA");
                String UCA_dedicatedUnit = UCA.getString("DedicatedUnit");
                UCA.getString("InternationUnit");
                UCA.getString("TraditionalUnit");
                result.UCA = UCA_dedicatedUnit;

                LogUtil.d("bleManager--->"+result);
                String Date = maxDateObject.getString("Date");
                // Date must hold a date and a time separated by a space, with '-' between year,
                // month and day and ':' between the time parts. Anything after the minutes is
                // ignored.
                String[] resultArrDate = Date.split(" ");
                String[] resultArrDateOne = resultArrDate[0].split("-");
                String[] resultArrDateTwo = resultArrDate[1].split(":");
                result.TmYear = resultArrDateOne[0];
                result.TmMon = resultArrDateOne[1];
                result.TmDay = resultArrDateOne[2];
                result.TmHour = resultArrDateTwo[0];
                result.TmMinute = resultArrDateTwo[1];
                // The result travels as the message obj, so the handler passes it to the
                // two-argument callBack.
                handler.obtainMessage(StatusConstant.BLE_MEASURE_URINE_SUCCESS, result).sendToTarget();
            } else {
                handler.obtainMessage(StatusConstant.BLE_NODATA_MEASURE_URINE).sendToTarget();
            }
        } catch (JSONException e) {
            // Any JSONException raised by the parsing above, including a missing item or unit key,
            // is reported here as a measurement failure.
            handler.obtainMessage(StatusConstant.BLE_MEASURE_URINE_FAIL).sendToTarget();
        }
    }

    @Override
    public void disConnectDevice() {
        // Both the search and any session are stopped before sdk is dropped, and the next
        // BLUETOOTH_CONNECT creates a new one.
        if (sdk != null) {
            sdk.stopBluetoothSearch();
            sdk.stopCommunicate();
            sdk = null;
        }
        super.disConnectDevice();
        // The flags are reset after super.disConnectDevice so the next startConnectBle is not
        // blocked by a leftover scan or session.
        isConnecting = false;
        isScaning = false;
        bluetoothDevice = null;
    }

    @Override
    public boolean isConnected() {
        if (bluetoothDevice != null) {
            LogUtil.d("判断是否连接");
            // The state is taken from the BleManager singleton, looked up by the chosen device's
            // MAC. This returns false whenever no device is chosen, which is the case after a
            // disconnect or at the start of a search.
            return BleManager.getInstance().isConnected(bluetoothDevice.getMac());
        }
        return false;
    }
}
