package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;


import app.res.DrawableIds;
import app.res.DrawableResources;
import app.res.StringResources;
import app.res.ViewIdResources;

import com.dalbevik.patrol.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numbers that app/res holds are the ones aapt gives the resources of the same name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void pinnedNumbersNameTheResources() {
        assertEquals(0x7f09000a, R.id.a_back_img_out);
        assertEquals(ViewIdResources.a_back_img_out, R.id.a_back_img_out);
        // numbers given in static blocks, not as constants
        assertEquals(ViewIdResources.tv_dialog_title, R.id.tv_dialog_title);
        assertEquals(DrawableIds.avatar_default, R.drawable.avatar_default);
        assertEquals(DrawableIds.top_bar_back, R.drawable.top_bar_back);
        assertEquals(DrawableResources.ic_launcher, R.mipmap.ic_launcher);
        assertEquals(StringResources.lib_cancel, R.string.lib_cancel);
        assertEquals("取消", RuntimeEnvironment.getApplication().getString(StringResources.lib_cancel));
    }
}
