/*
 * Shows one page of a live-video grid, lays its cells out for the screen orientation, and turns
 * touches on it into selection, fullscreen toggling, drag-and-drop swapping and PTZ camera moves.
 * The hosting activity calls initGrid with the shared array of cell layouts, and the fragment
 * places a slice of them into a GridLayout, binding each cell's VideoView to the device and
 * channel the activity maps to the cell id. Touch events from the cells and the grid all go to
 * onTouch, which updates the selected, dragged, target and placeholder fields that drag and
 * endDrag read next. Audio, recording and snapshot commands act on the selected cell.
 * VideoListener callbacks come back through a main-thread Handler, which also drives the
 * once-a-second recording blink and PTZ button timeout.
 */
package com.norbero.nvr;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.GridLayout;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.VideoListener;
import com.norbero.cloudsdk.VideoView;
import com.norbero.utils.Utils;

public class NvrPlayerPageFragment extends Fragment implements
        View.OnTouchListener, VideoListener {

    /**
     * Holds this same fragment once the view is created; it is passed to VideoView.initView as the
     * listener that receives the video callbacks below.
     */
    private NvrPlayerPageFragment fragment;
    private NvrPlayerPager viewPager;
    private GridLayout grid;
    private RelativeLayout relativeLayout;
    private ImageButton ptzUp, ptzDown, ptzLeft, ptzRight;
    /**
     * PTZ button that is currently held down, or null; updatePtzButtons resends its move every
     * second while it stays set.
     */
    private View ptzClicked;
    private CloudDevice ptzDevice;
    /**
     * Seconds left before the PTZ buttons hide; it is reset to 5 by showPtzButtons and ptzMove and
     * counted down by updatePtzButtons.
     */
    private int ptzButtonTimeout;

    /**
     * After onCreateView this holds 2 dp converted to pixels, and it is taken off each VideoView's
     * width and height so the cell border stays visible.
     */
    private int marginDp = 2;

    private int orientation = MyApplication.ORIENTATION_PORTRAIT_NORMAL;
    /**
     * Row and column span of the cell placed from vv[offset] (layout index 0): 2 for six cells, 3
     * for eight, otherwise 1.
     */
    private int firstSpan;

    /**
     * dragged is the last cell touched down, which is also the drag source; placeholder stands in
     * its grid slot while it floats; target is the cell under the finger; audioView and recView
     * are the cells whose audio or recording is running.
     */
    private View dragged = null, placeholder = null, target = null, selected = null, audioView = null, recView = null;
    private SwapCellsListener swapCellsListener = null;
    private SelectedCellListener selectedCellListener = null;

    private boolean dragging = false;
    private int draggedWidth, draggedHeight;
    private Handler handler;
    private GestureDetectorCompat longPressListener;
    /**
     * Free external storage measured when recording starts; toggleRecCircle compares the current
     * free space against it.
     */
    private long bytesAvailableBeforeRec;
    private AlertDialog shareDialog = null;
    /**
     * Time of the previous ACTION_DOWN on a cell, used to detect a double tap within 250 ms.
     */
    private long lastClickTime;

    /**
     * Last arguments passed to initGrid. onCreateView replays them when the view is recreated, and
     * isFullscreen and ptzMove read them.
     */
    int screenOrientationBck, elementsCountBck, offsetBck;
    RelativeLayout vvBck[];
    int qualitiesBck[];

    public void setViewPager(NvrPlayerPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setSwapCellsListener (SwapCellsListener scl) {
        swapCellsListener = scl;
    }

    public void setSelectedCellListener (SelectedCellListener scl) {
        selectedCellListener = scl;
    }

    /**
     * Inflates the page, hooks the grid and the four PTZ buttons to their touch listeners, and
     * creates the Handler that every later UI post uses, so initGrid does nothing but save its
     * arguments until this has run.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        fragment = this;
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_nvr_player_page,
                container, false);
        relativeLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutPlayerNvr);
        grid = (GridLayout) rootView.findViewById(R.id.gridPlayerNvr);
        // A LayoutTransition with zero duration is set on API levels above 11, so grid children
        // are added and removed without visible animation.
        if (Build.VERSION.SDK_INT > 11) {
            LayoutTransition lt = new LayoutTransition();
            lt.setDuration(0);
            grid.setLayoutTransition(lt);
        }
        // The grid itself also uses onTouch; gestures that begin on a cell which does not consume
        // them continue as grid events.
        grid.setOnTouchListener(this);
        longPressListener = new GestureDetectorCompat(getActivity(), new LongPressGestureListener());
        // Converts the 2 dp margin to pixels for this screen.
        marginDp = Utils.dpToPx(2, getActivity());

        handler = new Handler();

        ptzUp = (ImageButton) rootView.findViewById(R.id.ptzUp);
        ptzRight = (ImageButton) rootView.findViewById(R.id.ptzRight);
        ptzDown = (ImageButton) rootView.findViewById(R.id.ptzDown);
        ptzLeft = (ImageButton) rootView.findViewById(R.id.ptzLeft);

        // Shared by all four PTZ buttons. A press lights the button by raising its alpha to 1.0, a
        // release inside the button sends one move, and moving outside or cancelling restores
        // alpha 0.6 and clears ptzClicked so updatePtzButtons stops repeating it.
        View.OnTouchListener ptzListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A move is only sent if the release point lies strictly inside the button's
                    // bounds, so lifting the finger off the button sends nothing.
                    if (ptzClicked != null && view != null && event != null && event.getX() > 0 && event.getX() < view.getWidth() && event.getY() > 0 && event.getY() < view.getHeight())
                        ptzMove(view);
                    if (Build.VERSION.SDK_INT >= 11 && ptzClicked != null)
                        ptzClicked.setAlpha(0.6f);
                    ptzClicked = null;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= 11 && ptzClicked != null)
                        ptzClicked.setAlpha(0.6f);
                    // Any previously held button is dimmed first, so only one button shows the
                    // pressed state.
                    ptzClicked = view;
                    if (Build.VERSION.SDK_INT >= 11)
                        ptzClicked.setAlpha(1.0f);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (Build.VERSION.SDK_INT >= 11 && ptzClicked != null)
                        ptzClicked.setAlpha(0.6f);
                    ptzClicked = null;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Leaving the button's bounds while still pressed cancels the hold, the same
                    // as ACTION_CANCEL.
                    if (view == null || event == null || event.getX() < 0 || event.getX() > view.getWidth() || event.getY() < 0 || event.getY() > view.getHeight()) {
                        if (Build.VERSION.SDK_INT >= 11 && ptzClicked != null)
                            ptzClicked.setAlpha(0.6f);
                        ptzClicked = null;
                    }
                }
                // Returning false leaves the buttons' own touch handling in place.
                return false;
            }
        };
        ptzUp.setOnTouchListener(ptzListener);
        ptzRight.setOnTouchListener(ptzListener);
        ptzDown.setOnTouchListener(ptzListener);
        ptzLeft.setOnTouchListener(ptzListener);

        // When the view is recreated after initGrid has already run, the saved layout is rebuilt.
        // The 50 ms delay gives relativeLayout a chance to be measured, since cell sizes come from
        // its width and height, which are zero before layout.
        if (vvBck != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initGrid(screenOrientationBck, elementsCountBck, offsetBck, vvBck, qualitiesBck);
                }
            }, 50);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the once-a-second recording blink; updateUI does nothing and stops rescheduling
        // when no recording is active.
        if (handler != null)
            handler.postDelayed(updateUI, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every pending post, including updateUI, updatePtzButtons and restartCell
        // retries, so none run while paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        // Closes a share dialog that may still be open, so it does not outlive the view.
        if (shareDialog != null)
            shareDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Integer share of the layout width per column, e.g. 1080 px over 2 columns gives 540.
     */
    private int getCellWidth() {
        int totalWidth = relativeLayout.getWidth();
        return totalWidth / grid.getColumnCount();
    }

    /**
     * Outside the two landscape orientations the cell height is capped at the cell width: a
     * 1080x1800 layout with 2 rows and 2 columns gives 900 high, capped to 540, so portrait cells
     * are no taller than wide.
     */
    private int getCellHeight() {
        int ret;
        int totalHeight = relativeLayout.getHeight();
        ret = (totalHeight / grid.getRowCount());
        if (ret > getCellWidth() && orientation != MyApplication.ORIENTATION_LANDSCAPE_INVERTED && orientation != MyApplication.ORIENTATION_LANDSCAPE_NORMAL)
            ret = getCellWidth();
        return ret;
    }

    /**
     * Gives a cell a span of size rows and size columns with matching weight and an explicit pixel
     * size of size cells, e.g. firstSpan 2 on a 3x3 grid gives a 2x2 cell.
     */
    private void setCellLayoutParams(View cell, int size) {
        GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, size, GridLayout.FILL, size);
        GridLayout.Spec colSpec = GridLayout.spec(GridLayout.UNDEFINED, size, GridLayout.FILL, size);
        GridLayout.LayoutParams param = new GridLayout.LayoutParams(rowSpec, colSpec);
        param.height = getCellHeight() * size;
        param.width = getCellWidth() * size;
        cell.setLayoutParams(param);
        // Child 3 of a cell is the centered image shown for an empty cell; it is sized to half the
        // cell in each direction.
        if (cell instanceof RelativeLayout) {
            // resize the centered image of the cell
            if (((RelativeLayout) cell).getChildCount() >= 3 && ((RelativeLayout) cell).getChildAt(3) instanceof ImageView) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(param.width / 2, param.height / 2);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                ((RelativeLayout) cell).getChildAt(3).setLayoutParams(lp);
            }
        }
    }

    public void resetGrid() {
        if (grid != null)
            grid.removeAllViews();
    }

    /**
     * Fills the grid with elementsCount cells starting at vv[offset], arranged for the
     * orientation. Supported counts are 1, 4, 6, 8, 9 and 16; any other count leaves the grid
     * empty. If offset + elementsCount exceeds vv.length nothing changes and nothing is saved.
     */
    public void initGrid(int screenOrientation, int elementsCount, int offset, RelativeLayout[] vv, final int[] qualities) {
        if (offset + elementsCount <= vv.length) {
            screenOrientationBck = screenOrientation;
            elementsCountBck = elementsCount;
            offsetBck = offset;
            vvBck = vv;
            qualitiesBck = qualities;
            // handler is only set by onCreateView, so before the view exists only the arguments
            // are saved for the replay there.
            if (handler != null) {
                // Clears the PTZ target; only the one-cell case below can set it again.
                ptzDevice = null;

                grid.removeAllViews();
                hidePtzButtons();

                // The screen orientation is only taken when the field already holds one of the
                // three known values; any other stored value resets it to portrait.
                if (orientation == MyApplication.ORIENTATION_PORTRAIT_NORMAL || orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL || orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED)
                    orientation = screenOrientation;
                else // invalid orientation
                    orientation = MyApplication.ORIENTATION_PORTRAIT_NORMAL;

                // newOrder[i] is the index, relative to offset, of the cell placed at grid
                // position i; the cell with index 0 gets firstSpan.
                firstSpan = 1;
                int[] newOrder = new int[0];
                if (elementsCount == 1) {
                    grid.setRowCount(1);
                    grid.setColumnCount(1);
                    newOrder = new int[1];
                    newOrder[0] = 0;
                } else if (elementsCount == 4) {
                    // With four cells in landscape normal, order {2,0,3,1} puts vv[offset] at grid
                    // position 1, and in landscape inverted {1,3,0,2} puts it at position 2, which
                    // is the row count; startDrag and endDrag use those same positions to find the
                    // large cell.
                    grid.setRowCount(2);
                    grid.setColumnCount(2);
                    if (orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED) {
                        newOrder = new int[4];
                        newOrder[0] = 1; newOrder[1] = 3; newOrder[2] = 0; newOrder[3] = 2;
                    } else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL) {
                        newOrder = new int[4];
                        newOrder[0] = 2; newOrder[1] = 0; newOrder[2] = 3; newOrder[3] = 1;
                    } else {
                        newOrder = new int[4];
                        newOrder[0] = 0; newOrder[1] = 1; newOrder[2] = 2; newOrder[3] = 3;
                    }
                } else if (elementsCount == 6) {
                    // Six cells use a 3x3 grid where the first cell spans 2x2, leaving five single
                    // cells around it.
                    grid.setRowCount(3);
                    grid.setColumnCount(3);
                    firstSpan = 2;
                    if (orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED) {
                        newOrder = new int[6];
                        newOrder[0] = 1; newOrder[1] = 2; newOrder[2] = 5; newOrder[3] = 0; newOrder[4] = 4; newOrder[5] = 3;
                    } else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL) {
                        newOrder = new int[6];
                        newOrder[0] = 3; newOrder[1] = 0; newOrder[2] = 4; newOrder[3] = 5; newOrder[4] = 2; newOrder[5] = 1;
                    } else {
                        newOrder = new int[6];
                        newOrder[0] = 0; newOrder[1] = 1; newOrder[2] = 2; newOrder[3] = 3; newOrder[4] = 4; newOrder[5] = 5;
                    }
                } else if (elementsCount == 8) {
                    // Eight cells use a 4x4 grid where the first cell spans 3x3 and seven single
                    // cells fill the remaining edge.
                    grid.setRowCount(4);
                    grid.setColumnCount(4);
                    firstSpan = 3;
                    if (orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED) {
                        newOrder = new int[8];
                        newOrder[0] = 1; newOrder[1] = 2; newOrder[2] = 3; newOrder[3] = 7;
                        newOrder[4] = 0; newOrder[5] = 6; newOrder[6] = 5; newOrder[7] = 4;
                    } else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL) {
                        newOrder = new int[8];
                        newOrder[0] = 4; newOrder[1] = 0; newOrder[2] = 5; newOrder[3] = 6;
                        newOrder[4] = 7; newOrder[5] = 3; newOrder[6] = 2; newOrder[7] = 1;
                    } else {
                        newOrder = new int[8];
                        newOrder[0] = 0; newOrder[1] = 1; newOrder[2] = 2; newOrder[3] = 3;
                        newOrder[4] = 4; newOrder[5] = 5; newOrder[6] = 6; newOrder[7] = 7;
                    }
                } else if (elementsCount == 9) {
                    // Nine equal cells; the landscape orders rotate the 3x3 portrait layout, e.g.
                    // landscape normal places cells 6, 3 and 0 in the first row.
                    grid.setRowCount(3);
                    grid.setColumnCount(3);
                    if (orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED) {
                        newOrder = new int[9];
                        newOrder[0] = 2; newOrder[1] = 5; newOrder[2] = 8;
                        newOrder[3] = 1; newOrder[4] = 4; newOrder[5] = 7;
                        newOrder[6] = 0; newOrder[7] = 3; newOrder[8] = 6;
                    } else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL) {
                        newOrder = new int[9];
                        newOrder[0] = 6; newOrder[1] = 3; newOrder[2] = 0;
                        newOrder[3] = 7; newOrder[4] = 4; newOrder[5] = 1;
                        newOrder[6] = 8; newOrder[7] = 5; newOrder[8] = 2;
                    } else {
                        newOrder = new int[9];
                        newOrder[0] = 0; newOrder[1] = 1; newOrder[2] = 2;
                        newOrder[3] = 3; newOrder[4] = 4; newOrder[5] = 5;
                        newOrder[6] = 6; newOrder[7] = 7; newOrder[8] = 8;
                    }
                } else if (elementsCount == 16) {
                    // Sixteen equal cells; the landscape orders rotate the 4x4 portrait layout by
                    // a quarter turn in each direction.
                    grid.setRowCount(4);
                    grid.setColumnCount(4);
                    if (orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED) {
                        newOrder = new int[16];
                        newOrder[0] = 3; newOrder[1] = 7; newOrder[2] = 11; newOrder[3] = 15;
                        newOrder[4] = 2; newOrder[5] = 6; newOrder[6] = 10; newOrder[7] = 14;
                        newOrder[8] = 1; newOrder[9] = 5; newOrder[10] = 9; newOrder[11] = 13;
                        newOrder[12] = 0; newOrder[13] = 4; newOrder[14] = 8; newOrder[15] = 12;
                    } else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL) {
                        newOrder = new int[16];
                        newOrder[0] = 12; newOrder[1] = 8; newOrder[2] = 4; newOrder[3] = 0;
                        newOrder[4] = 13; newOrder[5] = 9; newOrder[6] = 5; newOrder[7] = 1;
                        newOrder[8] = 14; newOrder[9] = 10; newOrder[10] = 6; newOrder[11] = 2;
                        newOrder[12] = 15; newOrder[13] = 11; newOrder[14] = 7; newOrder[15] = 3;
                    } else {
                        newOrder = new int[16];
                        newOrder[0] = 0; newOrder[1] = 1; newOrder[2] = 2; newOrder[3] = 3;
                        newOrder[4] = 4; newOrder[5] = 5; newOrder[6] = 6; newOrder[7] = 7;
                        newOrder[8] = 8; newOrder[9] = 9; newOrder[10] = 10; newOrder[11] = 11;
                        newOrder[12] = 12; newOrder[13] = 13; newOrder[14] = 14; newOrder[15] = 15;
                    }
                } else {
                    // Unsupported count: setting it to zero skips the cell loop and the PTZ check.
                    elementsCount = 0;
                }
                // The previous selection is dropped because the grid's cells are being replaced.
                selected = null;
                // The hosting activity must be an NvrPlayerActivity, which maps each cell id to a
                // device uid and a channel.
                final NvrPlayerActivity myActivity = (NvrPlayerActivity) getActivity();
                MyApplication myApp = (MyApplication) myActivity.getApplication();
                for (int i = 0; i < elementsCount; i++) {
                    int size = 1;
                    if (newOrder[i] == 0)
                        size = firstSpan;

                    // Each cell is resized and detached from any previous parent before being
                    // added, because a view can only have one parent.
                    final RelativeLayout cell = vv[newOrder[i] + offset];
                    setCellLayoutParams(cell, size);
                    cell.setOnTouchListener(this);
                    cell.setBackgroundResource(R.drawable.player_border_null);
                    if (cell.getParent() != null) {
                        ((ViewGroup)cell.getParent()).removeView(cell);
                    }
                    // Adding is posted to the grid's queue, so the cells only appear after this
                    // method returns; an IllegalStateException from addView is swallowed.
                    grid.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                grid.addView(cell);
                            } catch (IllegalStateException e) {}
                        }
                    });
                    // Cells with no uid mapped in the activity are placed in the grid but get no
                    // video.
                    String cellUID = myActivity.getCellUID(cell.getId());
                    if (cellUID != null) {
                        CloudDevice dev = myApp.getDevice(cellUID);

                        // Only a READY device is asked to change stream; otherwise the video view
                        // is made visible straight away and initView below still runs.
                        if (dev != null && dev.getState() == Device.State.READY) {
                            // Once the device reports the stream change, the cell's VideoView is
                            // made visible.
                            CloudDevice.ChangeStreamListener csl = new CloudDevice.ChangeStreamListener() {
                                @Override
                                public void onStreamChanged() {
                                    cell.getChildAt(0).setVisibility(View.VISIBLE);
                                }
                            };
                            // An Nvr gets the stored quality for the cell id, the
                            // BITRONVIDEO_CLOUD flavour always gets 0, and other devices get the
                            // stored quality mapped 0 to 3, 1 to 2 and anything else to 1.
                            if (dev instanceof Nvr)
                                dev.changeStream(myActivity.getCellChannel(cell.getId()), qualities[cell.getId()], csl);
                            else if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD)
                                dev.changeStream(myActivity.getCellChannel(cell.getId()), 0, csl);
                            else
                                dev.changeStream(myActivity.getCellChannel(cell.getId()), qualities[cell.getId()] == 0 ? 3 : qualities[cell.getId()] == 1 ? 2 : 1, csl);
                        } else
                            cell.getChildAt(0).setVisibility(View.VISIBLE);

                        ((VideoView) cell.getChildAt(0)).setVideoTimeout(10);
                        ((VideoView) cell.getChildAt(0)).initView(fragment, myApp.getDevice(cellUID), getCellWidth() * size - marginDp, getCellHeight() * size - marginDp, myActivity.getCellChannel(cell.getId()), false, false, false);
                        // If the empty-cell image (child 3) is still showing, child 1 is shown in
                        // its place and the video is restarted.
                        if (cell.getChildAt(3).getVisibility() == View.VISIBLE) {
                            cell.getChildAt(1).setVisibility(View.VISIBLE);
                            cell.getChildAt(3).setVisibility(View.GONE);
                            ((VideoView) cell.getChildAt(0)).restartVideo();
                        }
                    }
                }
                // In the one-cell layout, the PTZ buttons are shown when the device reports PTZ
                // for that cell's channel.
                if (elementsCount == 1) {
                    String cellUID = myActivity.getCellUID(vv[offset].getId());
                    if (myApp.getDevice(cellUID) != null && myApp.getDevice(cellUID).isPtz(myActivity.getCellChannel(vv[offset].getId()))) {
                        ptzDevice = myApp.getDevice(cellUID);
                        showPtzButtons();
                    }
                }
            }
        }
    }

    /**
     * True when the last initGrid call asked for a single cell.
     */
    public boolean isFullscreen() {
        return elementsCountBck == 1;
    }

    public interface SwapCellsListener {
        void onSwap(int id1, int id2);
    }

    public interface SelectedCellListener {
        void onCellSelected(int cellId);
    }

    /**
     * Empties a cell: stops any recording on it, hides PTZ in fullscreen, clears the activity's
     * mapping for the cell id, and replaces its VideoView with a new 1x1 one. Returns false only
     * for a null cell.
     */
    public boolean removeVideo(View cell) {
        if (cell != null) {
            if (cell == recView)
                stopRecording();

            if (isFullscreen() && ptzDevice != null) {
                ptzDevice = null;
                hidePtzButtons();
            }

            // The old VideoView is kept so it can be removed and stopped after the new one is in
            // place.
            VideoView prevVv = (VideoView) ((RelativeLayout) cell).getChildAt(0);
            // The new VideoView takes the same id as the old one and a 1x1 size, since the empty
            // cell shows no video.
            VideoView vv = new VideoView(getActivity());
            vv.setId(R.id.video);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            vv.setLayoutParams(lp);
            ((RelativeLayout) cell).getChildAt(1).setVisibility(View.GONE);
            ((RelativeLayout) cell).getChildAt(2).setVisibility(View.GONE);
            ((RelativeLayout) cell).getChildAt(3).setVisibility(View.VISIBLE);
            ((NvrPlayerActivity) getActivity()).saveCell(cell.getId(), null, 0);
            ((RelativeLayout) cell).addView(vv, 0);
            ((RelativeLayout) cell).removeView(prevVv);
            // The new view is added at index 0 before the old one is removed, so children 1 to 4
            // keep the indices the rest of this class reads them at; the old view is stopped last.
            prevVv.stopVideo(false);

            return true;
        }
        return false;
    }

    /**
     * Returns false when no cell is selected.
     */
    public boolean removeSelectedVideo() {
        return removeVideo(selected);
    }

    /**
     * Starts audio on the cell's device and channel only if the device is READY, but records the
     * cell as audioView either way. Returns false only for a null view.
     */
    private boolean startAudio(View toToggle) {
        if (toToggle == null) {
            return false;
        } else {
            String uid = ((NvrPlayerActivity) getActivity()).getCellUID(toToggle.getId());
            int channel = ((NvrPlayerActivity) getActivity()).getCellChannel(toToggle.getId());
            CloudDevice dev = (((MyApplication) getActivity().getApplication()).getDevice(uid));
            if (dev != null && dev.getState() == Device.State.READY)
                dev.startAudio(channel);
            // isAudioOn and stopAudio then treat this cell as the audio source.
            audioView = toToggle;
            return true;
        }
    }

    /**
    * @return true if there is a cell to start the audio on
    */
    protected boolean startAudio() {
        // With no selection, audio starts on the grid's first child; this returns false only when
        // the grid has no children.
        View toToggle = selected;
        if (toToggle == null) {
            toToggle = grid.getChildAt(0);
        }

        return startAudio(toToggle);
    }

    /**
     * Stops audio on the device of audioView, if that device still exists, and clears audioView.
     * Returns false only when no audio was on.
     */
    protected boolean stopAudio() {
        if (audioView == null)
            return false;
        else {
            String uid = ((NvrPlayerActivity) getActivity()).getCellUID(audioView.getId());
            CloudDevice dev = (((MyApplication) getActivity().getApplication()).getDevice(uid));
            // With no device for the uid, audioView is still cleared.
            if (dev != null)
                dev.stopAudio();
            audioView = null;
            return true;
        }
    }

    public boolean isAudioOn() {
        return (audioView != null);
    }

    /**
     * Returns -2 after showing the buy-full alert in the NORBERO_CLOUD_LITE flavour, -1 when audio
     * is off and no cell is selected, and 0 when audio was started or stopped.
     */
    public int toggleAudioOnSelected() {
        if (((MyApplication)getActivity().getApplication()).getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
            MyApplication.showAlertBuyFull(getActivity());
            return -2;
        }

        if (audioView == null) {
            return startAudio(selected) ? 0 : -1;
        } else {
            return stopAudio() ? 0 : -1;
        }
    }

    /**
     * Needs a selected cell whose child 0 is a VideoView, otherwise returns false. Returns true
     * even when the save fails or storage is full, since a toast reports those cases.
     */
    public boolean saveSnapshotOnSelected() {
        View toSave = selected;
        if (toSave != null && toSave instanceof ViewGroup && ((ViewGroup)toSave).getChildAt(0) instanceof VideoView) {
            // checks that the sd card has enough memory
            long bytesAvailable;
            // Free space is measured on the external storage directory.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // API levels below 18 only offer the int block methods, so both values are widened to
            // long before multiplying to avoid int overflow.
            if (Build.VERSION.SDK_INT < 18) {
                bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
            } else {
                bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            }
            // Below 1,000,000 free bytes no snapshot is taken; the save result is shown with a
            // toast, and the share dialog comes later through snapshotSaved.
            if (bytesAvailable < 1000000L) {
                Toast.makeText(getActivity(), getString(R.string.sd_full), Toast.LENGTH_LONG).show();
            } else if (((VideoView)((ViewGroup)toSave).getChildAt(0)).saveSnapshot(null))
                Toast.makeText(getActivity(), getString(R.string.toast_saved_snapshot), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(), getString(R.string.toast_error_snapshot), Toast.LENGTH_SHORT).show();
            return true;
        } else
            return false;
    }

    /**
     * Starts recording the selected cell when there is at least 1,000,000 bytes free and its
     * device is READY. It shows the recording indicator (child 4) and starts the blink; otherwise
     * it returns false.
     */
    public boolean startRecordingSelected() {
        View toRec = selected;
        if (toRec == null) {
            return false;
        } else {
            // checks that the sd card has enough memory
            long bytesAvailable;
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            if (Build.VERSION.SDK_INT < 18) {
                bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
            } else {
                bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            }
            // Saved even when recording does not start; toggleRecCircle reads it while recording.
            bytesAvailableBeforeRec = bytesAvailable;
            if (bytesAvailable < 1000000L) {
                Toast.makeText(getActivity(), getString(R.string.sd_full), Toast.LENGTH_LONG).show();
            } else {
                String uid = ((NvrPlayerActivity) getActivity()).getCellUID(toRec.getId());
                int channel = ((NvrPlayerActivity) getActivity()).getCellChannel(toRec.getId());
                CloudDevice dev = (((MyApplication) getActivity().getApplication()).getDevice(uid));
                if (dev != null && dev.getState() == Device.State.READY) {
                    dev.startRecording(getActivity(), channel);
                    recView = toRec;
                    ((ViewGroup) recView).getChildAt(4).setVisibility(View.VISIBLE);
                    // updateUI then runs every second, blinking the indicator and checking free
                    // space.
                    handler.postDelayed(updateUI, 1000);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops the device's recording, with this fragment as listener so recordingSaved can offer
     * sharing, and hides the indicator. recView is cleared even when the device is gone.
     */
    public void stopRecording() {
        if (recView != null) {
            String uid = ((NvrPlayerActivity) getActivity()).getCellUID(recView.getId());
            CloudDevice dev = (((MyApplication) getActivity().getApplication()).getDevice(uid));
            if (dev != null) {
                // Device audio is stopped only when the recorded cell is not the selected one.
                if (recView != selected)
                    dev.stopAudio();
                dev.stopRecording(getActivity(), null, this);
                // updateUI also stops by itself once recView is null below, since it only
                // reschedules while recording.
                handler.removeCallbacks(updateUI);
            }
            ((ViewGroup) recView).getChildAt(4).setVisibility(View.GONE);
            recView = null;
        }
    }

    /**
     * Runs every second while recView is set; each run checks storage and blinks the indicator,
     * and the chain ends as soon as recView is null.
     */
    private Runnable updateUI = new Runnable() {
        public void run() {
            if (recView != null) {
                toggleRecCircle();
                handler.postDelayed(updateUI, 1000);
            }
        }
    };

    /**
     * Stops recording when storage runs low and otherwise flips the indicator between VISIBLE and
     * INVISIBLE; an indicator that is GONE is left alone.
     */
    private void toggleRecCircle() {
        // checks that the sd card has enough memory
        long bytesAvailable;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        if (Build.VERSION.SDK_INT < 18) {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        } else {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        // The check simplifies to bytesAvailable < 1,000,000: with 50,000,000 free at start and
        // 900,000 now, 49,100,000 > 49,000,000 holds and recording stops.
        if (bytesAvailableBeforeRec - bytesAvailable > bytesAvailableBeforeRec - 1000000L) {
            // no memory remaining
            Toast.makeText(getActivity(), getString(R.string.sd_full), Toast.LENGTH_LONG).show();
            stopRecording();
        }
        // Checked again because stopRecording above clears recView.
        if (recView != null) {
            ImageView recCircle = (ImageView) ((ViewGroup) recView).getChildAt(4);
            if (recCircle.getVisibility() == View.INVISIBLE)
                recCircle.setVisibility(View.VISIBLE);
            else if (recCircle.getVisibility() == View.VISIBLE)
                recCircle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ticks once a second while the PTZ buttons are shown: resends the held button's move and
     * counts ptzButtonTimeout down, hiding the buttons when it reaches 0. Starting from 5 with no
     * button held, the buttons hide after the fifth tick.
     */
    private Runnable updatePtzButtons = new Runnable() {
        public void run() {
            // ptzMove resets the timeout to 5, so holding a button keeps the buttons visible.
            if (ptzClicked != null)
                ptzMove(ptzClicked);
            if (ptzButtonTimeout >= 0)
                ptzButtonTimeout--;
            // Hiding is skipped while the activity is missing or finishing; the chain is not
            // rescheduled in that case.
            if (ptzButtonTimeout == 0 && !isFinishing())
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        hidePtzButtons();
                    }
                });
            else
                handler.postDelayed(updatePtzButtons, 1000);
        }
    };

    /**
     * Sends one PTZ step to ptzDevice for the channel of the cell at vvBck[offsetBck]; it does
     * nothing when ptzDevice is null.
     */
    public void ptzMove(View view) {
        if (ptzDevice == null)
            return;
        ptzButtonTimeout = 5;

        int channel = 0;
        // The channel defaults to 0 when no cell is stored at that index.
        if (vvBck[offsetBck] != null)
            channel = ((NvrPlayerActivity)getActivity()).getCellChannel(vvBck[offsetBck].getId());
        if (view.getId() == R.id.ptzRight) {
            // Button directions are rotated with the orientation: in landscape normal, right sends
            // UP, left sends DOWN, down sends RIGHT and up sends LEFT; landscape inverted uses the
            // opposite turn, and other orientation values send nothing.
            switch (orientation) {
                case MyApplication.ORIENTATION_PORTRAIT_NORMAL:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.RIGHT);
                    break;
                case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.UP);
                    break;
                case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.DOWN);
                    break;
            }
        } else if (view.getId() == R.id.ptzLeft) {
            switch (orientation) {
                case MyApplication.ORIENTATION_PORTRAIT_NORMAL:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.LEFT);
                    break;
                case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.DOWN);
                    break;
                case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.UP);
                    break;
            }
        } else if (view.getId() == R.id.ptzDown) {
            switch (orientation) {
                case MyApplication.ORIENTATION_PORTRAIT_NORMAL:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.DOWN);
                    break;
                case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.RIGHT);
                    break;
                case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.LEFT);
                    break;
            }
        } else if (view.getId() == R.id.ptzUp) {
            switch (orientation) {
                case MyApplication.ORIENTATION_PORTRAIT_NORMAL:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.UP);
                    break;
                case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.LEFT);
                    break;
                case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:
                    ptzDevice.ptzCommand(channel, Device.PtzDirection.RIGHT);
                    break;
            }
        }
    }

    /**
     * Shows the four buttons for 5 seconds and starts the updatePtzButtons tick.
     */
    private void showPtzButtons() {
        ptzUp.setVisibility(View.VISIBLE);
        ptzRight.setVisibility(View.VISIBLE);
        ptzDown.setVisibility(View.VISIBLE);
        ptzLeft.setVisibility(View.VISIBLE);
        // Tapping the fullscreen cell while this is above 0 hides the buttons; at 0 it shows them.
        ptzButtonTimeout = 5;
        if (handler != null)
            handler.postDelayed(updatePtzButtons, 1000);
    }

    /**
     * Cancels the pending tick first, so a hidden panel never gets a late move or a repeated hide.
     */
    private void hidePtzButtons() {
        if (handler != null)
            handler.removeCallbacks(updatePtzButtons);
        ptzButtonTimeout = 0;
        ptzUp.setVisibility(View.GONE);
        ptzRight.setVisibility(View.GONE);
        ptzDown.setVisibility(View.GONE);
        ptzLeft.setVisibility(View.GONE);
    }

    /**
     * Lifts dragged out of the grid into relativeLayout so it follows the finger, leaving an image
     * with the same id and span in its slot; x and y are the finger position used as the center of
     * the floating cell.
     */
    private void startDrag(float x, float y) {
        int size = 1;
        // The large cell's grid position depends on orientation: position 0 in portrait, 1 in
        // landscape normal, and the row count (e.g. 3 for six cells) in landscape inverted,
        // matching the orders built in initGrid.
        if (orientation != MyApplication.ORIENTATION_LANDSCAPE_INVERTED && orientation != MyApplication.ORIENTATION_LANDSCAPE_NORMAL && grid.getChildAt(0).getId() == dragged.getId())
            size = firstSpan;
        else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL && grid.getChildAt(1).getId() == dragged.getId())
            size = firstSpan;
        else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED && grid.getChildAt(grid.getRowCount()).getId() == dragged.getId())
            size = firstSpan;

        // The placeholder copies dragged's id, so the size checks in endDrag can find the large
        // slot by id.
        ImageView empty = new ImageView(getActivity());
        empty.setImageResource(R.drawable.tlc);
        empty.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        empty.setId(dragged.getId());
        setCellLayoutParams(empty, size);
        // The placeholder takes the exact index of dragged, so the other cells do not shift.
        int index = grid.indexOfChild(dragged);
        grid.removeView(dragged);
        grid.addView(empty, index);
        placeholder = empty;
        // The size is saved because drag rebuilds the layout params on every move.
        draggedWidth = dragged.getWidth ();
        draggedHeight = dragged.getHeight ();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(dragged.getWidth (), dragged.getHeight ());
        // Left and top margins of x minus half the width and y minus half the height center the
        // cell on the touch point.
        rlp.setMargins((int)x - dragged.getWidth () / 2, (int)y - dragged.getHeight () / 2, 0, 0);
        dragged.setLayoutParams(rlp);
        // A translucent background marks the cell as lifted.
        dragged.setBackgroundColor(Color.parseColor("#AAAAAAAA"));
        relativeLayout.addView(dragged);
        dragging = true;
    }

    /**
     * Moves the floating cell to the new point and marks the grid child under it as the drop
     * target with the highlighted border. The selection is cleared and reported as -1.
     */
    private void drag(float x, float y) {
        if (dragging) {
            // New params are built each time with the size saved in startDrag, because the
            // floating cell's width and height are only read there.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(draggedWidth, draggedHeight);
            lp.setMargins((int)x - (draggedWidth / 2), (int)y - (draggedHeight / 2), 0, 0);
            dragged.setLayoutParams(lp);
            // show the places where elements can be dropped
            View view = null;
            int count = grid.getChildCount();
            // The previous target loses its highlight first, so at most one cell is highlighted.
            if (target != null)
                target.setBackgroundResource(R.drawable.player_border_null);
            selected = null;
            if (selectedCellListener != null)
                selectedCellListener.onCellSelected(-1);
            // The first child whose bounds strictly contain the point becomes the target; the
            // placeholder is skipped because it shares the dragged cell's id.
            for (int j = 0; j < count; j++)
            {
                View tmp = grid.getChildAt(j);
                if (dragged != null && tmp.getId() != dragged.getId() && x > tmp.getLeft() && x < tmp.getRight() && y > tmp.getTop() && y < tmp.getBottom())
                {
                    view = tmp;
                    break;
                }
            }
            // Set to null when the point is over no other cell, which makes endDrag put the cell
            // back.
            target = view;

            if (target != null) {
                target.setBackgroundResource (R.drawable.player_border);
            }
        }
    }

    /**
     * Drops the floating cell. With no target it returns to the placeholder's slot; with a target
     * the two cells swap slots and spans and the swap listener is told. Borders and drag fields
     * are reset either way.
     */
    private void endDrag() {
        if (dragging) {
            dragging = false;
            // dragged must leave relativeLayout before it can be added to the grid again.
            relativeLayout.removeView(dragged);

            if (dragged != null) {
                dragged.setBackgroundResource (R.drawable.player_border_null);
            }

            // Drop outside any cell: the placeholder's slot decides the span, so a large cell
            // stays large.
            if (target == null) {
                // move the dragged cell to its original index
                int size = 1;

                if (orientation != MyApplication.ORIENTATION_LANDSCAPE_INVERTED && orientation != MyApplication.ORIENTATION_LANDSCAPE_NORMAL && grid.getChildAt(0).getId() == placeholder.getId())
                    size = firstSpan;
                else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL && grid.getChildAt(1).getId() == placeholder.getId())
                    size = firstSpan;
                else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED && grid.getChildAt(grid.getRowCount()).getId() == placeholder.getId())
                    size = firstSpan;

                // Layout params are rebuilt because startDrag replaced them with RelativeLayout
                // params.
                setCellLayoutParams(dragged, size);
                int index = grid.indexOfChild(placeholder);
                grid.removeView(placeholder);
                grid.addView(dragged, index);

                placeholder = null;
            } else {
                // swap cells
                int indexSrc = grid.indexOfChild(placeholder);
                // Both indices are read before any view is removed, since removals shift the
                // indices.
                int indexDst = grid.indexOfChild(target);

                // Only one grid cell spans firstSpan, so at most one of these two sizes can
                // change, which is why the checks form one else-if chain.
                int sizeSrc = 1;
                int sizeDst = 1;

                // Both cells are checked by id, using the same orientation positions as startDrag.
                if (orientation != MyApplication.ORIENTATION_LANDSCAPE_INVERTED && orientation != MyApplication.ORIENTATION_LANDSCAPE_NORMAL && grid.getChildAt(0).getId() == placeholder.getId())
                    sizeSrc = firstSpan;
                else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL && grid.getChildAt(1).getId() == placeholder.getId())
                    sizeSrc = firstSpan;
                else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED && grid.getChildAt(grid.getRowCount()).getId() == placeholder.getId())
                    sizeSrc = firstSpan;
                else if (orientation != MyApplication.ORIENTATION_LANDSCAPE_INVERTED && orientation != MyApplication.ORIENTATION_LANDSCAPE_NORMAL && grid.getChildAt(0).getId() == target.getId())
                    sizeDst = firstSpan;
                else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL && grid.getChildAt(1).getId() == target.getId())
                    sizeDst = firstSpan;
                else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED && grid.getChildAt(grid.getRowCount()).getId() == target.getId())
                    sizeDst = firstSpan;

                ((VideoView) ((ViewGroup) dragged).getChildAt(0)).setVideoTimeout(10);
                ((VideoView) ((ViewGroup) dragged).getChildAt(0)).resize(getCellWidth() * sizeDst - marginDp, getCellHeight() * sizeDst - marginDp);
                // Each cell takes the other's span: dragged gets the target's size and the target
                // gets the source size, and both VideoViews are resized to match minus the margin.
                setCellLayoutParams(dragged, sizeDst);
                ((VideoView) ((ViewGroup) target).getChildAt(0)).setVideoTimeout(10);
                ((VideoView) ((ViewGroup) target).getChildAt(0)).resize(getCellWidth() * sizeSrc - marginDp, getCellHeight() * sizeSrc - marginDp);
                setCellLayoutParams(target, sizeSrc);

                // Each remove is followed by an add at the same index, so the other index stays
                // valid: target's slot gets dragged, then the placeholder's slot gets target.
                grid.removeView(target);
                grid.addView(dragged, indexDst);
                grid.removeView(placeholder);
                grid.addView(target, indexSrc);
                // Reported with the ids of the cell that moved and the cell that was displaced.
                if (swapCellsListener != null)
                    swapCellsListener.onSwap(dragged.getId(), target.getId());
            }
            // dragged was already taken out of relativeLayout above; this removal is a no-op
            // before the field is cleared.
            if (dragged != null) {
                relativeLayout.removeView(dragged);
                dragged = null;
            }
            if (target != null) {
                target.setBackgroundResource(R.drawable.player_border_null);
                target = null;
            }
        }
    }


    /**
     * Turns a long press into the start of a drag.
     */
    private class LongPressGestureListener extends GestureDetector.SimpleOnGestureListener {
        public LongPressGestureListener() {
        }
        /**
         * Paging is disabled so horizontal moves drag the cell instead of changing page; ACTION_UP
         * and ACTION_CANCEL in onTouch turn it back on.
         */
        public void onLongPress(MotionEvent event) {
            // In fullscreen only paging is disabled; no drag starts.
            viewPager.setPagingEnabled(false);
            if (!isFullscreen())
                startDrag(event.getX(), event.getY());
        }
    }

    /**
     * Restarts a cell's video after an error. Child 1 is shown and child 2 hidden, then it waits
     * while the device is LOADING, shows child 2 again on ERROR, and on READY re-requests the
     * current stream and restarts the video once the stream has changed.
     */
    private void restartCell(View view) {
        ((RelativeLayout) view).getChildAt(1).setVisibility(View.VISIBLE);
        ((RelativeLayout) view).getChildAt(2).setVisibility(View.INVISIBLE);
        // The device is looked up fresh on every attempt, so a retry sees its latest state.
        CloudDevice dev = ((MyApplication)getActivity().getApplication()).getDevice(((NvrPlayerActivity) getActivity()).getCellUID(view.getId()));
        // While the device is LOADING and the activity is not finishing, this retries every 2
        // seconds; onPause clears these retries with the other posts.
        if (!isFinishing() && dev != null && dev.getState() == Device.State.LOADING) { // device still loading, retry later
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartCell(view);
                }
            }, 2000);
        } else {
            ((VideoView) ((RelativeLayout) view).getChildAt(0)).stopVideo(false);
            // The VideoView is captured after stopVideo so the stream callback restarts that same
            // view.
            final VideoView vv = (VideoView) ((RelativeLayout) view).getChildAt(0);
            // With no device, the video stays stopped and child 1 stays visible.
            if (dev != null) {
                if (dev.getState() == Device.State.ERROR) {
                    ((RelativeLayout) view).getChildAt(1).setVisibility(View.INVISIBLE);
                    ((RelativeLayout) view).getChildAt(2).setVisibility(View.VISIBLE);
                } else if (dev.getState() == Device.State.READY) { // can restart the cell
                    int cellChannel = ((NvrPlayerActivity) getActivity()).getCellChannel(view.getId());
                    // The same stream the device already reports for the channel is requested
                    // again.
                    dev.changeStream(cellChannel, dev.getStream(cellChannel), new CloudDevice.ChangeStreamListener() {
                        @Override
                        public void onStreamChanged() {
                            vv.setVisibility(View.VISIBLE);
                            vv.restartVideo();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shared by the grid and every cell. The gesture detector sees every event first; ACTION_DOWN
     * on a cell handles error restart, double tap and selection, ACTION_MOVE drives drag, and
     * ACTION_UP or ACTION_CANCEL ends it.
     */
    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        longPressListener.onTouchEvent(event);
        // Masking with ACTION_MASK drops the pointer index bits, so multi-touch downs and ups
        // reach the cases below.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!dragging) {
                    // Touching a cell whose error indicator (child 2) is visible restarts it,
                    // unless a drag is active.
                    if (view instanceof RelativeLayout && ((RelativeLayout) view).getChildAt(2).getVisibility() == View.VISIBLE)
                        restartCell(view);
                }
                // A down on the grid outside any cell changes no selection.
                if (view.getId() == R.id.gridPlayerNvr) {
                    break;
                } else {
                    long clickTime = System.currentTimeMillis();

                    // dragged still holds the cell touched on the previous ACTION_DOWN.
                    if (dragged != null) {
                        // Two downs on the same cell less than 250 ms apart toggle fullscreen for
                        // that cell id, posted so the activity does not rebuild the grid while
                        // this touch is still being handled.
                        if (dragged.equals(view) && clickTime - lastClickTime < 250) {
                            // Zeroing the time keeps a third quick tap from counting as another
                            // double tap.
                            clickTime = 0;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((NvrPlayerActivity) getActivity()).toggleFullscreen(view.getId());
                                }
                            });
                        } else {
                            // In fullscreen, a single tap toggles the PTZ buttons: they hide if
                            // the timeout is still running and show otherwise.
                            dragged.setBackgroundResource(R.drawable.player_border_null);
                            if (isFullscreen() && ptzDevice != null) {
                                if (ptzButtonTimeout > 0)
                                    hidePtzButtons();
                                else
                                    showPtzButtons();
                            }
                        }
                    }

                    // A tap on an unselected cell selects it; a tap on the selected cell clears
                    // the selection and reports -1.
                    if (selected != view) {
                        view.setBackgroundResource(R.drawable.player_border);
                        selected = view;

                        if (selectedCellListener != null)
                            selectedCellListener.onCellSelected(selected.getId());

                        // Audio moves to the newly selected cell only while audio is on and no
                        // recording runs.
                        if (audioView != null && selected != null && selected != audioView && recView == null) { // switch audio
                            if (audioView != recView)
                                stopAudio();
                            startAudio(selected);
                        }
                    } else if (selected != null) {
                        // This is reached when view is the selected cell.
                        selected.setBackgroundResource(R.drawable.player_border_null);
                        selected = null;

                        if (selectedCellListener != null)
                            selectedCellListener.onCellSelected(-1);
                    }

                    // Saved even after a double tap, when clickTime is 0.
                    lastClickTime = clickTime;
                    // Every down on a cell makes it the drag source, so a later long press lifts
                    // that cell.
                    dragged = view;
                }
                break;
            // drag only acts once startDrag has set dragging.
            case MotionEvent.ACTION_MOVE:
                drag(event.getX(), event.getY());
                break;
            // Ends any drag and re-enables paging; a NullPointerException from a missing pager is
            // swallowed.
            case MotionEvent.ACTION_UP:
                endDrag();
                try {
                    viewPager.setPagingEnabled(true);
                } catch (NullPointerException e) {}
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                try {
                    viewPager.setPagingEnabled(true);
                } catch (NullPointerException e) {}
                break;
        }
        // Only the grid consumes the gesture; cells return false, so the events that follow go to
        // the grid's listener and drag gets coordinates in the grid's frame.
        return view.getId() == R.id.gridPlayerNvr;
    }

    /**
     * Posted through the handler so view changes run on the thread that created it in
     * onCreateView. Once ready, child 1 is hidden and the video (child 0) is shown, if the view is
     * still in a cell.
     */
    @Override
    public void videoReady(final VideoView videoView) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = videoView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).getChildAt(1).setVisibility(View.GONE);
                    ((ViewGroup) parent).getChildAt(0).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the cell's error indicator, hides the video and starts restartCell. Cells with no uid
     * are left alone, as is any cell whose lookup throws NullPointerException, such as when
     * getActivity returns null.
     */
    @Override
    public void videoError(final VideoView videoView) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The parent is re-read inside the posted runnable, so a VideoView that
                // removeVideo already took out of its cell is skipped.
                final ViewParent parent = videoView.getParent();
                if (parent != null) {
                    try {
                        String uid = ((NvrPlayerActivity) getActivity()).getCellUID(((RelativeLayout) parent).getId());
                        if (uid == null || uid.isEmpty()) // cell empty
                            return;
                        ((ViewGroup) videoView.getParent()).getChildAt(1).setVisibility(View.GONE);
                        ((ViewGroup) videoView.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
                        // Set INVISIBLE rather than GONE so the view keeps its size.
                        videoView.setVisibility(View.INVISIBLE);
                    } catch (NullPointerException e) {
                        return;
                    }
                    // Reached only when the uid is non-empty and no exception was thrown.
                    restartCell((View) parent);
                }
            }
        });
    }

    /**
     * Handled like videoError, but without the NullPointerException guard.
     */
    @Override
    public void videoFatalError(final VideoView videoView) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = videoView.getParent();
                if (parent != null) {
                    String uid = ((NvrPlayerActivity) getActivity()).getCellUID(((RelativeLayout) parent).getId());
                    if (uid != null && !uid.isEmpty()) { // cell not empty
                        ((ViewGroup) videoView.getParent()).getChildAt(1).setVisibility(View.GONE);
                        ((ViewGroup) videoView.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.INVISIBLE);
                        restartCell((View) parent);
                    }
                }
            }
        });
    }

    /**
     * Also true when the fragment has no activity, so posted work that checks it stops after
     * detach.
     */
    public boolean isFinishing() {
        Activity act = getActivity();
        return (act != null) ? getActivity().isFinishing() : true;
    }

    /**
     * Called after a snapshot is saved; it asks on the UI thread whether to share the image at
     * uri, and the dialog is kept in shareDialog so onDestroyView can close it.
     */
    @Override
    public void snapshotSaved(final Uri uri) {
        // Yes opens a chooser for an image/jpeg ACTION_SEND; no only closes the dialog.
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // share intent
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/jpeg");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // check if applications are installed
                        Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.photo_share_title));
                        // The chooser opens only if some installed app resolves the send intent.
                        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null)
                            getActivity().startActivity(shareIntent);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        // runOnUiThread is used because the callback may come from another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareDialog = new AlertDialog.Builder(getActivity()).create();
                shareDialog.setMessage(getString(R.string.photo_share_confirm));
                // Not cancelable, so only yes or no closes it.
                shareDialog.setCancelable(false);
                shareDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), dialogClickListener);
                shareDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_no), dialogClickListener);
                shareDialog.show();
            }
        });
    }

    /**
     * Same flow as snapshotSaved for a finished recording, sharing the uri as video/mp4.
     */
    @Override
    public void recordingSaved(final Uri uri) {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // share intent
                        Intent videoIntent = new Intent(Intent.ACTION_SEND);
                        videoIntent.setType("video/mp4");
                        videoIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // check if applications are installed
                        Intent shareIntent = Intent.createChooser(videoIntent, getString(R.string.video_share_title));
                        if (videoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            // The chooser is started from the fragment with FLAG_ACTIVITY_NEW_TASK
                            // set.
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(shareIntent);
                        }
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareDialog = new AlertDialog.Builder(getActivity()).create();
                shareDialog.setMessage(getString(R.string.video_share_confirm));
                shareDialog.setCancelable(false);
                shareDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), dialogClickListener);
                shareDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_no), dialogClickListener);
                shareDialog.show();
            }
        });
    }

    /**
     * Returns the selected cell's id, or -1 when nothing is selected.
     */
    public int getSelectedCell() {
        int selectedId = -1;
        try {
            selectedId = selected.getId();
        } catch (NullPointerException e) {}
        return selectedId;
    }
}
