package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.dalbevik.libs.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialAndInviteIdTest {

    @Test
    public void tagIdGivesServerSerialAndInviteIdReadsBackAsWritten() {
        // NfcBaseActivity / AudioNfcService: tag id -> serial
        assertEquals("04A21F00FF", HexUtils.toHex(new byte[]{0x04, (byte) 0xA2, 0x1F, 0x00, (byte) 0xFF}));

        // OrgShareActivity writes the id in decimal; OrgAddActivity (toLong) and
        // PatrolTaskFragment (hexToLong) read it back
        Uri uri = Uri.parse("https://spatrol.vendor.example/app/system/download?operate=invite&organization_id=" + 1234L);
        String orgId = uri.getQueryParameter("organization_id");
        assertEquals(1234L, HexUtils.toLong(orgId));
        assertEquals(1234L, HexUtils.hexToLong(orgId));
    }
}
