// Not part of the app: the start, and stand-ins for the tablet's storage, file picker and viewers.
package tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.Button;

import java.io.*;
import java.net.URLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    public static final String PICKER = "com.android.documentsui";
    public static final String POWERPOINT = "com.microsoft.office.powerpoint";

    public static void install(String... apps) {
        Robolectric.setupContentProvider(Storage.class, "storage");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager packages =
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String app : apps) {
            IntentFilter filter = IntentFilter.create(
                PICKER.equals(app) ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_VIEW, "*/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            ComponentName component = new ComponentName(app, "Main");
            packages.addActivityIfNotPresent(component);
            packages.addIntentFilterForActivity(component, filter);
        }
    }

    public static Uri uri(File file) {
        return Uri.parse("content://storage" + file.getAbsolutePath());
    }

    // Starts the activity that the link is routed to, then goes on as pick.
    public static String start(String link, Uri picked) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ComponentName target =
            intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        if (target == null) return "nothing handles it";
        return pick(Robolectric.buildActivity(Class.forName(target.getClassName())
            .asSubclass(Activity.class), intent).setup().get(), picked);
    }

    // The picker, if asked, answers with the uri (null cancels). Tells what came back.
    public static String pick(Activity activity, Uri picked) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.peekNextStartedActivity();
        String report = "";
        if (request != null && request.hasCategory(Intent.CATEGORY_OPENABLE)) {
            report = "picker for "
                + String.join(" ", request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)) + "\n";
            shadow.clearNextStartedActivities();
            shadow.receiveResult(request, picked == null ? Activity.RESULT_CANCELED
                : Activity.RESULT_OK, new Intent().setData(picked));
        }
        Intent view = shadow.getNextStartedActivity();
        if (view != null) {
            report += view.getPackage() + " opens " + view.getData() + " as " + view.getType()
                + ", flags " + view.getFlags() + "\n";
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            Button choose = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            report += shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage()
                + (choose.isShown() ? " [" + choose.getText() + "]" : "") + " ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]\n";
        }
        return report + "finished: " + activity.isFinishing();
    }

    @Test
    public void run() throws Exception {
        install(PICKER, POWERPOINT);
        String[] links = System.getProperty("links").split(" ");
        for (int i = 0; i < links.length; i++) {
            boolean named = i + 1 < links.length && !links[i + 1].contains(":");
            System.out.println(links[i]);
            System.out.println(start(links[i], named ? uri(new File(links[++i])) : null));
            ShadowAlertDialog.reset();
        }
    }

    public static class Storage extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode argument is ignored here and the file is always opened read-only, unlike a
            // storage provider that honours the requested mode.
            return ParcelFileDescriptor.open(new File(uri.getPath()),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(uri.getPath());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String by) {
            // This stub answers every query with null, so no display name or size can be read from
            // it, unlike a real storage provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }
    }
}
