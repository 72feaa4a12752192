/*
 * Drives NvrPlayerActivity's mosaic of video cells. The mosaic field is set by openMosaic and read
 * by the page, grid, fill and touch helpers, so a mosaic must be open before any of them is used.
 * signIn waits for the NVR and the camera to be READY, puts NVR channel 2 in cell 0 and the whole
 * camera in cell 1 through MosaicSelectionActivity, and waits until both cells play. The tests
 * check the saved layout across a restart, swapping cells by drag, stream change and recording on
 * the selected cell, and emptying a cell.
 */
package com.norbero.nvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norbero.AppTest;
import com.norbero.Helper;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.Device;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

public class MosaicTest extends AppTest {

    private static final String OFFICE = "NRBNVR00000000000001";
    private static final String GARDEN = "NRBCAM00000000000001";

    /**
     * The activity now under test; reopening replaces it, so the helpers always address the newest
     * instance.
     */
    private NvrPlayerActivity mosaic;

    private NvrPlayerActivity openMosaic() {
        mosaic = open(NvrPlayerActivity.class);
        // Gives the pages time to be built before a helper looks for the visible one.
        Helper.idle(300);
        return mosaic;
    }

    private NvrPlayerPageFragment page() {
        // Of the fragments held, the page picked is the one whose user-visible hint is set; if
        // none has it, the test fails with an AssertionError.
        for (Fragment f : mosaic.getSupportFragmentManager().getFragments()) {
            if (f instanceof NvrPlayerPageFragment && f.getUserVisibleHint()) {
                return (NvrPlayerPageFragment) f;
            }
        }
        throw new AssertionError("no page shown");
    }

    private GridLayout grid() {
        return (GridLayout) page().getView().findViewById(R.id.gridPlayerNvr);
    }

    /** Picks a device, or an NVR's channel, for the cell at this grid position. */
    private void fill(int position, String uid, int channel) {
        ViewGroup cell = (ViewGroup) grid().getChildAt(position);
        // Child 3 of a cell is the control that starts the selection activity; its intent is taken
        // from the shadow right after.
        cell.getChildAt(3).performClick();
        Intent pick = shadowOf(mosaic).getNextStartedActivity();
        // The mosaic is paused while the selection screen is in front and resumed once the result
        // has been handed back, as it would be when a real activity covers it.
        controllerOf(mosaic).pause();
        MosaicSelectionActivity selection = open(MosaicSelectionActivity.class, pick);
        ListView list = (ListView) selection.findViewById(R.id.listViewDevices);
        // The row is fetched at the device's index in app.getDevices(), so the test relies on the
        // selection list having the same order.
        View row = list.getAdapter().getView(app.getDevices().indexOf(app.getDevice(uid)), null, list);
        // A negative channel picks the whole device row; otherwise the channel's child in the
        // row's channel strip is clicked.
        if (channel < 0) {
            row.performClick();
        } else {
            ((LinearLayout) row.findViewById(R.id.mosaicSelectionNvrChannels)).getChildAt(channel).performClick();
        }
        assertTrue(selection.isFinishing());
        // The selection's result intent is handed back by hand, with the same request intent that
        // started it.
        shadowOf(mosaic).receiveResult(pick, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        controllerOf(mosaic).resume();
        Helper.idle(300);
    }

    private void awaitPlaying(final int position) {
        Helper.await("video in cell " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewGroup cell = (ViewGroup) grid().getChildAt(position);
                // A cell counts as playing when child 0 is visible and child 1 is gone.
                return cell.getChildAt(0).getVisibility() == View.VISIBLE && cell.getChildAt(1).getVisibility() == View.GONE;
            }
        });
    }

    private void signIn() {
        login("mario", "secret1");
        awaitState(app.getDevice(OFFICE), Device.State.READY);
        awaitState(app.getDevice(GARDEN), Device.State.READY);
        openMosaic();
        fill(0, OFFICE, 2);
        fill(1, GARDEN, -1);
        awaitPlaying(0);
        awaitPlaying(1);
    }

    /**
     * Builds an event at the current uptime with meta state 0 and gives it straight to the page's
     * onTouch, without going through view dispatch.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        page().onTouch(view, MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void twoDevicesFillTheMosaicWhoseLayoutIsSavedAcrossARestart() {
        signIn();
        assertEquals(OFFICE, mosaic.getCellUID(0));
        assertEquals(GARDEN, mosaic.getCellUID(1));
        // Opens the settings overlay and clicks its button labelled "9".
        mosaic.toggleLayout(null);
        for (View v : mosaic.findViewById(R.id.overlaySettings).getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().toString().equals("9")) {
                v.performClick();
            }
        }
        Helper.idle(300);
        assertEquals(9, grid().getChildCount());
        // 32 / 9 is integer division and equals 3, so the page indicator is expected to hold three
        // children.
        assertEquals(32 / 9, ((ViewGroup) mosaic.findViewById(R.id.nvrPlayerCurrentPage)).getChildCount());
        mosaic.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_mosaic));
        Helper.idle(500);
        // The whole lifecycle is run to destroy, so the next openMosaic builds a new instance that
        // has only the saved layout to go on.
        controllerOf(mosaic).pause().stop().destroy();

        openMosaic();
        assertEquals(OFFICE, mosaic.getCellUID(0));
        assertEquals(GARDEN, mosaic.getCellUID(1));
        assertEquals(9, grid().getChildCount());
        awaitPlaying(0);
    }

    @Test
    public void cellsSwapByDragAndTheSelectedOneRecordsAndChangesStream() throws Exception {
        signIn();
        View first = grid().getChildAt(0), second = grid().getChildAt(1);
        touch(first, MotionEvent.ACTION_DOWN, first.getWidth() / 2f, first.getHeight() / 2f);
        // The press is held for a second before the move, so the drag starts from a held cell and
        // not from a tap.
        Helper.idle(1000);
        // getLeft and getTop are relative to the grid, so the move and up events go to the grid
        // with the second cell's centre in grid coordinates.
        float x = second.getLeft() + second.getWidth() / 2f, y = second.getTop() + second.getHeight() / 2f;
        touch(grid(), MotionEvent.ACTION_MOVE, x, y);
        touch(grid(), MotionEvent.ACTION_UP, x, y);
        Helper.idle(300);
        // Cell ids travel with the cells, so after the swap id 1 comes first and id 0 second.
        assertEquals(1, grid().getChildAt(0).getId());
        assertEquals(0, grid().getChildAt(1).getId());

        // The NVR's cell, now in the second place, is selected: its stream changes, not the camera's.
        touch(grid().getChildAt(1), MotionEvent.ACTION_DOWN, 5, 5);
        touch(grid().getChildAt(1), MotionEvent.ACTION_UP, 5, 5);
        // The camera's stream is recorded now so the test can prove it is unchanged after the
        // selected cell's stream is changed.
        int gardenStream = app.getDevice(GARDEN).getStream(0);
        mosaic.toggleStream(null);
        for (View v : mosaic.findViewById(R.id.overlaySettings).getTouchables()) {
            // Clicks the overlay button labelled with the first entry of nvr_streams; the next
            // assert expects stream 0.
            if (v instanceof Button && ((Button) v).getText().toString().equals(mosaic.getResources().getStringArray(R.array.nvr_streams)[0])) {
                v.performClick();
            }
        }
        assertEquals(0, app.getDevice(OFFICE).getStream(2));
        assertEquals(gardenStream, app.getDevice(GARDEN).getStream(0));

        awaitPlaying(1);
        // The arguments are total, free and available blocks; with 0 free, recording must refuse
        // with the SD-full toast.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
        mosaic.rec(null);
        assertTrue(ShadowToast.showedToast(mosaic.getString(R.string.sd_full)));
        // With 90000 of 100000 blocks free, the same call starts recording; the third call, 2.5
        // seconds later, stops it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        mosaic.rec(null);
        Helper.idle(2500);
        mosaic.rec(null);
        Helper.await("video saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                return d != null && mosaic.getString(R.string.video_share_confirm).equals(shadowOf(d).getMessage().toString());
            }
        });
        File[] videos = mosaic.getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles();
        // Exactly one movie is saved, and its name starts with the NVR's UID, because the selected
        // cell is the NVR's.
        assertTrue(videos.length == 1 && videos[0].getName().startsWith(OFFICE));
        Helper.assertDecodesWhole(app, false);

        // An emptied cell keeps a video view the record dot is placed against.
        mosaic.removeVideo(null);
        // After removeVideo, child 0 of the emptied cell must still carry the id video.
        assertEquals(R.id.video, ((ViewGroup) grid().getChildAt(1)).getChildAt(0).getId());
    }
}
