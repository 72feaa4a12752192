/*
 * Runs a multi-camera mosaic. There are 32 cell views, each showing one device channel, spread
 * over pager pages of 1, 4, 6, 8, 9 or 16 cells, with buttons for audio, snapshots, recording,
 * stream choice and clearing. Each cell keeps one view id for its whole life. Its slot in the
 * cells array gives its grid position, while cellUIDs, cellChannels and cellStreams are indexed by
 * the id, so swapping cells reorders the grid without moving their assignments. Every layout or
 * orientation change goes through toggleLayoutInternal, which rebuilds all 32 page fragments from
 * the current slot order. Assignments load from the database in onCreate and are written back only
 * by the save menu action.
 */
package com.norbero.nvr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.VideoView;
import com.norbero.utils.DB;
import com.norbero.utils.Utils;
import com.norbero.view.InVideoSettingsView;
import com.norbero.view.PagingHorizontalScrollView;


/**
 * Implements both fragment callbacks: onSwap reorders slots when two cells are swapped, and
 * onCellSelected refreshes the toolbar subtitle for the selected cell.
 */
public class NvrPlayerActivity extends AppCompatActivity implements NvrPlayerPageFragment.SwapCellsListener, NvrPlayerPageFragment.SelectedCellListener {

    /**
     * Intent extra keys used with MosaicSelectionActivity: the two ALREADY_USED keys send the
     * current per-id assignments out, and the two SELECTED keys carry the chosen uid and channel
     * back into onActivityResult.
     */
    public static final String EXTRA_UID_SELECTED = "com.norbero.cloud.UID_SELECTED";
    public static final String EXTRA_CHANNEL_SELECTED = "com.norbero.cloud.CHANNEL_SELECTED";
    public static final String EXTRA_UID_ALREADY_USED = "com.norbero.cloud.UID_USED";
    public static final String EXTRA_CHANNEL_ALREADY_USED = "com.norbero.cloud.CHANNEL_USED";

    /**
     * Total number of cells. Every per-cell array and the adapter's fragment array have this
     * length, and the page count is this value divided by the cells per page.
     */
    private static final int cellsNO = 32;

    private Toolbar toolbar;
    private ActionBar actionBar;
    private AlertDialog confirmDialog;
    private OrientationEventListener orientationEventListener;
    /**
     * Set to 2 when the display rotation at creation is 90 or 270 degrees, otherwise 1. It picks
     * which table of sensor angle ranges the orientation listener uses.
     */
    private int naturalOrientation;

    /**
     * Set just before the selection activity starts, so onPause does not finish this activity
     * while it waits; onActivityResult clears it again.
     */
    private boolean waitForActivityResult = false;

    /**
     * Cells per page of the current layout, where 1 means fullscreen on a single cell. Starts at 4
     * and is replaced in onCreate by a stored setting above 0.
     */
    private int lastCount = 4;
    /**
     * Cell count in force before fullscreen was entered; it is restored when fullscreen ends, and
     * the save action stores it in place of 1.
     */
    private int countPrevFullscreen = -1;

    // grid
    private RelativeLayout[] cells;
    private LinearLayout layoutPageIndicator;
    /**
     * Stream choice per cell view id, set to 2 for every cell in onCreate and handed to the
     * fragments each time the grid is built.
     */
    private int[] cellStreams;
    /**
     * Device uid and channel per cell view id; the uid is null while nothing is assigned to that
     * cell.
     */
    private String[] cellUIDs;
    private int[] cellChannels;

    // buttons
    private PagingHorizontalScrollView pagingHorizontalScrollView;
    private LinearLayout buttonLinearLayout;
    /**
     * The view that landscape hides and portrait shows again: either the scroll view or, when all
     * buttons fit the width, the button row moved out of it.
     */
    private View layoutButtons;
    private ImageView arrowL, arrowR;
    private NvrFragmentPagerAdapter pageAdapter = null;
    private NvrPlayerPager viewPager;
    /**
     * Index of the page on screen, kept current by onPageSelected; button actions use it to reach
     * that page's fragment.
     */
    private int currentPage = 0;
    private ToggleButton buttonListen;
    private ImageButton buttonRec;
    /**
     * True while recording runs. Layout, stream, removal and audio changes are refused meanwhile,
     * and onPause stops all recording.
     */
    private boolean isRecording = false;

    /**
     * Orientation the UI is drawn for. The sensor listener updates it, and it is passed on to the
     * pager, the fragments and the overlay.
     */
    private int mOrientation = MyApplication.ORIENTATION_PORTRAIT_NORMAL;

    private Handler handler;

    private InVideoSettingsView overlay;

    /**
     * This activity, kept for use inside the anonymous listeners below.
     */
    private NvrPlayerActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        handler = new Handler();

        int degRot = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Example: a display reporting ROTATION_90 at creation gives 2, which switches the
        // listener to the second angle table.
        naturalOrientation = degRot == Surface.ROTATION_90 || degRot == Surface.ROTATION_270 ? 2 : 1;

        Utils.lockScreenRotation(this);

        setContentView(R.layout.activity_player_nvr);

        activity = this;

        // initializing toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.mosaic));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The later call wins, so the up arrow is shown.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // One dialog, reused for the clear-all confirmation in removeVideo and dismissed in
        // onDestroy.
        confirmDialog = new AlertDialog.Builder(this).create();

        // orders[i] is the view id given to the cell built at slot i. It is restored from the
        // saved state, so swapped positions survive recreation of the activity.
        int[] orders = null;
        if(savedInstanceState != null)
            orders = savedInstanceState.getIntArray("ViewIds");

        // Without saved state, each slot gets its own index as id, so slot i starts out holding
        // cell i.
        if(orders == null) {
            orders = new int[cellsNO];
            for (int i = 0; i < cellsNO; i++) {
                orders[i] = i;
            }
        }

        cellUIDs = new String[cellsNO];
        cellChannels = new int[cellsNO];
        cellStreams = new int[cellsNO];

        overlay = (InVideoSettingsView) findViewById(R.id.overlaySettings);
        overlay.setOnSettingChangedListener(new InVideoSettingsView.OnSettingChangedListener() {
            @Override
            public void onChange(int previousValue, int newValue, InVideoSettingsView.LiveSettings parameter) {
                // Picking the value that is already active does nothing and leaves the overlay
                // open.
                if (newValue != previousValue) {
                    if (parameter == InVideoSettingsView.LiveSettings.STREAM) {
                        toggleStreamInternal(newValue);
                    } else if (parameter == InVideoSettingsView.LiveSettings.LAYOUT) {
                        // Maps the list index chosen in toggleLayout back to a cell count; an
                        // index outside 0 to 4 falls back to 4.
                        int count = 4;
                        switch (newValue) {
                            case 0:
                                count = 4;
                                break;
                            case 1:
                                count = 6;
                                break;
                            case 2:
                                count = 8;
                                break;
                            case 3:
                                count = 9;
                                break;
                            case 4:
                                count = 16;
                                break;
                        }
                        toggleLayoutInternal(count);
                    }
                    overlay.setVisibility(View.INVISIBLE);
                }
            }
        });

        cells = new RelativeLayout[cellsNO];

        // Each cell gets five children in a fixed order: 0 the VideoView, 1 the progress bar, 2
        // the red cover, 3 the add button and 4 the recording dot. Other methods reach them by
        // these indices, so this order must stay as it is.
        for (int i = 0; i < cellsNO; i++) {

            cellStreams[i] = 2;

            cells[i] = new RelativeLayout(this);
            // The id, not the slot, is the key into cellUIDs, cellChannels and cellStreams for the
            // rest of the activity's life.
            cells[i].setId(orders[i]);
            cells[i].setBackgroundResource(R.drawable.player_border_null);

            VideoView vv = new VideoView(this);
            vv.setId(R.id.video);
            // The video view starts 1 by 1 pixel and hidden, centred in the cell.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            vv.setLayoutParams(lp);
            vv.setVisibility(View.GONE);
            cells[i].addView(vv);

            ProgressBar progressBar = new ProgressBar(this);
            RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpProgress.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            progressBar.setLayoutParams(lpProgress);
            progressBar.setVisibility(View.GONE);
            cells[i].addView(progressBar);

            View errorOverlay = new View(this);
            RelativeLayout.LayoutParams lpError = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            errorOverlay.setLayoutParams(lpError);
            // A semi-transparent red cover filling the whole cell, created hidden.
            errorOverlay.setBackgroundColor(Color.parseColor("#66ff0000"));
            errorOverlay.setVisibility(View.GONE);
            cells[i].addView(errorOverlay);

            final ImageView add = new ImageView(this);
            RelativeLayout.LayoutParams lpAdd = new RelativeLayout.LayoutParams(Utils.dpToPx(32, this), Utils.dpToPx(32, this));
            lpAdd.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            add.setLayoutParams(lpAdd);
            add.setImageResource(R.drawable.plus);
            add.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            add.setVisibility(View.VISIBLE);
            // Captures the loop index. It becomes the request code, and onActivityResult stores
            // the chosen device under that index.
            final int cell = i;
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without this flag, the onPause that follows the launch would finish this
                    // activity.
                    waitForActivityResult = true;
                    Intent intent = new Intent(activity, MosaicSelectionActivity.class);
                    // Both full per-id arrays are sent along, so the selection screen receives
                    // every current assignment.
                    intent.putExtra(EXTRA_UID_ALREADY_USED, cellUIDs);
                    intent.putExtra(EXTRA_CHANNEL_ALREADY_USED, cellChannels);
                    startActivityForResult(intent, cell);
                }
            });
            cells[i].addView(add);

            // recCircle cell
            ImageView recCircle = new ImageView(this);
            recCircle.setImageResource(R.drawable.rec);
            recCircle.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lpRec = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The dot is pinned to the video's top right corner; changeRotation moves it to other
            // corners in landscape.
            lpRec.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
            lpRec.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
            recCircle.setLayoutParams(lpRec);
            cells[i].addView(recCircle);
        }

        pagingHorizontalScrollView = (PagingHorizontalScrollView) findViewById(R.id.nvrPlayerButtonBar);
        buttonLinearLayout = (LinearLayout) findViewById(R.id.nvrPlayerButtonLinearLayout);
        arrowL = (ImageView) findViewById(R.id.arrowLeft);
        arrowR = (ImageView) findViewById(R.id.arrowRight);

        // enabling scrolling only when the buttons don't fit the screen width
        if (buttonLinearLayout.getChildCount() * Utils.dpToPx(80, this) < getResources().getDisplayMetrics().widthPixels) {

            // Example: with 5 buttons at 80 dp each, a screen wider than 400 dp fits them all. The
            // row is then moved into the root layout, anchored to the bottom at 50 dp high, and no
            // paging is set up.
            layoutButtons = buttonLinearLayout;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(50, this));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Removed before being added to the root, since a view can have only one parent.
            pagingHorizontalScrollView.removeView(buttonLinearLayout);
            ((RelativeLayout) findViewById(R.id.playerNvrRoot)).addView(buttonLinearLayout);
            buttonLinearLayout.setLayoutParams(lp);

        } else {

            // Otherwise the row stays inside the scroll view, which snaps to whole buttons when
            // the finger lifts.
            layoutButtons = pagingHorizontalScrollView;

            pagingHorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {

                // custom onTouch for button bar scrolling (paging)
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        float currentPosition = pagingHorizontalScrollView.getScrollX();
                        float pagesCount = buttonLinearLayout.getChildCount();
                        // Treats every button as equally wide: the row's measured width divided by
                        // its child count.
                        float pageLengthInPx = buttonLinearLayout.getMeasuredWidth() / pagesCount;
                        // Rounds the scroll offset to the nearest button. Example: with 200 px
                        // buttons, scrollX 250 gives floor(150/200)+1 = 1 and scrolls to 200,
                        // while scrollX 90 gives floor(-10/200)+1 = 0.
                        int page = (int) (Math.floor((currentPosition - pageLengthInPx / 2) / pageLengthInPx) + 1);
                        // When the last button starts exactly at the scroll offset, the target
                        // moves one button further.
                        if (buttonLinearLayout.getWidth() == pageLengthInPx + currentPosition) page++;

                        pagingHorizontalScrollView.scrollTo((int) (page * pageLengthInPx), 0);
                        pagingHorizontalScrollView.smoothScrollTo((int) (page * pageLengthInPx), 0);

                        // The left arrow hides at the first button and reappears otherwise.
                        if (page == 0) arrowL.setVisibility(View.GONE);
                        else if (arrowL.getVisibility() == View.GONE) arrowL.setVisibility(View.VISIBLE);

                        // The right arrow hides once the remaining buttons all fit in view.
                        // Example: with 8 buttons and room for 3, that is page 5.
                        if (page == pagesCount - Math.floor(pagingHorizontalScrollView.getMeasuredWidth() / pageLengthInPx))
                            arrowR.setVisibility(View.GONE);
                        else if (arrowR.getVisibility() == View.GONE) arrowR.setVisibility(View.VISIBLE);

                    }
                    // Returning false lets the scroll view go on handling the event itself.
                    return false;
                }
            });
        }

        // initializing grid

        viewPager = (NvrPlayerPager) findViewById(R.id.nvrPlayerActivityPager);
        // Must come after viewPager is found, because the adapter hands it to every fragment;
        // activity is also already set as the listener target.
        pageAdapter = new NvrFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);

        layoutPageIndicator = (LinearLayout) findViewById(R.id.nvrPlayerCurrentPage);
        // Draws one dot per page for the default count; it is redrawn after each later layout
        // change.
        setPageIndicators();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Read before currentPage changes, so this is the page being left. Audio that was
                // on there is stopped and then started on the new page.
                NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
                boolean audioOn = fragment.isAudioOn();
                if (audioOn) fragment.stopAudio();
                currentPage = position;
                for (int i = 0; i < layoutPageIndicator.getChildCount(); i++) {
                    ImageView pageIndicatorView = (ImageView) layoutPageIndicator.getChildAt(i);
                    if (i == position) pageIndicatorView.setBackgroundResource(R.drawable.primarycol_circle);
                    else pageIndicatorView.setBackgroundResource(R.drawable.gray_circle);
                }

                fragment = pageAdapter.fragments[currentPage];
                if (audioOn) fragment.startAudio();
                // The subtitle follows the selection of the page just shown.
                onCellSelected(fragment.getSelectedCell());
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        buttonListen = (ToggleButton) findViewById(R.id.buttonListen);
        buttonRec = (ImageButton) findViewById(R.id.buttonRec);

        // loading cells from DB
        DB db = new DB(getApplication()).open();
        Cursor cursor;
        cursor = db.selectMosaicLayout();
        // Each row gives a cell id a uid and channel. The save action writes rows by slot; since a
        // fresh start gives slot i the id i, the saved slot order becomes the id order here.
        while(cursor.moveToNext()) {
            saveCell(DB.getCellId(cursor), DB.getUid(cursor), DB.getChannel(cursor));
        }
        cursor.close();
        int dbCellCount = db.getSettingsMosaicLayout();
        // A stored count of 0 or less keeps the default of 4.
        if(dbCellCount > 0) lastCount = dbCellCount;
        // The adapter's page count depends on lastCount, so it is told to recompute it.
        pageAdapter.notifyDataSetChanged();
        db.close();

        // One app flavour hides the change-stream button.
        if(((MyApplication) getApplication()).getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD){
            View changeStream = findViewById(R.id.changeStream);
            changeStream.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the dots from scratch. Fullscreen draws none; otherwise there is one dot per
     * adapter page with currentPage highlighted. Example: 8 cells per page gives 32/8 = 4 dots.
     */
    private void setPageIndicators() {

        // setting page indicators
        layoutPageIndicator.removeAllViews();
        if (lastCount != 1) {
            // One LayoutParams object is shared by all the dots.
            LinearLayout.LayoutParams lpPageIndicator = new LinearLayout.LayoutParams(Utils.dpToPx(12, this), Utils.dpToPx(12, this));
            lpPageIndicator.setMargins(Utils.dpToPx(2, this), Utils.dpToPx(2, this), Utils.dpToPx(2, this), Utils.dpToPx(2, this));
            for (int i = 0; i < pageAdapter.getCount(); i++) {
                ImageView pageIndicatorView = new ImageView(this);
                pageIndicatorView.setLayoutParams(lpPageIndicator);
                if (i == currentPage)
                    pageIndicatorView.setBackgroundResource(R.drawable.primarycol_circle);
                else
                    pageIndicatorView.setBackgroundResource(R.drawable.gray_circle);
                layoutPageIndicator.addView(pageIndicatorView);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cleared for every result, cancelled ones included.
        waitForActivityResult = false;

        // A cancelled or empty result leaves the cell as it was; requestCode is the slot index
        // captured in onCreate, used here as the cell id.
        if (resultCode == RESULT_OK && data != null) {

            String uid = data.getStringExtra(EXTRA_UID_SELECTED);
            int channel = data.getIntExtra(EXTRA_CHANNEL_SELECTED, 0);
            saveCell(requestCode, uid, channel);
        }
    }

    /**
     * Starts orientation tracking and, after 50 ms on the handler, rebuilds the grid at the
     * current count. Android calls onActivityResult before onResume, so a newly chosen device is
     * already stored when that rebuild runs.
     */
    public void onResume() {

        super.onResume();

        // The listener is built once, then enabled on each resume and disabled in onPause.
        if(orientationEventListener == null) {

            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                        return; //Orientation is unknown right now
                    }
                    int lastOrientation = mOrientation;
                    // Angles when naturalOrientation is 1: 225 up to 315 is landscape normal,
                    // above 45 and below 135 is landscape inverted, and below 45 or from 315 up is
                    // portrait. Exactly 45, and 135 up to 225, keep the previous value. Example:
                    // 270 gives landscape normal.
                    if (naturalOrientation == 1) {
                        if (orientation < 315 && orientation >= 45) {
                            if (orientation < 315 && orientation >= 225) {
                                if (mOrientation != MyApplication.ORIENTATION_LANDSCAPE_NORMAL) mOrientation = MyApplication.ORIENTATION_LANDSCAPE_NORMAL;
                            } else if (orientation < 135 && orientation > 45) {
                                if (mOrientation != MyApplication.ORIENTATION_LANDSCAPE_INVERTED) mOrientation = MyApplication.ORIENTATION_LANDSCAPE_INVERTED;
                            }
                        } else {
                            if (mOrientation != MyApplication.ORIENTATION_PORTRAIT_NORMAL) mOrientation = MyApplication.ORIENTATION_PORTRAIT_NORMAL;
                        }
                    } else if (naturalOrientation == 2) {
                        if (orientation < 315 && orientation >= 45) {
                            if (orientation < 135 && orientation >= 45) {
                                if (mOrientation != MyApplication.ORIENTATION_PORTRAIT_NORMAL) mOrientation = MyApplication.ORIENTATION_PORTRAIT_NORMAL;
                            } else if (orientation < 225 && orientation > 135) {
                                if (mOrientation != MyApplication.ORIENTATION_LANDSCAPE_INVERTED) mOrientation = MyApplication.ORIENTATION_LANDSCAPE_INVERTED;
                            }
                        } else {
                            if (mOrientation != MyApplication.ORIENTATION_LANDSCAPE_NORMAL) mOrientation = MyApplication.ORIENTATION_LANDSCAPE_NORMAL;
                        }
                    }
                    // The UI is redrawn only when the orientation really changes, not on every
                    // sensor reading.
                    if (lastOrientation != mOrientation) changeRotation(mOrientation);
                }
            };
        }
        // Without a usable orientation sensor the listener stays disabled, and mOrientation keeps
        // its portrait default.
        if(orientationEventListener.canDetectOrientation()) orientationEventListener.enable();

        handler.postDelayed(new Runnable() {
            @Override public void run() {
                toggleLayoutInternal(lastCount);
            }
        }, 50);
    }

    /**
     * Stops recording on all fragments and audio on the current page. It then finishes the
     * activity unless it is already finishing or waiting for the selection result, so leaving the
     * screen any other way closes it.
     */
    public void onPause() {

        if (isRecording) {

            for (int i = 0; i < cellsNO; i++) pageAdapter.fragments[i].stopRecording();
            isRecording = false;
            buttonRec.setImageResource(R.drawable.rec_big);
        }

        NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
        boolean audioOn = fragment.isAudioOn();
        if (audioOn) {
            fragment.stopAudio();
            buttonListen.setChecked(false);
        }

        super.onPause();
        if(orientationEventListener != null) orientationEventListener.disable();

        if (!isFinishing() && !waitForActivityResult) finish();
    }

    /**
     * Stops the video in child 0 of every cell, then dismisses the shared dialog so it is not left
     * showing for a destroyed activity.
     */
    public void onDestroy() {

        super.onDestroy();

        for (int i = 0; i < cellsNO; i++) {
            if(cells[i].getChildAt(0) != null && cells[i].getChildAt(0) instanceof VideoView)
                ((VideoView) cells[i].getChildAt(0)).stopVideo(true);
        }

        if (confirmDialog != null) confirmDialog.dismiss();
    }

    /**
     * Stores the view id held at each slot under "ViewIds", the key onCreate reads back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        int[] orders = new int[cellsNO];

        for (int i = 0; i < cells.length; i++){

            // If any slot is null, the method returns without storing anything, and onCreate then
            // falls back to the identity order.
            if(cells[i] == null) return;

            orders[i] = (cells[i]).getId();
        }
        savedInstanceState.putIntArray("ViewIds", orders);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_nvr_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res;

        if (item.getItemId() == R.id.action_save_mosaic) {

            // saving couples (position, uid) only when action bar option selected

            final int[] ids = new int[cells.length];
            // The ids are read on the UI thread, so the background task writes the slot order as
            // it was when the action was chosen.
            for (int i = 0; i < cells.length; i++) ids[i] = cells[i].getId();

            AsyncTask<int[], Void, Void> task = new AsyncTask<int[], Void, Void>() {

                @Override
                protected Void doInBackground(int[]... inputs) {

                    int[] ids = inputs[0];

                    DB db = new DB(getApplication()).open();

                    db.beginTransaction();
                    // In fullscreen, the count used before fullscreen is stored instead, so a
                    // later start does not open in fullscreen.
                    if(lastCount != 1) db.insertSettingsMosaicLayout(lastCount);
                    else db.insertSettingsMosaicLayout(countPrevFullscreen);

                    // Old rows are deleted and all 32 are rewritten inside one transaction. Row i
                    // gets the uid and channel of the cell at slot i, looked up by its id.
                    // Example: after cells 0 and 1 are swapped, row 0 holds cell 1's device.
                    db.deleteMosaicLayout();
                    for (int i = 0; i < cellUIDs.length; i++) {
                        db.insertMosaicLayoutCell(i, cellUIDs[ids[i]], cellChannels[ids[i]]);
                    }
                    db.endTransaction();
                    db.close();

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    // Runs on the UI thread once the background write has returned.
                    Toast.makeText(activity, getString(R.string.layout_saved), Toast.LENGTH_SHORT).show();
                }

            };
            task.execute(ids);

            res = true;

        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent data) {

        boolean res;

        if (keyCode == KeyEvent.KEYCODE_MENU) {

            // The hardware menu key opens or closes the toolbar's overflow menu.
            if (toolbar.isOverflowMenuShowing()) toolbar.hideOverflowMenu();
            else toolbar.showOverflowMenu();

            res = true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back first closes the settings overlay, then leaves fullscreen, and only otherwise
            // falls through to the default handling.
            if (overlay.getVisibility() == View.VISIBLE) {

                overlay.setVisibility(View.INVISIBLE);
                res = true;

            } else if (lastCount == 1) {

                // In fullscreen the argument is not used; toggleFullscreen returns to
                // countPrevFullscreen.
                toggleFullscreen(currentPage);
                res = true;

            } else {

                res = super.onKeyUp(keyCode, data);
            }

        } else {

            res = super.onKeyUp(keyCode, data);
        }

        return res;
    }

    /**
     * Portrait shows the action bar, buttons and dots and clears the window's fullscreen flag.
     * Both landscapes hide them plus the arrows and set that flag. Video views rotate by 0, 90 or
     * 270, and the recording dot at child 4 moves to the video's top right, bottom right or top
     * left corner. The overlay is rotated, and 50 ms later the grid is rebuilt at the same count,
     * so audio is not stopped.
     */
    private void changeRotation(int orientation) {

        switch (orientation) {
            case MyApplication.ORIENTATION_PORTRAIT_NORMAL:

                actionBar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutPageIndicator.setVisibility(View.VISIBLE);

                for (int i = 0; i < cells.length; i++) {

                    if(cells[i] != null && cells[i].getChildAt(0) != null && cells[i].getChildAt(0) instanceof VideoView)
                        ((VideoView) cells[i].getChildAt(0)).rotate(0);

                    if(cells[i] != null && cells[i].getChildAt(4) != null && cells[i].getChildAt(4) instanceof ImageView){
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
                        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                        cells[i].getChildAt(4).setLayoutParams(lp);
                    }
                }

                break;

            case MyApplication.ORIENTATION_LANDSCAPE_NORMAL:

                actionBar.hide();
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                layoutButtons.setVisibility(View.GONE);
                layoutPageIndicator.setVisibility(View.GONE);
                arrowL.setVisibility(View.GONE);
                arrowR.setVisibility(View.GONE);

                for (int i = 0; i < cells.length; i++) {

                    if(cells[i] != null && cells[i].getChildAt(0) != null && cells[i].getChildAt(0) instanceof VideoView)
                        ((VideoView) cells[i].getChildAt(0)).rotate(90);

                    if(cells[i] != null && cells[i].getChildAt(4) != null && cells[i].getChildAt(4) instanceof ImageView){
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video);
                        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video);
                        cells[i].getChildAt(4).setLayoutParams(lp);
                    }
                }
                break;

            case MyApplication.ORIENTATION_LANDSCAPE_INVERTED:

                actionBar.hide();
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                layoutButtons.setVisibility(View.GONE);
                layoutPageIndicator.setVisibility(View.GONE);
                arrowL.setVisibility(View.GONE);
                arrowR.setVisibility(View.GONE);

                for (int i = 0; i < cells.length; i++) {

                    if(cells[i] != null && cells[i].getChildAt(0) != null && cells[i].getChildAt(0) instanceof VideoView)
                        ((VideoView) cells[i].getChildAt(0)).rotate(270);

                    if(cells[i] != null && cells[i].getChildAt(4) != null && cells[i].getChildAt(4) instanceof ImageView){
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.video);
                        lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.video);
                        cells[i].getChildAt(4).setLayoutParams(lp);
                    }
                }
                break;
        }

        overlay.rotate(orientation);

        handler.postDelayed(new Runnable() {
            @Override public void run() {
                toggleLayoutInternal(lastCount);
            }
        }, 50);
    }

    /**
     * Outside fullscreen, cellId is a view id: the slot holding it becomes the page shown at one
     * cell per page, and the current count is remembered. Example: cell id 5 at slot 7 opens page
     * 7. In fullscreen, it returns to the remembered count; from page 7 back to 4 cells, 7*8/32 =
     * 1.75 gives page 1, which holds slots 4 to 7.
     */
    public void toggleFullscreen(int cellId) {

        if (lastCount != 1) {

            countPrevFullscreen = lastCount;
            int fullscreenCell = -1;
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].getId() == cellId) {
                    fullscreenCell = i;
                    break;
                }
            }

            toggleLayoutInternal(1, fullscreenCell);

        } else {

            if (countPrevFullscreen != 1) toggleLayoutInternal(countPrevFullscreen);
        }
    }

    private void toggleLayoutInternal(int count) {

        // Keeps the first visible slot on screen: the old page times the old cells per page,
        // divided by the new count. Example: page 1 of 16 going to 4 gives 1*8/2 = 4, and page 4
        // shows slots 16 to 19. Page 3 of 4 going to 16 gives 0.75, so page 0, which holds slots
        // 12 to 15.
        int pageToSwitchTo = (int) ((currentPage * (cellsNO / (double) count)) / (cellsNO / (double) lastCount));
        toggleLayoutInternal(count, pageToSwitchTo);
    }

    /**
     * Sets the count and stops all audio when it changed. Every fragment is reset before any is
     * initialized, and fragment i gets the start slot i * count. Then the dots are redrawn and the
     * pager moves to the target page. Example: with 6 per page, fragment 3 starts at slot 18.
     */
    private void toggleLayoutInternal(int count, int pageToSwitchTo) {

        boolean changed = (lastCount != count);
        lastCount = count;
        // Notified right after lastCount changes, because getCount reads it.
        pageAdapter.notifyDataSetChanged();

        for (int i = 0; i < cellsNO; i++) {
            if(changed) {
                pageAdapter.fragments[i].stopAudio();
                buttonListen.setChecked(false);
            }
            pageAdapter.fragments[i].resetGrid();
        }

        viewPager.setOrientation(mOrientation);
        for (int i = 0; i < cellsNO; i++) {
            pageAdapter.fragments[i].initGrid(mOrientation, count, i * count, cells, cellStreams);
        }

        setPageIndicators();
        viewPager.setCurrentItem(pageToSwitchTo);
        // The subtitle follows the selection on the page now shown.
        onCellSelected(pageAdapter.fragments[pageToSwitchTo].getSelectedCell());
    }

    /**
     * Opens the overlay with the five counts and marks the current one; in fullscreen nothing is
     * marked, since 1 is not in the list. The chosen index comes back through the overlay listener
     * set in onCreate.
     */
    public void toggleLayout(View view) {

        if (isRecording) {

            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();

        } else {

            String[] layouts = new String[]{"4", "6", "8", "9", "16"};
            int selected = -1;
            switch(lastCount){
                case 4:
                    selected = 0;
                    break;
                case 6:
                    selected = 1;
                    break;
                case 8:
                    selected = 2;
                    break;
                case 9:
                    selected = 3;
                    break;
                case 16:
                    selected = 4;
                    break;
            }
            overlay.setContent(getString(R.string.change_layout), layouts, selected, InVideoSettingsView.LiveSettings.LAYOUT, mOrientation);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the current page to remove its selected video. When the fragment returns false, a
     * confirmation to empty every cell is offered instead.
     */
    public void removeVideo(View view) {

        if (isRecording) {

            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();

        } else {

            NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
            if (!fragment.removeSelectedVideo()) {
                if (confirmDialog != null) {

                    // On yes, recording and audio are stopped and every cell is emptied; either
                    // button dismisses the dialog.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == DialogInterface.BUTTON_POSITIVE) {

                                if (isRecording) {
                                    for (int i = 0; i < cellsNO; i++) pageAdapter.fragments[i].stopRecording();
                                    isRecording = false;
                                    buttonRec.setImageResource(R.drawable.rec_big);
                                }

                                NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
                                boolean audioOn = fragment.isAudioOn();
                                if (audioOn) {
                                    fragment.stopAudio();
                                    buttonListen.setChecked(false);
                                }

                                // For each cell with a VideoView at child 0, a new one is inserted
                                // at index 0 and the old one removed, so children 1 to 4 keep
                                // their indices. The progress bar and red cover are hidden, the
                                // add button is shown, and the assignment is cleared by view id.
                                for (int i = 0; i < cellsNO; i++) {
                                    if (cells[i].getChildAt(0) != null && cells[i].getChildAt(0) instanceof VideoView) {
                                        VideoView prevVv = (VideoView) cells[i].getChildAt(0);
                                        VideoView vv = new VideoView(activity);
                                        vv.setId(R.id.video);
                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                                        vv.setLayoutParams(lp);
                                        cells[i].getChildAt(1).setVisibility(View.GONE);
                                        cells[i].getChildAt(2).setVisibility(View.GONE);
                                        cells[i].getChildAt(3).setVisibility(View.VISIBLE);
                                        saveCell(cells[i].getId(), null, 0);
                                        cells[i].addView(vv, 0);
                                        cells[i].removeView(prevVv);
                                        prevVv.stopVideo(false);
                                    }
                                }
                                // Rebuilt at the same count so the emptied cells are laid out
                                // again.
                                toggleLayoutInternal(lastCount);
                            }
                            dialog.dismiss();
                        }
                    };

                    confirmDialog.setCancelable(true);
                    confirmDialog.setMessage(getString(R.string.confirm_delete_all_mosaic));
                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), listener);
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), listener);
                    confirmDialog.show();

                } else {
                    Toast.makeText(this, getString(R.string.no_video_selected), Toast.LENGTH_SHORT).show();
                }
            }
            // The subtitle is refreshed whatever the outcome.
            onCellSelected(fragment.getSelectedCell());
        }
    }

    /**
     * A ToggleButton flips its checked state before its click handler runs, so each refusal flips
     * it back: while recording, or when the fragment returns nonzero. A result of -1 also shows
     * the no-selection message, and 0 keeps the new state.
     */
    public void toggleAudio(View view) {

        if (isRecording) {

            buttonListen.setChecked(!buttonListen.isChecked());
            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();

        } else {

            NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
            int toggleAudioResult = fragment.toggleAudioOnSelected();
            if (toggleAudioResult != 0) {
                buttonListen.setChecked(!buttonListen.isChecked());
                if (toggleAudioResult == -1) {
                    Toast.makeText(this, getString(R.string.no_video_selected), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Needs an SD card reported present; a false result from the fragment means nothing was
     * selected on the current page.
     */
    public void saveSnapshot(View view) {

        if (!((MyApplication) getApplication()).isSDCardIn()) {

            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_LONG).show();

        } else {

            NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
            if (!fragment.saveSnapshotOnSelected()) {
                Toast.makeText(this, getString(R.string.no_video_selected), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts recording on the current page's selected cell or, when already recording, stops it on
     * all 32 fragments. The SD card check comes first, so stopping also needs the card reported
     * present.
     */
    public void rec(View view) {

        if (!((MyApplication) getApplication()).isSDCardIn()) {

            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_LONG).show();

        } else if (isRecording) {

            // Stops recording on every page, wherever it was started.
            for(int i = 0; i < cellsNO; i++) {
                pageAdapter.fragments[i].stopRecording();
            }
            buttonRec.setImageResource(R.drawable.rec_big);
            Toast.makeText(this, getString(R.string.recording_stopped), Toast.LENGTH_SHORT).show();
            isRecording = false;

        } else {
            NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];

            // Only a successful start flips the state and the button icon.
            if (fragment.startRecordingSelected()) {
                buttonRec.setImageResource(R.drawable.rec_stop_big);
                Toast.makeText(this, getString(R.string.recording_started), Toast.LENGTH_SHORT).show();
                isRecording = true;
            } else {
                Toast.makeText(this, getString(R.string.no_video_selected), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Applies a stream choice to the selected cell, or to every cell when none is selected.
     * The selection is a view id: the slot holding that cell is found, while cellStreams and the
     * device are looked up by the cell's view id.
     */
    private void toggleStreamInternal(int newStream) {

        // The slot range to change covers every slot unless a selection narrows it below.
        int start = 0;
        int end = cells.length;
        int tlcStream;

        NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];

        // With a selection, the range shrinks to the single slot whose cell has that id.
        if (fragment.getSelectedCell() != -1) {
            while (start < cells.length - 1 && cells[start].getId() != fragment.getSelectedCell()) {
                start++;
            }
            end = start + 1;
        }

        // stream value used by devices that are not NVRs
        switch(newStream){
            // Index 0 maps to 3, 1 to 2 and anything else to 1. An Nvr gets the index itself, so
            // choosing 1 sends 1 to an Nvr and 2 to other devices.
            case 0:
                tlcStream = 3;
                break;
            case 1:
                tlcStream = 2;
                break;
            default:
                tlcStream = 1;
                break;
        }

        for (int i = start; i < end; i++){

            if (cells[i] != null) {

                int id = cells[i].getId();
                // An id out of range ends the whole method, and later slots are left unchanged.
                if(id >= cellUIDs.length || id < 0) return;

                // Stored even when the device is not ready, so the next overlay and the next grid
                // build see the choice.
                cellStreams[id] = newStream;

                final CloudDevice dev = ((MyApplication)getApplication()).getDevice(cellUIDs[id]);

                // Only a READY device is asked to switch. Its video stops first and restarts in
                // the callback.
                if(dev != null && dev.getState() == Device.State.READY) {

                    ((VideoView)(cells[i].getChildAt(0))).stopVideo(false);

                    // The slot index is captured for the callback, which restarts the video found
                    // at that slot.
                    final int cellIndex = i;
                    dev.changeStream(cellChannels[id], dev instanceof Nvr ? newStream : tlcStream, new CloudDevice.ChangeStreamListener() {

                        @Override
                        public void onStreamChanged() {
                            // Skipped when the activity is finishing.
                            if(!isFinishing()) ((VideoView)cells[cellIndex].getChildAt(0)).restartVideo();
                        }
                    });
                }
            }
        }
    }

    /**
     * Preselects the selected cell's stream. With no selection it preselects the value all 32
     * cells share, or -1 when they differ. Example: with every cell at the default 2, entry 2 is
     * marked.
     */
    public void toggleStream(View view) {

        if (isRecording) {

            Toast.makeText(this, getString(R.string.operation_not_permitted_rec), Toast.LENGTH_SHORT).show();

        } else {

            NvrPlayerPageFragment fragment = pageAdapter.fragments[currentPage];
            int stream;
            int idx = fragment.getSelectedCell();
            if(idx == -1) {
                stream = cellStreams[0];
                for(int i = 1; i < cellStreams.length; i++) {
                    if(stream != cellStreams[i]) {
                        stream = -1;
                        break;
                    }
                }
            } else {
                stream = cellStreams[idx];
            }

            overlay.setContent(getString(R.string.button_change_channel), getResources().getStringArray(R.array.nvr_streams), stream, InVideoSettingsView.LiveSettings.STREAM, mOrientation);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * i and j are view ids. Their slots in cells are swapped while the ids and per-id arrays stay
     * put, so each cell keeps its device at its new grid position. With i equal to j only first is
     * found and nothing moves; a missing id or a finishing activity also changes nothing.
     */
    @Override
    public void onSwap(int i, int j) {

        if (!isFinishing()) {

            int first = -1, second = -1;

            for (int ii = 0; ii < cells.length; ii++) {
                if (cells[ii].getId() == i) {
                    first = ii;
                } else if (cells[ii].getId() == j) second = ii;
            }

            if (first >= 0 && first < cells.length && second >= 0 && second < cells.length) {
                RelativeLayout tmp = cells[first];
                cells[first] = cells[second];
                cells[second] = tmp;
            }
        }
    }

    /**
     * Looks up by view id and returns null for an id outside the array.
     */
    public String getCellUID(int cellId) {

        if (cellUIDs.length > cellId && cellId >= 0) {
            return cellUIDs[cellId];
        } else return null;
    }

    /**
     * Looks up by view id and returns 0 for an id outside the array.
     */
    public int getCellChannel(int cellId) {

        if (cellChannels.length > cellId && cellId >= 0) {
            return cellChannels[cellId];
        } else return 0;
    }

    /**
     * Stores by view id and ignores an out-of-range id; a null uid clears the cell's device.
     */
    public void saveCell(int cellId, String uid, int channel) {

        // saving in memory a couple (position, uid)
        if (cellId >= 0 && cellUIDs.length > cellId && cellChannels.length > cellId) {
            cellUIDs[cellId] = uid;
            cellChannels[cellId] = channel;
        }
    }

    /**
     * Updates the toolbar through runOnUiThread, so callers on any thread can use it. cellId is a
     * view id, and -1 clears the subtitle. An Nvr shows its channel one-based, so channel 0 reads
     * "[#1]". An unknown device also clears the subtitle.
     */
    @Override
    public void onCellSelected(final int cellId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cellId == -1) {
                    toolbar.setSubtitle(null);
                } else {
                    CloudDevice device = ((MyApplication) getApplication()).getDevice(cellUIDs[cellId]);
                    if (device != null) {
                        if (device instanceof Nvr) {
                            toolbar.setSubtitle(device.getName() + " [#" + (cellChannels[cellId] + 1) + "]");
                        } else {
                            toolbar.setSubtitle(device.getName());
                        }
                    } else {
                        toolbar.setSubtitle(null);
                    }
                }
            }
        });
    }

    /**
     * Holds all 32 fragments from the start and returns the same instance for each position. The
     * page count uses integer division, so 6 per page gives 5 pages and 9 per page gives 3.
     * Fragments past the count are still reset and initialized by toggleLayoutInternal.
     */
    private class NvrFragmentPagerAdapter extends FragmentPagerAdapter {

        public NvrPlayerPageFragment[] fragments = new NvrPlayerPageFragment[cellsNO];

        public NvrFragmentPagerAdapter(FragmentManager fm) {
            super(fm);

            for (int i = 0; i < cellsNO; i++) {
                // Each fragment gets the pager, and this activity as both its swap and its
                // selection listener.
                fragments[i] = new NvrPlayerPageFragment();
                fragments[i].setViewPager(viewPager);
                fragments[i].setSwapCellsListener(activity);
                fragments[i].setSelectedCellListener(activity);
            }
        }

        @Override
        public Fragment getItem(int i) {
            return fragments[i];
        }

        @Override
        public int getCount() {
            // A count of 1 gives 32 pages, one per slot, which is how fullscreen maps a slot to a
            // page.
            return cellsNO / lastCount;
        }
    }
}
