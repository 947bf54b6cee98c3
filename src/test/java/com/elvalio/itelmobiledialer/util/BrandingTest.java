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
import android.os.Environment;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import operator.ImageServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrandingTest {
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    BrandingManager branding;

    @Before
    public void freshBranding() {
        TestHost.freshProcess();
        branding = BrandingManager.getInstance(app);
    }

    static byte[] png(int color, int size) {
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The colour the view draws in its middle. */
    static int shown(ImageView view) {
        Bitmap screen = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(5, 5);
    }

    @Test
    public void iconFromTheOperatorOrBundled() throws Exception {
        ImageServer images = new ImageServer();
        images.put("/S43883_icon.png", png(Color.BLUE, 7));
        SIPProvider.getStunInfo().imageDownloadURL = images.start();
        prefs.edit().putString("op_code", "43883").commit();
        int bundled = branding.getIcon().getIntrinsicWidth();
        branding.loadIcon(app, true);
        waitFor(() -> branding.getIcon().getIntrinsicWidth() == 7);
        // no icon at this operator's URL: the bundled one again
        prefs.edit().putString("op_code", "1").commit();
        branding.loadIcon(app, true);
        waitFor(() -> Math.abs(branding.getIcon().getIntrinsicWidth() - bundled) <= 1);
        images.stop();
    }

    @Test
    public void splashSourcesBackgroundAndFestivalDownload() throws Exception {
        File silver = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Silver");
        silver.mkdirs();
        String[] files = {"Silver_SPLASH.png", "festival_splash.gif", "Silver_BACKGROUND.png"};
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) new FileOutputStream(new File(silver, files[i])).write(png(colors[i], 4));
        ImageView view = new ImageView(app);
        view.layout(0, 0, 10, 10);
        branding.loadSplash(app, view, 1, true);
        waitFor(() -> shown(view) == Color.RED);
        prefs.edit().putLong("festival_splash_duration", 5).commit();
        branding.loadSplash(app, view, 1, false);
        waitFor(() -> shown(view) == Color.GREEN);
        prefs.edit().putLong("festival_splash_duration", 0).commit();
        branding.loadSplash(app, view, 1, false);
        waitFor(() -> shown(view) != Color.GREEN);
        prefs.edit().putBoolean("enable_customization", true).commit();
        branding.loadBackground(app, view);
        waitFor(() -> shown(view) == Color.BLUE);
        prefs.edit().putString("image_url", "http://127.0.0.1/b/").commit();
        File festival = new File(silver, files[1]);
        festival.setLastModified(0);
        branding.downloadSplashGif();
        assertFalse(festival.exists());
        // the shadow numbers its first request 0
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("http://127.0.0.1/b/festival_splash.gif", shadowOf(request).getUri().toString());
        assertEquals("festival_splash.gif", shadowOf(request).getDestination().getLastPathSegment());
    }
}
