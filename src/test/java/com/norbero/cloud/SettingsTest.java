/*
 * Tests of the settings screens for the GARDEN camera: simplified settings, firmware upgrade, the
 * advanced settings hub, date and time, event e-mail, miscellaneous actions and recording. signIn
 * must run first, since it sets the garden and sim fields that the screen helper and the
 * assertions read. Each test changes controls on a screen and applies them. It then polls the
 * CameraServer simulator, the stub cloud or the DB until the new values appear.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norbero.AppTest;
import com.norbero.Helper;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.Device;
import com.norbero.utils.DB;
import com.norbero.view.WeekView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stub.CameraServer;
import stub.DeviceSimulator;

public class SettingsTest extends AppTest {

    private static final String GARDEN = "NRBCAM00000000000001";

    /**
     * Both fields are set by signIn and stay null until it runs.
     */
    private Camera garden;
    private CameraServer sim;

    /**
     * Every screen gets GARDEN's list index and the same event-type extra, which only the e-mail
     * screen reads in these tests.
     */
    private <T extends Activity> T screen(Class<T> type, int eventType) {
        return open(type, new Intent(app, type).putExtra(MainActivity.EXTRA_CAM_INDEX, app.getDevices().indexOf(garden))
                .putExtra(EventEmailSettingsActivity.EXTRA_EVENT_TYPE, eventType));
    }

    private void signIn() {
        login("mario", "secret1");
        garden = app.getCamera(GARDEN);
        awaitState(garden, Device.State.READY);
        sim = DeviceSimulator.camera(GARDEN);
    }

    /**
     * Idles before the click so the dialog is showing, and after it so the confirmed action has
     * started before the test goes on.
     */
    private static void confirm() {
        Helper.idle(100);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Helper.idle(100);
    }

    private static void await(String what, Callable<Boolean> condition) {
        Helper.await(what, condition);
    }

    private static Callable<Boolean> finished(final Activity a) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    /**
     * A control's enabled state is used as the sign that the screen has finished reading from the
     * camera.
     */
    private static Callable<Boolean> enabled(final Activity a, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(id).isEnabled();
            }
        };
    }

    @Test
    public void theSimplifiedSettingsSaveAndShowTheDevice() throws Exception {
        signIn();
        final SimplifiedSettingsActivity s = screen(SimplifiedSettingsActivity.class, 0);
        // The switch is changed only after its loaded value is in place.
        await("notification status", enabled(s, R.id.switchPush));
        ((EditText) s.findViewById(R.id.editTextSimplifiedSettingsCamName)).setText("Yard");
        ((Spinner) s.findViewById(R.id.spinnerDefaultStream)).setSelection(1, false);
        ((Spinner) s.findViewById(R.id.spinnerNotification)).setSelection(1, false);
        ((SwitchCompat) s.findViewById(R.id.switchPush)).setChecked(false);
        s.applySimplifiedSettings(null);
        await("saved", finished(s));
        assertEquals("Yard", cloud.devices.get(GARDEN).name);
        // The stream spinner's position 1 reaches the camera as stream value 2, while the DB keeps
        // the position, 1.
        assertEquals(2, garden.getStream(0));
        // With the push switch off, the stub's notification entry for mario and GARDEN starts with
        // 0.
        assertEquals(0, cloud.notifications.get("mario/" + GARDEN)[0]);
        await("notification mode on the camera", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Notification spinner position 1 becomes soundAndVibration 1 on the camera.
                return sim.settingsValue("soundAndVibration") == 1;
            }
        });
        DB db = new DB(app).open();
        android.database.Cursor row = db.select(GARDEN);
        assertTrue(row.moveToNext());
        assertEquals("Yard", DB.getName(row));
        assertEquals(1, DB.getDefaultStream(row));
        row.close();
        db.close();

        final SimplifiedSettingsActivity again = screen(SimplifiedSettingsActivity.class, 0);
        again.info(null);
        await("device info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                // The info dialog counts as loaded once its message contains the value checked
                // here.
                return d != null && shadowOf(d).getMessage() != null && shadowOf(d).getMessage().toString().contains("20000/32000");
            }
        });
        again.openCameraWebInterface(null);
        // The web interface opens as a view intent at the camera's address.
        assertEquals("http://127.0.0.11/index.html", shadowOf(again).getNextStartedActivity().getDataString());
        again.changePin(null);
        assertEquals(ChangePinActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.deleteDevice(null);
        confirm();
        await("deleted", finished(again));
        // Deleting from settings clears the owner in the stub cloud, as the main screen's delete
        // does.
        assertEquals(null, cloud.devices.get(GARDEN).owner);
    }

    @Test
    public void theOfferedFirmwareIsSentToTheCamera() {
        signIn();
        final SimplifiedSettingsActivity s = screen(SimplifiedSettingsActivity.class, 0);
        await("firmware offer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The upgrade button appears only after the firmware check has offered a newer
                // version.
                return s.findViewById(R.id.buttonUpgradeFw).getVisibility() == android.view.View.VISIBLE;
            }
        });
        s.upgradeFw(null);
        confirm();
        Intent upgrade = shadowOf(s).getNextStartedService();
        // Robolectric records a started service without running it, so the service is built from
        // the recorded intent and started by hand.
        Robolectric.buildService(FwUpgradeService.class, upgrade).create().startCommand(0, 1);
        assertTrue(FwUpgradeService.isUpgrading(GARDEN));
        await("new firmware", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The upgrade counts as done once the simulator reports 220 and GARDEN is no
                // longer marked as upgrading.
                return sim.firmware == 220 && !FwUpgradeService.isUpgrading(GARDEN);
            }
        });
        assertEquals(220, garden.getFirmware());
    }

    @Test
    public void theAdvancedSettingsLeadToTheirFourScreens() {
        signIn();
        // Dropping the cached settings makes the hub read them again, and the first button stays
        // disabled until that read ends.
        garden.destroySettings();
        final SettingsActivity hub = screen(SettingsActivity.class, 0);
        final ViewGroup buttons = (ViewGroup) hub.findViewById(R.id.settingsButtons);
        await("settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return buttons.getChildAt(0).isEnabled();
            }
        });
        // One expected class per button, in layout order; more than seven buttons would overrun
        // the array.
        String[] expected = {RecordingSettingsActivity.class.getName(), EventEmailSettingsActivity.class.getName(),
                EventEmailSettingsActivity.class.getName(), EventEmailSettingsActivity.class.getName(),
                EventEmailSettingsActivity.class.getName(), DateTimeActivity.class.getName(),
                MiscellaneousSettingsActivity.class.getName()};
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).performClick();
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals(expected[i], next.getComponent().getClassName());
            // Buttons 1 to 4 open the e-mail screen with event types 0 to 3, so button 3 carries
            // 2. The other buttons must carry 0, not the missing-extra default of -1.
            assertEquals(i >= 1 && i <= 4 ? i - 1 : 0, next.getIntExtra(EventEmailSettingsActivity.EXTRA_EVENT_TYPE, -1));
        }
    }

    @Test
    public void theDateAndTimeAreSetManuallyAndTheCameraRestarts() throws Exception {
        signIn();
        final DateTimeActivity d = screen(DateTimeActivity.class, 0);
        await("camera time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) d.findViewById(R.id.textViewDateTimeOnCam)).getText().length() > 0;
            }
        });
        ((Spinner) d.findViewById(R.id.spinnerDateTimeSync)).setSelection(2, false);
        Helper.idle(100);
        // The month is zero-based, as in DatePickerDialog, so 0 means January. The first field of
        // the camera's date then reads 2030.
        d.onDateSet(null, 2030, 0, 15);
        d.onTimeSet(null, 10, 30);
        d.applySettings(null);
        confirm();
        await("applied", finished(d));
        assertEquals(2030, garden.getDateTime().getFields()[0]);
        // Applying a manual date restarts the camera exactly once.
        assertEquals(1, sim.reboots);
    }

    @Test
    public void aDateReadFailingAfterAReturnShowsTheError() {
        signIn();
        // A slow camera: the screen's read waits until it is let go.
        final CountDownLatch slow = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this blocking task keeps the
        // screen's read queued until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        final DateTimeActivity d = screen(DateTimeActivity.class, 0);
        // Left before the read ends, the screen gets the camera's time while paused.
        controllerOf(d).pause();
        slow.countDown();
        // The read is left to finish while the screen is paused; changing the PIN afterwards makes
        // the read on resume fail.
        Helper.idle(500);
        sim.password = "0000";
        controllerOf(d).resume();
        awaitDialog(R.string.connection_error_check_and_retry);
        // The clock is not refreshed from the failed read.
        Helper.idle(5500);
        // After more than five seconds the time zone spinner is still disabled, so the failed read
        // did not fill in the screen.
        assertFalse(d.findViewById(R.id.spinnerTimeZone).isEnabled());
    }

    @Test
    public void anEventsMailIsReadCheckedAndSaved() throws Exception {
        signIn();
        // Server value 4 on the camera is shown as spinner position 1, and saving keeps it at 4.
        sim.email[0].put("server", 4);
        final EventEmailSettingsActivity e = screen(EventEmailSettingsActivity.class, 0);
        await("e-mail settings", enabled(e, R.id.buttonApplyEventEmailSettings));
        assertEquals(1, ((Spinner) e.findViewById(R.id.spinnerServerSendEmail)).getSelectedItemPosition());
        EditText recipient = (EditText) e.findViewById(R.id.editTextRecipientEmail);
        assertEquals("owner@example.com", recipient.getText().toString());
        recipient.setText("guard@example.com, nobody");
        e.applySettings(null);
        // A recipient list with one invalid entry is flagged on the field and keeps the screen
        // open.
        assertNotNull(recipient.getError());
        assertFalse(e.isFinishing());
        recipient.setText("guard@example.com");
        e.applySettings(null);
        await("saved", finished(e));
        assertEquals("guard@example.com", sim.email[0].getString("recipient"));
        assertEquals(4, sim.email[0].getInt("server"));
    }

    @Test
    public void theOtherSettingsDriveTheCamera() {
        signIn();
        final MiscellaneousSettingsActivity m = screen(MiscellaneousSettingsActivity.class, 0);
        final SwitchCompat led = (SwitchCompat) m.findViewById(R.id.switchPowerLED);
        await("LED", enabled(m, R.id.switchPowerLED));
        assertTrue(led.isChecked());
        led.setChecked(false);
        await("LED off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The write counts as done once the LED is off and the progress dialog is no
                // longer showing.
                return sim.led == 0 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // A refused write is undone once, and not sent again.
        String pin = sim.password;
        sim.password = "0000";
        ShadowToast.reset();
        led.setChecked(true);
        awaitToast(R.string.set_settings_error);
        Helper.idle(2000);
        // Two seconds later there is still one error toast, so the refused write was not retried.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(led.isChecked());
        // The right PIN is restored before the format, reboot and factory reset, each of which
        // needs a confirmation.
        sim.password = pin;
        m.format(null);
        confirm();
        awaitToast(R.string.format_sd_ok);
        m.reboot(null);
        confirm();
        m.factoryReset(null);
        confirm();
        await("restarted and reset", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sim.reboots == 1 && sim.resets == 1 && sim.formats == 1;
            }
        });
    }

    @Test
    public void recordingIsSetWithItsStreamAndWeeklySchedule() throws Exception {
        signIn();
        // The settings are loaded before the recording screen opens, and the screen shows the
        // camera's recording type at position 2.
        garden.startGetSettings();
        await("settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return garden.getSettings().ready;
            }
        });
        final RecordingSettingsActivity r = screen(RecordingSettingsActivity.class, 0);
        final Spinner type = (Spinner) r.findViewById(R.id.spinnerRecordingType);
        await("recording settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.getSelectedItemPosition() == 2;
            }
        });
        // Type position 1 and stream position 2 reach the camera as recType 1 and motionRecStream
        // 2; each change is followed by an idle.
        type.setSelection(1, false);
        Helper.idle(100);
        ((Spinner) r.findViewById(R.id.spinnerRecordingStream)).setSelection(2, false);
        Helper.idle(100);
        r.openRecSchedule(null);
        await("schedule", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AppCompatDialog
                        && ShadowDialog.getLatestDialog().findViewById(R.id.weekView) != null;
            }
        });
        AppCompatDialog schedule = (AppCompatDialog) ShadowDialog.getLatestDialog();
        WeekView week = (WeekView) schedule.findViewById(R.id.weekView);
        // The week view is given a 240 by 70 size so that a tap at (5, 5) falls inside it.
        week.layout(0, 0, 240, 70);
        week.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        schedule.findViewById(R.id.buttonApply).performClick();
        r.applySettings(null);
        await("saved", finished(r));
        assertEquals(1, sim.settingsValue("recType"));
        assertEquals(2, sim.settingsValue("motionRecStream"));
        // The single tap and Apply produce this string as the first day's schedule on the camera.
        assertEquals("100000001111111111000000", sim.recording.getJSONArray("scheduling").getJSONArray(0).getString(0));
    }
}
