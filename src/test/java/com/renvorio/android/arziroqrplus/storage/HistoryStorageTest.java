/*
 * Checks that a history record with every code field filled in survives a round trip through the
 * database: it is written through `Records.insert` and read back with the DAO's `getAll`. The
 * nested code data, its corners, params, encoded params and matcher result, and the location are
 * compared field by field. The encoded params and the matcher result come back as their concrete
 * classes, which the test casts to.
 */
package com.renvorio.android.arziroqrplus.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.sgv.Sgv8EncodedParams;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.MatcherResultST;
import com.melletra.mobile.android_sdk.util.STMatcher;
import com.renvorio.android.arziroqrplus.Records;
import com.renvorio.android.arziroqrplus.mvp.models.LocationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryStorageTest {

    @Test
    public void aRecordWithCodeDataAndParametersReadsBackWhole() {
        // The link is both the message and the uuid. `STMatcher` parses it into the matcher result
        // whose base URL and custom key are checked below.
        String link = "https://st4.ch/Q/AAAAAAAAAA8585801BBBBBBBBBB/key";
        DBHistoryRecordBean record = Records.record(link, new LocationData(46.5, 6.6, "GPS"));
        CodeData2D code = record.getLocalResultBean().getQrCodeData();
        code.setState(CodeState.OK);
        code.setCorners(new FPoint[]{new FPoint(1, 2), new FPoint(3, 4)});
        code.setMatcherResult(new STMatcher().parseAndMakeResult(link));
        code.setParams(new int[]{8, 5, 40, 100, 12, 8, 12, 2});
        // The encoded params are built from the params array just set, so they must be stored and
        // rebuilt consistently with it.
        code.setEncodedParams(new Sgv8EncodedParams(code.getParams()));
        record.setCropSync(true);
        record.setSelected(true);
        long id = Records.insert(record);

        // `blockingFirst` waits for the first list the history query emits. The test expects that
        // list to hold only this record.
        List<DBHistoryRecordBean> all = Records.dao().getAll().blockingFirst();
        assertEquals(1, all.size());
        DBHistoryRecordBean read = all.get(0);
        assertEquals(Long.valueOf(id), read.getId());
        assertTrue(read.isSelected());
        // `getCropSync` returns a boxed Boolean, so the check compares it with `Boolean.TRUE`.
        assertEquals(Boolean.TRUE, read.getCropSync());
        assertEquals(link, read.getUuid());
        CodeData2D back = read.getLocalResultBean().getQrCodeData();
        assertEquals(link, back.getMessage());
        assertEquals(CodeState.OK, back.getState());
        // This is the x of the second corner, so the test also checks the order of the corners.
        assertEquals(3f, back.getCorners()[1].getX(), 0f);
        assertArrayEquals(code.getParams(), back.getParams());
        Sgv8EncodedParams params = (Sgv8EncodedParams) back.getEncodedParams();
        assertEquals(10, params.getSecureGraphicOffset());
        MatcherResultST matcher = (MatcherResultST) back.getMatcherResult();
        assertEquals("key", matcher.getCustomKey());
        assertEquals("https://st4.ch", matcher.getBaseUrl());
        LocationData place = read.getLocalResultBean().getLocalData();
        assertEquals(46.5, place.getLatitude(), 0);
        assertEquals("GPS", place.positioningMethod);
    }
}
