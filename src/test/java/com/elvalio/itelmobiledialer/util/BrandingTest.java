/*
 * Checks how BrandingManager picks its icon, splash, background and festival splash. The tests run
 * under Robolectric with native graphics, so encoded PNGs decode and views draw real pixels.
 * Images come either from a local ImageServer, whose paths are built from the operator code, or
 * from files placed in Pictures/Silver. Results are judged by an icon's intrinsic width or by the
 * colour at an ImageView's middle, and loading is polled with waitFor. DownloadManager requests
 * are read back from Robolectric's shadow, which records them without fetching anything.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.service.OperatorFixture;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import operator.ImageServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrandingTest {
    /**
     * The tests change BrandingManager's inputs between calls by writing op_code,
     * festival_splash_duration, enable_customization and image_url into this preferences file,
     * committing each value before the next call.
     */
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    BrandingManager branding;
    @Rule
    public final OperatorFixture operator = new OperatorFixture();

    @Before
    public void freshBranding() {
        TestHost.freshProcess();
        branding = BrandingManager.getInstance(app);
    }

    /**
     * Encodes a size by size ARGB_8888 image of one colour as PNG, for which the quality argument
     * has no effect. The size doubles as a marker: png(Color.BLUE, 7) yields a 7x7 image, so an
     * icon width of 7 tells the served icon from the bundled one.
     */
    static byte[] png(int color, int size) {
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The colour the view draws in its middle. */
    static int shown(ImageView view) {
        // Every test lays its ImageView out at 0, 0, 10, 10, so drawing it into a 10x10 bitmap and
        // reading (5, 5) samples its middle.
        Bitmap screen = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(5, 5);
    }

    @Test
    public void iconFromTheOperatorOrBundled() throws Exception {
        // The icon is served at "/S" + op code + "_icon.png", which is /S43883_icon.png for the
        // op_code written below; start() gives the base URL that becomes the operator's image
        // download URL.
        ImageServer images = new ImageServer();
        images.put("/S43883_icon.png", png(Color.BLUE, 7));
        SIPProvider.getStunInfo().imageDownloadURL = images.start();
        prefs.edit().putString("op_code", "43883").commit();
        // Read before loadIcon, so the later checks can tell when the bundled icon is back.
        int bundled = branding.getIcon().getIntrinsicWidth();
        branding.loadIcon(app, true);
        // loadIcon finishes later, so the test polls until the 7x7 served icon is in place.
        waitFor(() -> branding.getIcon().getIntrinsicWidth() == 7);
        // no icon at this operator's URL: the bundled one again
        prefs.edit().putString("op_code", "1").commit();
        // With op_code 1 the request goes to /S1_icon.png, which the server was never given.
        branding.loadIcon(app, true);
        waitFor(() -> Math.abs(branding.getIcon().getIntrinsicWidth() - bundled) <= 1);
        // no image URL at all: the bundled one too
        SIPProvider.getStunInfo().imageDownloadURL = null;
        // A ColorDrawable has an intrinsic width of -1, so the wait below passes only once
        // loadIcon has replaced it. If the bundled icon from the step before were still set, the
        // check would pass at once and prove nothing.
        branding.setIcon(new ColorDrawable(Color.BLUE));
        branding.loadIcon(app, true);
        waitFor(() -> Math.abs(branding.getIcon().getIntrinsicWidth() - bundled) <= 1);
        images.stop();
    }

    @Test
    public void splashSourcesBackgroundAndFestivalDownload() throws Exception {
        File silver = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Silver");
        silver.mkdirs();
        // Silver_SPLASH.png is red, festival_splash.gif green and Silver_BACKGROUND.png blue, each
        // 4x4, so each source shows as its own colour at the view's middle; the .gif name holds
        // PNG bytes.
        String[] files = {"Silver_SPLASH.png", "festival_splash.gif", "Silver_BACKGROUND.png"};
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) new FileOutputStream(new File(silver, files[i])).write(png(colors[i], 4));
        ImageView view = new ImageView(app);
        // Gives the view the 10x10 size that shown() draws at.
        view.layout(0, 0, 10, 10);
        // With no festival duration saved yet, the plain splash (red) is the one shown.
        branding.loadSplash(app, view, 1, true);
        waitFor(() -> shown(view) == Color.RED);
        // With festival_splash_duration 5 and false as the last argument, the festival file
        // (green) is shown instead.
        prefs.edit().putLong("festival_splash_duration", 5).commit();
        branding.loadSplash(app, view, 1, false);
        waitFor(() -> shown(view) == Color.GREEN);
        // A duration of 0 drops the festival splash again; the wait only checks that green is
        // gone.
        prefs.edit().putLong("festival_splash_duration", 0).commit();
        branding.loadSplash(app, view, 1, false);
        waitFor(() -> shown(view) != Color.GREEN);
        // With customization switched on, loadBackground puts the blue Silver_BACKGROUND.png into
        // the same view.
        prefs.edit().putBoolean("enable_customization", true).commit();
        branding.loadBackground(app, view);
        waitFor(() -> shown(view) == Color.BLUE);
        prefs.edit().putString("image_url", "http://127.0.0.1/b/").commit();
        File festival = new File(silver, files[1]);
        // The local festival file is dated to the epoch before downloadSplashGif, and the test
        // expects that call to delete it and queue a fresh download.
        festival.setLastModified(0);
        branding.downloadSplashGif();
        assertFalse(festival.exists());
        // the shadow numbers its first request 0
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("http://127.0.0.1/b/festival_splash.gif", shadowOf(request).getUri().toString());
        // Only the destination's last path segment is checked, so the folder the file lands in is
        // not pinned down.
        assertEquals("festival_splash.gif", shadowOf(request).getDestination().getLastPathSegment());
    }

    @Test
    public void provisioningLoadsTheOperatorsIconSplashBackgroundAndFestivalSplash() throws Exception {
        // Three PNGs keyed by operator 43883: a 7x7 blue icon, a red splash and a green
        // background, so each can be told apart where it is shown.
        ImageServer images = new ImageServer();
        images.put("/S43883_icon.png", png(Color.BLUE, 7));
        images.put("/S43883_splash.png", png(Color.RED, 4));
        images.put("/S43883_background.png", png(Color.GREEN, 4));
        // Set before startService, so the operator info is complete when the service starts.
        operator.info.imageDownloadURL = images.start();
        operator.info.enableCustomization = true;
        // a cold start: nothing cached, the STUN info arrives after the app started
        operator.startService();
        // The icon arrives from the server with no copy step, while splash and background only
        // show after the requests below are fetched by hand.
        waitFor(() -> branding.getIcon().getIntrinsicWidth() == 7);
        // the shadow downloads nothing: the test fetches each request's URL into its file
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(2, downloads.getRequestCount());
        for (int i = 0; i < 2; i++) {
            DownloadManager.Request request = downloads.getRequest(i);
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                // Files.copy without REPLACE_EXISTING throws if the destination already exists, so
                // each destination must still be free here.
                Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath());
            }
        }
        ImageView view = new ImageView(app);
        view.layout(0, 0, 10, 10);
        // The files copied above are what loadSplash and then loadBackground show: red, then
        // green.
        branding.loadSplash(app, view, 1, true);
        waitFor(() -> shown(view) == Color.RED);
        branding.loadBackground(app, view);
        waitFor(() -> shown(view) == Color.GREEN);
        // a festival splash duration downloads the festival splash, customization on or off
        operator.info.enableCustomization = false;
        operator.info.splashDuration = 5;
        // The broadcast is sent after the info changed, and the test expects it to lead to a third
        // download request, which the shadow numbers 2.
        TestHost.send(app, "com.elvalio.itelmobiledialer.dialerguiintent", "pauseRegistrationAndSendStunRequest", "");
        waitFor(() -> downloads.getRequestCount() == 3);
        assertEquals(operator.info.imageDownloadURL + "festival_splash.gif", shadowOf(downloads.getRequest(2)).getUri().toString());
        images.stop();
    }
}
