/*
 * Unit tests that feed raw band packets straight into ProtocolV3 and check both the requests it
 * sends back and the StateModel and SleepTimeModel rows it stores. setUp swaps the protocol's
 * message field for a recorder that writes each request as a text line into sent, so a test
 * compares the whole request sequence in order. In these tests a false return from parseStepData
 * or parseSleepData marks a packet after which the sync stops: an empty step header, the last step
 * record or the sleep analysis.
 */
package com.meltavik.service.nordic;

import static org.junit.Assert.*;

import com.meltavik.model.SleepTimeModel;
import com.meltavik.model.StateModel;
import com.meltavik.stubs.AppHost;
import com.meltavik.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolV3Test {
    /**
     * Fresh per test; its message sender is replaced in setUp before any packet is parsed.
     */
    private final ProtocolV3 protocol = new ProtocolV3();
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        SPUtils.put(AppHost.app(), "data_address", AppHost.BAND_ADDRESS);
        // Each request becomes one line, e.g. syncSleep(23, 12, 31, 5) is recorded as sleep
        // 23-12-31 5.
        protocol.message = new V3Message() {
            @Override
            public void syncStep(int start) {
                sent.add("step " + start);
            }

            @Override
            public void deleteStep() {
                sent.add("delete");
            }

            @Override
            public void startSync(int n) {
                sent.add("start " + n);
            }

            @Override
            public void syncSleep(int y, int m, int d, int n) {
                sent.add("sleep " + y + "-" + m + "-" + d + " " + n);
            }

            @Override
            public void analySleep(int y, int m, int d) {
                sent.add("analy " + y + "-" + m + "-" + d);
            }
        };
    }

    /**
     * The cast keeps the low eight bits, so values like 0xF8 or 202 are written as ints.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /**
     * clear() zeroes seconds and milliseconds; the month is one-based here and converted for
     * Calendar.
     */
    private static long time(int y, int mo, int d, int h, int mi) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, mo - 1, d, h, mi);
        return c.getTimeInMillis();
    }

    private static List<StateModel> rows() {
        return DataSupport.where("isSync = ?", "1").order("recvTime ASC").find(StateModel.class);
    }

    // steps: base time + (start+i)*interval, continuation from start+n, end and delete at count
    @Test
    public void stepBaseIntervalAndContinuation() {
        // A header with a record count of zero returns false and sends nothing. Its 23, 12, 31,
        // 23, 30 is 2023-12-31 23:30, and 15 the minutes between records.
        assertFalse(protocol.parseStepData(bytes(0xF8, 0x01, 23, 12, 31, 23, 30, 0, 15, 0, 0)));
        assertTrue(sent.isEmpty());
        // With a count of 202 the header requests records from 0.
        assertTrue(protocol.parseStepData(bytes(0xF8, 0x01, 23, 12, 31, 23, 30, 0, 15, 202, 0)));
        // Five three-byte records from index 0, after which the parser asks for record 5; the
        // last, 0xA0, 0x86, 0x01, reads low byte first as 100000.
        assertTrue(protocol.parseStepData(bytes(0xF8, 0x02, 0, 0, 5,
                1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 0xA0, 0x86, 0x01)));
        // Records 200 and 201 reach the count of 202, so this packet returns false and a delete
        // request follows.
        assertFalse(protocol.parseStepData(bytes(0xF8, 0x02, 200, 0, 2, 6, 0, 0, 7, 0, 0)));
        assertEquals(Arrays.asList("step 0", "step 5", "delete"), sent);
        List<StateModel> rows = rows();
        long base = time(2023, 12, 31, 23, 30);
        long[] offsets = {0, 1, 2, 3, 4, 200, 201};
        int[] steps = {1, 2, 3, 4, 100000, 6, 7};
        assertEquals(offsets.length, rows.size());
        for (int i = 0; i < offsets.length; i++) {
            // Record k lands at the base time plus k times 15 minutes, e.g. record 200 at 23:30
            // plus 3000 minutes, with mins k times 15.
            assertEquals(base + offsets[i] * 15 * 60000, rows.get(i).getRecvTime());
            assertEquals(steps[i], rows.get(i).getSteps());
            assertEquals(offsets[i] * 15, rows.get(i).getMins());
            assertEquals(ProtocolV3.STATE_WALK, rows.get(i).getState());
        }
    }

    // sleep: packets of a day, roll-over to the next day, analysis from the first day on
    @Test
    public void sleepDaysRollOverAndAnalysis() {
        protocol.startSync(0);
        // Night starting 2023-12-31 22:00; the parser asks for its records from 0.
        assertTrue(protocol.parseSleepData(bytes(0xF9, 0x01, 0, 23, 12, 31, 22, 0, 2, 6)));
        // Five records, each a state byte and a two-byte minute count; the second, 5 with 0x2C,
        // 0x01, lasts 300 minutes, checked as row 1's mins.
        assertTrue(protocol.parseSleepData(bytes(0xF9, 0x02, 6, 0, 5,
                3, 30, 0, 5, 0x2C, 0x01, 4, 10, 0, 0x83, 20, 0, 9, 5, 0)));
        assertTrue(protocol.parseSleepData(bytes(0xF9, 0x02, 6, 5, 1, 5, 40, 0)));
        // A live step packet between sleep packets returns true and adds no request.
        assertTrue(protocol.parseStepData(bytes(0xF8, 0x00, 1, 0x10, 0, 0, 0, 0, 0, 0))); // live steps meanwhile
        assertTrue(protocol.parseSleepData(bytes(0xF9, 0x01, 1, 24, 1, 1, 23, 30, 1, 1)));
        assertTrue(protocol.parseSleepData(bytes(0xF9, 0x02, 1, 0, 1, 3, 15, 0)));
        // The analysis packet ends the sync; its values land on both days: 300, 400 and 45 minutes
        // for 2023-12-31, 16 and 32 for 2024-01-01.
        assertFalse(protocol.parseSleepData(bytes(0xF9, 0x04, 12, 31, 2,
                0x2C, 0x01, 0x90, 0x01, 45, 0x10, 0x00, 0x20, 0x00, 5)));
        assertEquals(Arrays.asList("start 0", "sleep 23-12-31 0", "sleep 23-12-31 5", "start 1", "sleep 24-1-1 0",
                "analy 23-12-31"), sent);

        List<StateModel> rows = rows();
        long night1 = time(2023, 12, 31, 22, 0);
        long night2 = time(2024, 1, 1, 23, 30);
        long min = 60000;
        long[] at = {night1, night1 + 30 * min, night1 + 330 * min, night1 + 340 * min, night1 + 360 * min,
                night1 + 365 * min, night1 + 405 * min, night2, night2 + 15 * min};
        // Nine rows in all; the first night gives seven rows from its six records.
        int[] states = {3, 5, 4, 3, 4, 5, 4, 3, 4};
        assertEquals(at.length, rows.size());
        for (int i = 0; i < at.length; i++) {
            assertEquals("row " + i, at[i], rows.get(i).getRecvTime());
            assertEquals("row " + i, states[i], rows.get(i).getState());
        }
        assertEquals(300, rows.get(1).getMins());

        List<SleepTimeModel> days = DataSupport.where("id > ?", "0").order("recv_date ASC").find(SleepTimeModel.class);
        assertEquals(2, days.size());
        assertEquals("2023-12-31", days.get(0).getRecv_date());
        assertEquals(300, days.get(0).getLight());
        assertEquals(400, days.get(0).getDeep());
        assertEquals(45, days.get(0).getAwake());
        assertEquals("2024-01-01", days.get(1).getRecv_date());
        assertEquals(16, days.get(1).getLight());
        assertEquals(32, days.get(1).getDeep());
    }
}
