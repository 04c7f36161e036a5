/*
 * Stand-in for the Vivachek glucose meter SDK (com.vivachek.protocol), which this build can't
 * have: a small parser of the meter's frames, with only the members the SDK calls.
 */
package com.vivachek.protocol;

import com.vivachek.protocol.enums.TestStatusEnums;
import com.vivachek.protocol.enums.UnitEnums;
import com.vivachek.protocol.enums.WarnCodeEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles notification bytes into frames: 7B, 01 20 01 10, a two-byte command, a two-byte
 * payload length, the payload, four CRC bytes and 7D. Frames are taken by their length and end
 * byte; the CRC is not checked. Command 12 66 is a test frame: payload 44 H L type unit is a
 * result of H * 100 + L (unit AA mg/dL, else mmol/L in tenths), 55 x x x code an error, any
 * other first byte a test state.
 */
public class Parse {
    public static final Parse INSTANCE = new Parse();

    private final List<Integer> buffer = new ArrayList<>();
    private ParseListener listener;

    public void setParseListener(ParseListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public void process(List<Integer> bytes) {
        buffer.addAll(bytes);
        while (!buffer.isEmpty()) {
            if (buffer.get(0) != 0x7B) {
                buffer.remove(0);
                continue;
            }
            if (buffer.size() < 9) return;
            int length = 14 + (buffer.get(7) << 8 | buffer.get(8));
            if (buffer.size() < length) return;
            List<Integer> frame = new ArrayList<>(buffer.subList(0, length));
            if (frame.get(length - 1) != 0x7D) {
                buffer.remove(0);
                continue;
            }
            buffer.subList(0, length).clear();
            if (listener != null) dispatch(frame);
        }
    }

    private void dispatch(List<Integer> frame) {
        if (frame.get(5) != 0x12 || frame.get(6) != 0x66) return;
        List<Integer> payload = frame.subList(9, frame.size() - 5);
        int first = payload.get(0);
        if (first == 0x44) {
            int value = payload.get(1) * 100 + payload.get(2);
            boolean mgdl = payload.get(4) == 0xAA;
            listener.result(new BaseResult(mgdl ? String.valueOf(value) : String.valueOf(value / 10f),
                    mgdl ? UnitEnums.MG_DL : UnitEnums.MMOL_L));
        } else if (first == 0x55) {
            for (WarnCodeEnums warn : WarnCodeEnums.values()) {
                if (warn.getCode() == payload.get(4)) listener.warn(warn);
            }
        } else {
            for (TestStatusEnums status : TestStatusEnums.values()) {
                if (status.getCode() == first) listener.status(status);
            }
        }
    }
}
