/*
 * Robolectric tests that drive VrSlideshowActivity through its open and choose links, with the
 * tablet.Launch helpers standing in for the picker, storage and PowerPoint. Each test installs the
 * apps it needs, then checks the report string that Launch returns: what the picker was asked for,
 * which viewer intent started, any dialog shown, and whether the activity finished. A file picked
 * through the choose link is kept, so a later open link can use it without asking again.
 */
package nz.co.meltelix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import tablet.Launch;

@RunWith(RobolectricTestRunner.class)
public class VrSlideshowActivityTest {
    private static final String OPEN = "meltelix://vr-slideshow/open";
    private static final String CHOOSE = "meltelix://vr-slideshow/choose";

    private static File file(String suffix) throws Exception {
        return File.createTempFile("slides", suffix);
    }

    /**
     * Builds the activity straight from a link, skipping link routing; a non-null saved Bundle
     * makes it act as a recreated activity.
     */
    private static Activity activity(String link, Bundle saved) {
        Intent intent = new Intent().setData(link == null ? null : Uri.parse(link));
        return Robolectric.buildActivity(VrSlideshowActivity.class, intent).create(saved).start()
            .resume().get();
    }

    /**
     * Idling the main looper lets the click's handlers run before the test looks at the next
     * started activity.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheSavedPresentationInPowerPoint() throws Exception {
        Launch.install(Launch.PICKER, Launch.POWERPOINT);
        Uri presentation = Launch.uri(file(".ppt"));
        // Choosing first saves the file, so the open link below needs no pick; flags 1 is
        // FLAG_GRANT_READ_URI_PERMISSION.
        Launch.start(CHOOSE, presentation);
        assertEquals(Launch.POWERPOINT + " opens " + presentation + " as "
            + "application/vnd.ms-powerpoint, flags 1\nfinished: true", Launch.start(OPEN, null));
    }

    @Test
    public void choosesAPresentation() throws Exception {
        Launch.install(Launch.PICKER, Launch.POWERPOINT);
        Uri first = Launch.uri(file(".pptx"));
        Uri picked = Launch.uri(file(".pptx"));
        // With nothing saved yet, the open link asks the picker for presentation types and then
        // opens the picked file.
        assertTrue(Launch.start(OPEN, first).matches("picker for .* application/vnd.ms-powerpoint "
            + ".*slideshow\n.* opens " + first + " .*\nfinished: true"));
        // A cancelled pick on the choose link still finishes and opens nothing.
        assertTrue(Launch.start(CHOOSE, null).endsWith("slideshow\nfinished: true"));
        Launch.start(CHOOSE, picked);
        // Picking through the choose link persists read access to the file across restarts.
        assertEquals(picked, RuntimeEnvironment.getApplication().getContentResolver()
            .getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void ignoresLinksThatAreNotItsOwn() throws Exception {
        for (String link : new String[] {null, "meltelix://vr-slideshow/other"}) {
            // A missing link and an unknown path both just finish, with no picker, viewer or
            // dialog.
            assertEquals("finished: true", Launch.pick(activity(link, null), null));
        }
    }

    @Test
    public void explainsFailuresInADialog() throws Exception {
        Launch.install(Launch.PICKER);
        File gone = file(".pptx");
        Launch.start(CHOOSE, Launch.uri(gone));
        // Deleting the file after choosing leaves a saved uri that can no longer be opened.
        gone.delete();
        Activity activity = activity(OPEN, null);
        assertTrue(Launch.pick(activity, null).startsWith("VR slideshow: The saved slideshow is "
            + "unavailable. Choose the presentation again. [Choose file] [Close]"));
        // Choose file asks the picker again; only the picker is installed, so the new file has no
        // viewer and the dialog changes to the install message.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Launch.pick(activity, Launch.uri(file(".pptx")))
            .contains("Install PowerPoint or another presentation viewer"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedActivityStartsNothingAgain() throws Exception {
        // A non-null saved Bundle marks a recreation, so the activity neither starts anything nor
        // finishes.
        assertEquals("finished: false", Launch.pick(activity(CHOOSE, new Bundle()), null));
    }
}
