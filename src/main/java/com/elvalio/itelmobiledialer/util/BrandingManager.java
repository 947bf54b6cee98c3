/*
 * Picks and loads the app's branded images (the icon, the splash and the background), either from
 * bundled resources or from operator images named after the server settings in StunInfo.
 * saveSettings copies the server values (customization flag, image checksum, image base URL,
 * festival splash duration) into the "MobileDialer" preferences. loadSplash, loadBackground and
 * both download methods read those values back, so they follow the last saveSettings call. The
 * download methods have the system DownloadManager write files into Pictures/Silver, and the
 * loaders read those same fixed file names through Glide. A single instance holds the application
 * context, the preferences and the current icon.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.call_world_43883.R;
import logging.Logger;

import java.io.File;

public final class BrandingManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile BrandingManager instance;

    /**
     * The application context rather than the caller's, so the long-lived singleton does not keep
     * an activity alive.
     */
    Context appContext;
    private SharedPreferences preferences;
    /**
     * Starts null. getIcon fills it from the bundled drawable, and loadIcon's Glide targets
     * replace it when a load completes.
     */
    private Drawable cachedIcon;

    private BrandingManager(Context context) {
        this.appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used to build the instance; contexts passed on later
     * calls are ignored.
     */
    public static BrandingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BrandingManager.class) {
                // Checked again inside the lock because another thread may have created the
                // instance between the first check and taking the lock.
                if (instance == null) {
                    instance = new BrandingManager(context);
                }
            }
        }
        return instance;
    }

    public Drawable getIcon() {
        // Lazy load of the bundled icon; once set, here or by setIcon, the same drawable is
        // returned on every call.
        if (cachedIcon == null) {
            cachedIcon = ContextCompat.getDrawable(appContext, R.drawable.icon);
        }
        return cachedIcon;
    }

    public void setIcon(Drawable drawable) {
        this.cachedIcon = drawable;
    }

    /**
     * Builds the operator icon URL and loads it with Glide into a target that only stores the
     * result through setIcon. With customization off, or after the remote load fails, it loads the
     * bundled icon the same way. Results arrive asynchronously, so getIcon returns the previous
     * icon until a load finishes.
     */
    public void loadIcon(Context context, boolean enableCustomization) {
        String iconIamgeFileName = context.getString(R.string.icon_file_name);
        // No stored op_code gives an empty string, so nothing follows the S in the URL.
        String opCode = preferences.getString("op_code", "");
        String iconImageUrl = null;

        // With no base URL, iconImageUrl stays null and the customized load has nothing to fetch.
        if (SIPProvider.getStunInfo().imageDownloadURL != null) {
            iconImageUrl = SIPProvider.getStunInfo().imageDownloadURL + "S" + opCode;

            if (!iconImageUrl.startsWith("http")) {
                iconImageUrl = "https://" + iconImageUrl;
            }
            iconImageUrl += StringResources.getString(R.string.under_score) + iconIamgeFileName;
        }

        if (enableCustomization) {
            Logger.debug("Loading icon for everyone from url: " + iconImageUrl +
                    " Checksum: " + SIPProvider.getStunInfo().imageChecksum);

            DrawableTypeRequest<String> fullRequest = Glide
                    .with(context)
                    .load(iconImageUrl);

            // The listener is set on the same request that the chain below configures; it has to
            // be attached before into() starts the load.
            fullRequest
                    .listener(new RequestListener<String, GlideDrawable>() {

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // A load with no URL fails with no exception.
                            Logger.debug("Failed  %s", e);
                            // fall back to the bundled icon
                            loadIcon(context, false);
                            // Returning false lets Glide continue its own failure handling for the
                            // target after the fallback has been started.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            Logger.debug("Success  %s", model);
                            // Returning false leaves delivery to the target, which stores the
                            // drawable through setIcon.
                            return false;
                        }
                    });

            // The signature keys the disk cache on the server checksum plus "ICON". A new checksum
            // therefore forces a new fetch, and an unchanged one reuses the cached, transformed
            // RESULT.
            fullRequest
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum) + "ICON"))
                    .placeholder(R.drawable.icon)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> stringAnimator) {
                            {
                                // Only replaces the cached icon; views already showing the old one
                                // are not updated.
                                setIcon(glideDrawable);
                            }
                        }
                    });

        } else {

            Logger.debug("Loading default icon for everyone. Checksum:  %s", SIPProvider.getStunInfo().imageChecksum);

            DrawableTypeRequest<Integer> defaultResRequest = Glide
                    .with(context)
                    .load(R.drawable.icon);

            // The signature is the checksum alone, a different cache key from the customized
            // "ICON" one, so the bundled and remote icons keep separate disk cache entries.
            defaultResRequest
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)))
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> stringAnimator) {
                            {
                                setIcon(glideDrawable);
                            }
                        }
                    });
        }
    }

    /**
     * There are three cases. With customization on, it loads Silver_SPLASH.png from
     * Pictures/Silver. Otherwise, a non-zero festival duration loads the festival splash file from
     * the same folder. Otherwise it loads the bundled splash_bg. checkSum is only logged.
     */
    public void loadSplash(Context context, ImageView ivBackground, long checkSum, boolean enableCustomization) {
        // 0 when saveSettings never stored a duration, which selects the bundled splash below.
        long festivalSplashDuration = preferences.getLong("festival_splash_duration", 0);
        Logger.info("enableCustomization: " + enableCustomization + " ImageChecksum: " + checkSum + " festivalSplashDuration: " + festivalSplashDuration);

        if (enableCustomization) {
            File cacheFile;
            Uri customBackgroundFile;
            String folderName = "Silver";
            // Same folder and file name that downloadSplashAndBackground writes to.
            final File silverFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + folderName);
            String fileBackgroundName = "Silver_SPLASH.png";
            cacheFile = new File(silverFolder, fileBackgroundName);
            customBackgroundFile = Uri.fromFile(cacheFile);
            Logger.debug("Loading splash from File: " + customBackgroundFile + " Checksum: " +
                    SIPProvider.getStunInfo().imageChecksum);

            DrawableTypeRequest<Uri> customFileRequest = Glide
                    .with(context)
                    .load(customBackgroundFile);

            customFileRequest
                    .error(R.drawable.splash_bg)
                    .signature(new StringSignature(String.valueOf(cacheFile.lastModified())))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .centerCrop()
                    .dontAnimate()
                    .into(ivBackground);

        } else {
            if (festivalSplashDuration != 0) {

                String festivalSplashFileName = StringResources.getString(R.string.festival_splash_file_name);
                File splashFile;

                String folderName = "Silver";
                final File silverFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + folderName);

                splashFile = new File(silverFolder, festivalSplashFileName);
                Uri festivalSplashFile = Uri.fromFile(splashFile);
                Logger.debug("Loading special splash from File: " + festivalSplashFile + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);

                BitmapTypeRequest<Uri> festivalSplashRequest = Glide
                        .with(context)
                        .load(festivalSplashFile)
                        .asBitmap();

                festivalSplashRequest
                        .error(R.drawable.background_def)
                        .signature(new StringSignature(String.valueOf(splashFile.lastModified())))
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .centerCrop()
                        .into(ivBackground);

            } else {
                Logger.debug("Loading default splash Checksum: " + SIPProvider.getStunInfo().imageChecksum);

                DrawableTypeRequest<Integer> defaultResRequest = Glide
                        .with(context)
                        .load(R.drawable.splash_bg);

                defaultResRequest
                        .centerCrop()
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)))
                        .placeholder(R.drawable.splash_bg)
                        .into(ivBackground);
            }
        }
    }

    /**
     * Downloads the festival splash into Pictures/Silver, where loadSplash's festival case reads
     * it. A copy younger than one minute is kept and nothing is fetched. With an older copy, every
     * .gif in the folder is deleted first and a new download is queued.
     */
    public void downloadSplashGif() {
        String imageUrlTempp = preferences.getString("image_url", "");
        String url_secondary;
        String filePath;
        File girFileTemp;
        Uri uri;
        String dgFileDefaultName = StringResources.getString(R.string.festival_splash_file_name);

        // The URL is the stored base followed directly by the file name, with no S or op code,
        // unlike the other downloads.
        url_secondary = imageUrlTempp + dgFileDefaultName;
        filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver";
        girFileTemp = new File(filePath);

        boolean success = true;
        if (!girFileTemp.exists()) {
            success = girFileTemp.mkdirs();
        }
        // When the folder is missing and cannot be created, the method returns without
        // downloading.
        if (!success) {
            return;
        }
        uri = Uri.parse(url_secondary);
        // The local file takes the URL's last path segment as its name.
        String localGifName = uri.getLastPathSegment();
        girFileTemp = new File(girFileTemp, localGifName);
        Uri localGif = Uri.fromFile(girFileTemp);

        if (girFileTemp.exists()) {
            // Age of the existing file in milliseconds. A file written 30 s ago gives 30000, which
            // is below 60000, so it is kept.
            long lastDownload = System.currentTimeMillis() - girFileTemp.lastModified();
            if (lastDownload < 60000) {
                return;
            }
            //Delete previous file
            File[] listOfFiles = new File(filePath).listFiles();
            for (File file : listOfFiles) {
                String fileName = file.getName();
                // Only .gif files are removed; Silver_SPLASH.png and Silver_BACKGROUND.png are
                // left alone.
                if (fileName.endsWith(".gif")) {
                    Logger.info(url_secondary + " Previous GIF Deleted: " + file.getAbsolutePath());
                    file.delete();
                }
            }
        }

        try {

            DownloadManager.Request gifDownloadRequest = new DownloadManager.Request(uri);
            // Either Wi-Fi or mobile data may carry the download.
            gifDownloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // Hidden notification and no entry in the Downloads UI, so the fetch runs without
            // showing anything.
            gifDownloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            gifDownloadRequest.setVisibleInDownloadsUi(false);
            gifDownloadRequest.setDestinationUri(localGif);
            DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns at once and the file is written later, so the log line below records
            // the request, not a finished file.
            downloadManager.enqueue(gifDownloadRequest);
            Logger.info(url_secondary + " GIF Written: " + girFileTemp.getName());

        } catch (Exception e) {
            // A failure to build or queue the request is printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    /**
     * Downloads the operator's splash and background, named on the server like the icon, into the
     * files loadSplash and loadBackground read with customization on.
     */
    public void downloadSplashAndBackground() {
        // The prefix is base + "S" + op code + the under_score string; op code 12 gives base +
        // "S12" followed by that string, and each server file name is appended to it.
        String imageUrl = preferences.getString("image_url", "") + "S" + preferences.getString("op_code", "")
                + StringResources.getString(R.string.under_score);
        File silverFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
        silverFolder.mkdirs();
        // Parallel arrays: the server file at index i is saved under the local name at index i.
        int[] serverNames = {R.string.splash_file_name, R.string.background_file_name};
        String[] localNames = {"Silver_SPLASH.png", "Silver_BACKGROUND.png"};
        for (int i = 0; i < 2; i++) {
            File localFile = new File(silverFolder, localNames[i]);
            // DownloadManager does not write over an existing file
            localFile.delete();
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imageUrl + StringResources.getString(serverNames[i])));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setVisibleInDownloadsUi(false);
                request.setDestinationUri(Uri.fromFile(localFile));
                ((DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike loadSplash, takes both the checksum and the customization flag from preferences, so
     * it follows the last saveSettings call. With a null ivBackground it does nothing.
     */
    public void loadBackground(Context context, ImageView ivBackground) {

        long checksum = preferences.getLong("image_checksum", 0);
        boolean enableCustomization = preferences.getBoolean("enable_customization", false);
        File cacheFile;
        Uri customBackgroundFile;

        if (ivBackground != null) {
            Logger.info("enableCustomization: " + enableCustomization + " ImageChecksum: " + checksum);

            if (enableCustomization) {

                String folderName = "Silver";
                final File silverFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + folderName);

                String fileBackgroundName = "Silver_BACKGROUND.png";
                cacheFile = new File(silverFolder, fileBackgroundName);
                customBackgroundFile = Uri.fromFile(cacheFile);
                Logger.debug("Loading Background from File: " + customBackgroundFile + " Checksum: " + checksum);

                DrawableTypeRequest<Uri> customFileRequest = Glide
                        .with(context)
                        .load(customBackgroundFile);

                customFileRequest
                        .error(R.drawable.background_def)
                        .signature(new StringSignature(String.valueOf(cacheFile.lastModified())))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .centerCrop()
                        .dontAnimate()
                        .into(ivBackground);

            } else {
                Logger.debug("Loading default background Checksum: " + checksum);

                DrawableTypeRequest<Integer> defaultResRequest = Glide
                        .with(context)
                        .load(R.drawable.background_def);

                defaultResRequest
                        .centerCrop()
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .signature(new StringSignature(String.valueOf(checksum)))
                        .placeholder(R.drawable.background_def)
                        .into(ivBackground);
            }
        }
    }

    /**
     * Each value gets its own editor and apply(). The in-memory preferences change at once for
     * readers in this process, while the disk writes happen asynchronously.
     */
    public void saveSettings(StunInfo stunInfo) {
        Logger.info("Download Reset");
        preferences.edit().putBoolean("enable_customization", stunInfo.enableCustomization).apply();
        preferences.edit().putLong("image_checksum", stunInfo.imageChecksum).apply();
        preferences.edit().putString("image_url", stunInfo.imageDownloadURL).apply();
        preferences.edit().putLong("festival_splash_duration", stunInfo.splashDuration).apply();
    }

}
