/*
 * Tests RenderRectMgr around a main stream rect with a 1080x1920 preview and 720x1280 video,
 * reading draw order and bindings from the GLRecorder record. Each bitmap rect is square, and its
 * side shows in its "upload:" call, which tells the rects apart. The cases cover weight order,
 * removal from both lists, update masks, an update that waits for a draw under way, the multi-rect
 * flag and the fill crop of a main rect.
 */
package com.netease.cc.mlive.render;

import android.app.Application;
import android.graphics.Bitmap;

import com.netease.cc.mlive.RenderRect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {GLRecorder.class, GLRecorder.Utils.class}) // until App compiles
public class RenderRectMgrTest {
    private RenderRectMgr mMgr;

    @Before
    public void setUp() {
        // The record is static, so it is cleared and each test sees only its own calls.
        GLRecorder.sCalls.clear();
        // as CCLiveEngineImp builds it, around the main stream rect
        mMgr = new RenderRectMgr(new RenderRect.Builder().withType(RenderRect.RECT_TYPE_MAIN).build());
        mMgr.setPreviewSurfaceSize(1080, 1920);
        mMgr.setVideoSize(720, 1280);
    }

    // A square bitmap of the given side, so its upload records as "upload:<size>" and names the
    // rect.
    private static RenderRect bitmapRect(int size, int weight) {
        return new RenderRect.Builder().withType(RenderRect.RECT_TYPE_BITMAP).withWeight(weight)
                .withBitmap(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)).build();
    }

    // Returns the matching calls in recorded order and then clears the whole record, so the next
    // call sees only later draws.
    private static List<String> calls(String prefix) {
        List<String> found = new ArrayList<>();
        for (String call : GLRecorder.sCalls) {
            if (call.startsWith(prefix)) found.add(call);
        }
        GLRecorder.sCalls.clear();
        return found;
    }

    @Test
    public void rectsAreDrawnByWeightAndRemovedFromPreviewAndStream() {
        RenderRect middle = bitmapRect(30, 3);
        mMgr.addRenderRect(bitmapRect(10, 5), true);
        mMgr.addRenderRect(bitmapRect(20, 1), true);
        mMgr.addRenderRect(middle, true);
        mMgr.drawPreviewRenderRect();
        // Drawn in ascending weight: weights 1, 3 and 5 give sizes 20, 30 and 10.
        assertEquals(Arrays.asList("upload:20", "upload:30", "upload:10"), calls("upload:"));

        // Removing with true and then with false each return the rect's id; a third removal finds
        // nothing and returns 0.
        assertEquals(middle.getId(), mMgr.removeRenderRect(middle, true));
        assertEquals(middle.getId(), mMgr.removeRenderRect(middle, false));
        assertEquals(0, mMgr.removeRenderRect(middle, true));
        // the lists held copies: the caller's bitmap is its own
        assertFalse(middle.getBitmap().isRecycled());

        mMgr.drawStreamRenderRect();
        // The stream draw lacks the removed rect and keeps the other two in weight order.
        assertEquals(Arrays.asList("upload:20", "upload:10"), calls("upload:"));
    }

    @Test
    public void updateReachesOnlyTheListsOfItsMask() {
        RenderRect rect = bitmapRect(10, 1);
        mMgr.addRenderRect(rect, true);
        mMgr.drawPreviewRenderRect();
        mMgr.drawStreamRenderRect();
        // The first draws did the uploads; clearing leaves only the binds of later draws to count.
        GLRecorder.sCalls.clear();

        rect.setEnable(false);
        // A disabled rect pushed with the preview mask: only one of the two draws skips it, so one
        // bind remains; with RENDER_TYPE_ALL neither list binds it.
        mMgr.updateRect(rect, RenderRect.RENDER_TYPE_PREVIEW);
        mMgr.drawPreviewRenderRect();
        mMgr.drawStreamRenderRect();
        assertEquals(1, calls("bind:").size());

        mMgr.updateRect(rect, RenderRect.RENDER_TYPE_ALL);
        mMgr.drawPreviewRenderRect();
        mMgr.drawStreamRenderRect();
        assertEquals(0, calls("bind:").size());
    }

    @Test
    public void updateWaitsForTheDrawUnderWay() throws Exception {
        final RenderRect rect = bitmapRect(10, 1);
        mMgr.addRenderRect(rect, true);
        final Thread update = new Thread(new Runnable() {
            @Override
            public void run() {
                mMgr.updateRect(rect, RenderRect.RENDER_TYPE_PREVIEW);
            }
        });
        final boolean[] updatedMidDraw = new boolean[1];
        // Runs inside the preview draw's upload: starts the update, gives it 500 ms, and sets the
        // flag if it finished in that time.
        GLRecorder.sOnUpload = new Runnable() {
            @Override
            public void run() {
                update.start();
                try {
                    update.join(500);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                updatedMidDraw[0] = !update.isAlive();
            }
        };
        try {
            mMgr.drawPreviewRenderRect();
        } finally {
            GLRecorder.sOnUpload = null;
        }
        update.join();
        // The update could not finish during the upload, so updateRect waited for the draw to end.
        assertFalse(updatedMidDraw[0]);
    }

    @Test
    public void multiRectsOnceARectIsAddedToTheMainOne() {
        // Only the main rect: not multi; one added bitmap rect makes it multi.
        assertFalse(mMgr.isMultiRects());
        mMgr.addRenderRect(bitmapRect(10, 1), true);
        assertTrue(mMgr.isMultiRects());
    }

    @Test
    public void fillCropsTheLongSideAroundTheCentre() {
        // Main rect with a 1280x720 input drawn into 720x1280 video.
        RenderRect rect = new RenderRect.Builder().withType(RenderRect.RECT_TYPE_MAIN).withInputSize(1280, 720).build();
        rect.setVideoSize(720, 1280);
        rect.updateFB();
        float[] vertex = new float[8];
        float[] texture = new float[8];
        rect.getFBVertex().get(vertex);
        rect.getFBTexture().get(texture);
        // Fill trims the input's long side: input ratio 1280/720 ≈ 1.778 against video 720/1280 =
        // 0.5625 keeps 0.5625/1.778 ≈ 0.316 of the width, so w ≈ (1 - 0.316)/2 ≈ 0.342 is cut from
        // each end of the texture's x range while the vertices keep the full -1..1 quad.
        float w = (1f - (720f / 1280f) / (1280f / 720f)) / 2f;
        assertArrayEquals(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}, vertex, 1e-6f);
        assertArrayEquals(new float[]{w, 0, 1 - w, 0, w, 1, 1 - w, 1}, texture, 1e-6f);
    }
}
