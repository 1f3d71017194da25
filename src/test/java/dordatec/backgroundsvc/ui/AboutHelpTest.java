package dordatec.backgroundsvc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import accu911.backgroundsvc.R;
import app.location.TestServer;
import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {
    AppServer server;

    @Before
    public void start() throws Exception {
        // Starts the server and sets up the phone, so the screens' text requests reach it.
        server = TestServer.start("about-1");
    }

    @After
    public void stop() {
        server.stop();
        // Locale.setDefault is global to the JVM, so a test that switches to French would
        // otherwise leak into later ones.
        Locale.setDefault(Locale.US);
    }

    /**
     * The text arrives from the server after the screen is built, so the looper is run until the
     * web view has loaded some data.
     */
    private static String shownHtml(Activity screen) throws Exception {
        WebView web = screen.findViewById(R.id.webviewterms);
        TestServer.waitFor(() -> shadowOf(web).getLastLoadData() != null);
        return shadowOf(web).getLastLoadData().data;
    }

    @Test
    public void aboutShowsTheServersTextAndTheVersion() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertTrue(shownHtml(about).startsWith("<h2>About</h2>"));
        assertEquals(about.getString(R.string.copy) + "\n1.0 / 1", ((TextView) about.findViewById(R.id.copy)).getText().toString());
        assertEquals("about", server.received("dordatec_get_text/").get(0).get("text_type").getAsString());
        assertEquals("about-1", server.received("dordatec_get_text/").get(0).get("device_id").getAsString());
    }

    @Test
    public void helpShowsTheServersHelpText() throws Exception {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertTrue(shownHtml(help).startsWith("<h2>Help</h2>"));
        // Help asks a different script than About, with its own text type.
        assertEquals("help", server.received("dordatec_OEM_SL_get_text/").get(0).get("text_type").getAsString());
    }

    private static void assertErrorDialogClosesScreen(Class<? extends Activity> screen) throws Exception {
        // Clears dialogs from earlier screens so the wait below only matches this screen's dialog.
        ShadowDialog.reset();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dataerror), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the screen has handled OK before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noTextForTheLanguageOrNoServerShowsTheErrorDialogWhoseOkClosesTheScreen() throws Exception {
        // The server has no text in French, so the fetch succeeds but yields nothing to show.
        Locale.setDefault(Locale.FRENCH);
        assertErrorDialogClosesScreen(About.class);
        assertErrorDialogClosesScreen(Help.class);

        Locale.setDefault(Locale.US);
        // With no server at all both screens show the same error dialog as for a missing language.
        server.stop();
        assertErrorDialogClosesScreen(About.class);
        assertErrorDialogClosesScreen(Help.class);
    }
}
