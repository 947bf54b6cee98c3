/*
 * A Glide target that shows a loaded bitmap, or the bundled person drawable when the load fails.
 * It writes to the ImageView held in viewRef rather than to the view passed to the superclass.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.lang.ref.WeakReference;

final class PlaceholderImageTarget extends BitmapImageViewTarget {
    /**
     * A raw WeakReference whose value is cast to ImageView, so it must wrap one; get() returns
     * null once that view has been collected.
     */
    final WeakReference viewRef;
    final Activity activity;
    final int placeholderRes;

    PlaceholderImageTarget(ImageView imageView, WeakReference callerRef, CallFrameGUIActivity activity) {
        super(imageView);
        this.viewRef = callerRef;
        this.activity = activity;
        this.placeholderRes = R.drawable.person;
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        ImageView imageView = (ImageView) viewRef.get();
        // Taken from the activity's resources each time a load fails.
        Drawable placeholder = activity.getResources().getDrawable(placeholderRes);
        imageView.setImageDrawable(placeholder);
    }

    @Override
    protected void setResource(Bitmap resource) {
        ImageView imageView = (ImageView) viewRef.get();
        imageView.setImageBitmap(resource);
    }
}
