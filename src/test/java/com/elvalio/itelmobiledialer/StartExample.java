package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.service.OperatorFixture;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static com.elvalio.itelmobiledialer.service.OperatorFixture.text;

/**
 * The start example, no test of a job: it starts the operator's server stand-in with one operator
 * and account, points the app's server setting at it, does the platform's part of starting the app
 * (launches RootActivity, creates DialerService and the tab children), waits for the registration,
 * prints the dial pad's texts and saves
 * target/screens/*.png. Run alone: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Rule
    public final OperatorFixture operator = new OperatorFixture();

    @Test
    public void start() throws Exception {
        RootActivity root = TestHost.launch();
        operator.startRegistered();
        Class<?>[] tabs = {CallLogActivity.class, PhoneBookActivity.class, SettingsActivity.class};
        for (Class<?> tab : tabs) {
            save(TestHost.open(root, tab.asSubclass(Activity.class)), tab.getSimpleName());
        }
        // the dial pad last, so that it is the current tab
        ITelMobileDialerGUI pad = TestHost.open(root, ITelMobileDialerGUI.class);
        // past the splash's time
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        System.out.println("status:   " + text(pad, R.id.status));
        System.out.println("balance:  " + text(pad, R.id.info));
        System.out.println("operator: " + text(pad, R.id.operator));
        save(pad, "ITelMobileDialerGUI");
        save(root, "RootActivity");
        save(TestHost.open(root, MorePageActivity.class), "MorePageActivity");
    }

    /** Lays the window out at 480 x 800 and writes what it draws to target/screens/<name>.png. */
    static void save(Activity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
