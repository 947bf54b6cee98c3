/*
 * Loads contact and profile pictures into ImageViews through Glide, with a default person image or
 * a generated initials tile as fallback. Glide requests are keyed on the image file's
 * last-modified time, so replacing a file at the same path loads it fresh. InitialsPlaceholder
 * turns a name into one or two letters and a colour from its palette. loadImageOrInitials calls
 * InitialsPlaceholder when there is no picture or the load fails.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import letterdrawable.LetterDrawable;

public final class ImageUtil {
    public static void loadImage(CallFrameGUIActivity activity, String contactPictureUri, ImageView view)
    {
        // A null URI shows the person drawable at once and starts no Glide request.
        if (contactPictureUri == null) {
            view.setImageDrawable(activity.getResources().getDrawable(R.drawable.person));
            return;
        }
        final WeakReference<ImageView> imageViewRef = new WeakReference<>(view);
        File remoteFile = new File(contactPictureUri);
        BitmapTypeRequest<String> requestBuilder = Glide
                .with(activity)
                .load(contactPictureUri)
                .asBitmap();
        // Nothing from this request is written to the disk cache, unlike loadImageOrInitials
        // below, which caches the decoded result.
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
        // For a missing file, File.lastModified returns 0, so the signature stays constant for
        // that path.
        requestBuilder.signature(new StringSignature(String.valueOf(remoteFile.lastModified())));
        requestBuilder.into(new PlaceholderImageTarget(imageViewRef.get(), imageViewRef, activity));
    }

    /**
     * Either loads a profile picture into a view or shows an initials placeholder instead
     *
     * @param context   Context to use for loading
     * @param imagePath Path to the profile picture. If this is not a valid path (viz., null
     *                  or empty string, etc.), the placeholder is shown instead
     * @param view      The view where the image will be loaded
     * @param name      The name to generate a placeholder, if needed
     */
    public static void loadImageOrInitials(final Activity context, final String imagePath, final ImageView view, final String name) {
        // Empty or whitespace-only paths count as no picture.
        if ((imagePath == null) || (imagePath.trim().equals(""))) {
            InitialsPlaceholder.showPlaceholder(name, view);
        } else {
            File remoteFile = new File(imagePath);
            BitmapTypeRequest<String> requestBuilder = Glide.with(context).load(imagePath).asBitmap();

            requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
            requestBuilder.signature(new StringSignature(String.valueOf(remoteFile.lastModified())));
            requestBuilder.into(new BitmapImageViewTarget(view) {
                @Override
                protected void setResource(Bitmap resource) {
                    view.setImageBitmap(resource);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable placeholder) {
                    InitialsPlaceholder.showPlaceholder(name, view);
                }
            });
        }
    }

    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        // Returns the person drawable decoded from resources instead; AppContextProvider supplies
        // the resources since no context is passed.
        if (bitmap == null) {
            return BitmapFactory.decodeResource(AppContextProvider.get().getResources(), R.drawable.person);
        }
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            paint.setAntiAlias(true);

            canvas.drawARGB(0, 0, 0, 0);

            //  get the background color as integer
            paint.setColor(-12434878);
            int centerX = bitmap.getWidth() / 2;
            int centerY = bitmap.getHeight() / 2;
            int halfWidth = bitmap.getWidth() / 2;
            int halfHeight = bitmap.getHeight() / 2;

            // The circle is centred and uses the smaller half-side as radius: a 200×100 bitmap
            // gets centre (100, 50) and radius 50, so the image is cut to a circle, not an
            // ellipse.
            canvas.drawCircle(centerX,
                    centerY,
                    Math.min(halfWidth,
                            halfHeight),
                    paint);

            // SRC_IN keeps the source bitmap's pixels only where the circle was drawn and leaves
            // everything outside transparent; the fill colour itself does not show.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Exception e) {
            return bitmap;
        }
    }

    public enum Quality {
        HIGH, LOW, VERY_LOW, AS_IS, THUMB;
    }

    public static final class InitialsPlaceholder {
        /**
         * Takes a string and returns the initials from it
         */
        private static String initialsOf(String s) {
            try {
                // A null or empty name gives "?", and a single character is returned as is. A
                // leading "+" is dropped and the rest retried, so "+44 20" becomes "42" and "+"
                // alone stays "+". Otherwise runs of spaces collapse and the first letters of the
                // first two words are used, so "john  smith" gives "js" and "Bob" gives "B".
                if (s == null || s.equals("")) {
                    return ("?");
                } else {
                    if (s.length() == 1) {
                        return s;
                    } else if (s.startsWith("+") && s.length() > 1) {
                        return initialsOf(s.substring(1));
                    } else {
                        s = s.trim().replaceAll(" +", " ");
                        String[] array = s.split(" ");

                        if (array.length > 1) {
                            return ("" + array[0].charAt(0) + array[1].charAt(0));
                        } else {
                            return ("" + s.charAt(0));
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A name of only spaces trims to empty, fails in charAt and lands here, returning
                // "ER".
                return "ER";
            }
        }

        /**
         * Pass value(Hashcode) to retrieve a color value from list of colors.
         */
        public static final class ColorPalette {
            public static ColorPalette defaultPalette;

            static {
                // Only the last list is kept, in defaultPalette; the two palettes built before it
                // stay local to this block.
                List<Integer> defaultListColors = Arrays.asList(new Integer[]{0xFFF16364, 0xFFF58559, 0xFFF9A43E, 0xFFE4C62E, 0xFF67BF74, 0xFF59A2BE, 0xFF2093CD, 0xFFAD62A7, 0xFF805781});

                ColorPalette arcticPalette = new ColorPalette(defaultListColors);
                defaultListColors = Arrays.asList(new Integer[]{-16752759, -3878086, -16733770, -15510428});
                ColorPalette grapefruitPalette = new ColorPalette(defaultListColors);

                defaultListColors = Arrays.asList(new Integer[]{-769226, -1499549, -6543440, -10011977, -12627531,
                        -14575885, -16537100, -16728876, -16738680, -11751600, -3285959, -7617718, -5317, -16121,
                        -26624, -43230, -6381922, -10453621, -4776932, -7860657, -11922292, -2818048, -3862174,
                        -5635841, -13558894, -15064194, -15906911, -16689253, -16752540, -16757440, -14983648,
                        -13407970, -8227049, -688361, -37120, -1683200, -4246004});

                defaultPalette = new ColorPalette(defaultListColors);
            }

            private final List<Integer> colors;

            private ColorPalette(List<Integer> colorList) {
                colors = colorList;
                new Random(System.currentTimeMillis());
            }

            /**
             * @param value value is hashcode used for pickingup a random color from given list.
             * @return int value of the color
             */
            public int pickColor(Object value) {
                // The index is the absolute hash modulo the list size, so with the 37-colour
                // default palette a hash of 40 picks index 3. Equal names therefore always get the
                // same colour.
                return colors.get(Math.abs(value.hashCode()) % colors.size());
            }
        }

        /**
         * Displays a generated initials placeholder
         * @param name Name that will go as seed to generate the placeholder.
         * @param view The view that will contain the image created.
         */
        public static void showPlaceholder(String name, ImageView view) {
            // A null name returns without changing the view, which keeps whatever it showed
            // before.
            if (name == null) {
                return;
            }

            ColorPalette colorPalette = ColorPalette.defaultPalette;

            String initials = initialsOf(name);

            LetterDrawable.Builder texDrawableBuilder = LetterDrawable.builder();

            texDrawableBuilder.beginConfig();
            // Letters are drawn bold and upper-cased, so "js" displays as "JS".
            texDrawableBuilder.useBold();
            texDrawableBuilder.toUpperCase();
            texDrawableBuilder.endConfig();
            int color = colorPalette.pickColor(name);

            LetterDrawable colorFillDrawable = texDrawableBuilder.build(color, initials);
            view.setImageDrawable(colorFillDrawable);
        }
    }
}
