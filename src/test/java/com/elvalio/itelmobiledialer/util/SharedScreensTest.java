/*
 * Exercises two shared screens under Robolectric with native graphics: CountrySelectionActivity's
 * letter index, search and returned country, and ImageUtil's initials placeholder, photo loading
 * and circular crop. Results are read back from list adapters, the activity's result intent and
 * bitmap pixels. The photo test reuses BrandingTest.png for its image.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.File;

import letterdrawable.LetterDrawable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedScreensTest {
    @Test
    public void countrySearchNarrowsTheListAndReturnsThePick() {
        CountrySelectionActivity activity = Robolectric.setupActivity(CountrySelectionActivity.class);
        ListView list = activity.findViewById(R.id.country_list);
        // Before any search narrows it, the full list holds at least 240 countries.
        assertTrue(list.getAdapter().getCount() >= 240);
        // the letter index placed in its holder: a touch in the middle of its "B" row scrolls to Bahamas
        ListView index = activity.findViewById(R.id.flIndexHolder).findViewById(R.id.lvIndex);
        View row = index.getAdapter().getView(1, null, index);
        row.measure(0, 0);
        // A measure spec of 0 is UNSPECIFIED, which gives the row its natural height h. A touch at
        // y = 1.5h lands in the middle of row 1: with h = 40 it falls at 60, between 40 and 80.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, row.getMeasuredHeight() * 1.5f, 0));
        // Lets work queued by the touch run before the first visible row is read.
        TestHost.idle();
        assertEquals("Bahamas", ((Country) list.getItemAtPosition(list.getFirstVisiblePosition())).name);
        // The query BAN narrows the list to three countries, with Bangladesh at position 1;
        // picking it returns BD and calling code 880.
        activity.searchView.setQuery("BAN", false);
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        Country picked = shadowOf(activity).getResultIntent().getParcelableExtra("KEY_COUNTRY");
        assertEquals("BD", picked.isoCode);
        assertEquals("880", picked.callingCode);
        // a caller's country names keep just those countries
        Intent named = new Intent(activity, CountrySelectionActivity.class)
                .putExtra("country_names", new String[]{"Nepal", "Bangladesh"});
        // A new activity is built from the intent, so its extras are present when it is created.
        activity = Robolectric.buildActivity(CountrySelectionActivity.class, named).setup().get();
        list = activity.findViewById(R.id.country_list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is Nepal although Nepal was named first, so the kept countries are not in the
        // caller's order.
        shadowOf(list).performItemClick(1);
        assertEquals("NP", ((Country) shadowOf(activity).getResultIntent().getParcelableExtra("KEY_COUNTRY")).isoCode);
    }

    @Test
    public void initialsColoursPhotoAndCircle() throws Exception {
        CountrySelectionActivity activity = Robolectric.setupActivity(CountrySelectionActivity.class);
        ImageView view = new ImageView(activity);
        // Each pair holds a name and the initials expected: two words give two letters, "+44"
        // gives 4, and an empty name gives a question mark.
        String[][] initials = {{"Red Fox", "RF"}, {"+44", "4"}, {"", "?"}};
        for (String[] name : initials) {
            // With a null photo path the view gets a LetterDrawable at once, coloured by the
            // default palette's pick for the same name.
            ImageUtil.loadImageOrInitials(activity, null, view, name[0]);
            LetterDrawable drawable = (LetterDrawable) view.getDrawable();
            assertEquals(name[1], drawable.text);
            assertEquals(ImageUtil.InitialsPlaceholder.ColorPalette.defaultPalette.pickColor(name[0]), drawable.getPaint().getColor());
        }
        File photo = new File(activity.getCacheDir(), "photo.png");
        new FileOutputStream(photo).write(BrandingTest.png(Color.RED, 20));
        ImageUtil.loadImageOrInitials(activity, photo.getPath(), view, "Red Fox");
        // A real photo path loads later, so the test waits until the placeholder is replaced.
        waitFor(() -> !(view.getDrawable() instanceof LetterDrawable));
        Bitmap circle = ImageUtil.toCircleBitmap(BitmapFactory.decodeFile(photo.getPath()));
        // The 20x20 red photo keeps its colour at the centre (10, 10), while the corner (0, 0)
        // lies outside the circle and is fully transparent.
        assertEquals(Color.RED, circle.getPixel(10, 10));
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        // A null bitmap still yields a non-null result.
        assertNotNull(ImageUtil.toCircleBitmap(null));
    }
}
