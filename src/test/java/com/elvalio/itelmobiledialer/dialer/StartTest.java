/*
 * Checks how the app starts. The root activity starts the dialer service, hosts four tabbed
 * screens behind a timed splash, routes notification intents to screens and applies a saved
 * language. The last test covers androidx startup: it runs the app's own initialization provider,
 * then builds AppInitializer objects through reflection and feeds them metadata that names Counted
 * subclasses. Each subclass looks up its dependency list in one shared static map, and one shared
 * static counter shows how many create calls ran.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.util.AppContextProvider;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchStartsServiceAndHostsTheTabsBehindTheSplash() {
        RootActivity root = TestHost.launch();
        assertEquals("com.elvalio.itelmobiledialer.service.DialerService",
                shadowOf(root.getApplication()).getNextStartedService().getComponent().getClassName());
        // Tags and screen classes are parallel arrays: the tab tagged tags[i] must be backed by an
        // intent for screens[i].
        String[] tags = {"dialer", "calllog", "contacts", "settings"};
        Class<?>[] screens = {ITelMobileDialerGUI.class, CallLogActivity.class, PhoneBookActivity.class, SettingsActivity.class};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(screens[i].getName(), shadowOf(shadowOf(root.getTabHost()).getSpecByTag(tags[i]))
                    .getContentAsIntent().getComponent().getClassName());
        }
        assertNotNull(((android.widget.ImageView) root.findViewById(R.id.splash)).getDrawable());
        // After one second the splash still shows and after two it is gone, so it hides somewhere
        // between the two.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, root.findViewById(R.id.splash).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, root.findViewById(R.id.splash).getVisibility());
        // notification taps: missed call to the call log, chat to the SMS history
        root.onNewIntent(new Intent().putExtra("missed", "missed"));
        assertEquals("calllog", root.getTabHost().getCurrentTabTag());
        root.handleBackPressed();
        assertEquals("dialer", root.getTabHost().getCurrentTabTag());
        // An extra named hi starts the SMS history as a new activity instead of switching tabs.
        root.onNewIntent(new Intent().putExtra("hi", "im"));
        assertEquals(SMSHistoryFragmentActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedLanguageAppliesAndExitClosesEveryScreen() {
        // Position 1 of the language list is stored before launch, so the tab labels and the
        // settings strings come up in French.
        AppContextProvider.get().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putInt("language_iso_position", 1).commit();
        RootActivity root = TestHost.launch();
        assertEquals("Clavier", shadowOf(shadowOf(root.getTabHost()).getSpecByTag("dialer")).getIndicatorLabel());
        SettingsActivity settings = TestHost.open(root, SettingsActivity.class);
        assertEquals("Changer le mot de passe", ((TextView) settings.findViewById(R.id.change_pass_text)).getText().toString());
        // A splash broadcast carrying an exit extra finishes both the root and the settings screen
        // opened from it.
        TestHost.send(root, "splash_intent", "exit", "");
        assertTrue(settings.isFinishing());
        assertTrue(root.isFinishing());
    }

    /** Counts its creations; its dependencies are in DEPENDENCIES. */
    public static class Counted implements Initializer<Integer> {
        /**
         * Keyed by the runtime class, so all subclasses share one map. A class with no entry gets
         * an empty list and has no dependencies.
         */
        static final Map<Class<?>, List<Class<? extends Initializer<?>>>> DEPENDENCIES = new HashMap<>();
        /**
         * Static and shared by every subclass, so it counts creations of all of them together and
         * must be reset before a count is checked.
         */
        static int created;

        public Integer create(Context context) {
            // Returns the new count, so the third creation in a run returns 3.
            return ++created;
        }

        public List<Class<? extends Initializer<?>>> dependencies() {
            // getClass() gives the concrete subclass, so First, Second and Cyclic each find their
            // own entry rather than Counted's.
            return DEPENDENCIES.getOrDefault(getClass(), Collections.emptyList());
        }
    }

    public static class First extends Counted {
    }

    public static class Second extends Counted {
    }

    public static class Cyclic extends Counted {
    }

    /**
     * A new AppInitializer is built on each call, so one call's initialized set does not carry
     * into the next. Every class is listed in the metadata with the androidx_startup string as its
     * value.
     */
    static void initialize(Class<?>... initializers) {
        Context app = AppContextProvider.get();
        Object appInitializer = ReflectionHelpers.callConstructor(AppInitializer.class, ClassParameter.from(Context.class, app));
        Bundle metaData = new Bundle();
        for (Class<?> initializer : initializers) metaData.putString(initializer.getName(), app.getString(R.string.androidx_startup));
        ReflectionHelpers.callInstanceMethod(appInitializer, "discoverAndInitialize", ClassParameter.from(Bundle.class, metaData));
    }

    @Test
    public void startupInitializersRunOnceAndRefuseACycle() {
        // Setting up the provider runs the app's own startup entries. The lifecycle initializer
        // must then report eager initialization and return the same object on repeated calls.
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppInitializer appInitializer = AppInitializer.getInstance(AppContextProvider.get());
        assertTrue(appInitializer.isProcessLifecycleEagerlyInitialized());
        assertSame(appInitializer.initializeProcessLifecycle(), appInitializer.initializeProcessLifecycle());
        // First depends on Counted and Second, Second depends on Counted, and Cyclic lists itself,
        // which is the smallest cycle.
        Counted.DEPENDENCIES.put(First.class, Arrays.asList(Counted.class, Second.class));
        Counted.DEPENDENCIES.put(Second.class, Arrays.asList(Counted.class));
        Counted.DEPENDENCIES.put(Cyclic.class, Arrays.asList(Cyclic.class));
        // Reset here because created is static and other tests may already have run these
        // initializers.
        Counted.created = 0;
        initialize(First.class, Second.class);
        // Counted, Second and First: each dependency once
        assertEquals(3, Counted.created);
        try {
            initialize(Cyclic.class);
            fail();
        } catch (StartupException e) {
            // The startup exception wraps the cycle error, so the text is checked on its cause.
            assertTrue(e.getCause().getMessage().contains("Cycle detected"));
        }
    }
}
