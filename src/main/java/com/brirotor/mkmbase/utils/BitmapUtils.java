/*
 * Decodes image files into smaller bitmaps, either at once to a fixed 512 by 384 frame or in the
 * background into an ImageView, and adds helpers for content URIs, circular cropping and sampled
 * resource loading. The background path starts in loadScaledBitmap, which asks cancelPotentialWork
 * whether the view already has a task for the same path. If not, it puts a placeholder
 * AsyncDrawable into the view, which holds a weak reference to a new BitmapWorkerTask, and then
 * runs that task. The task resolves the path and decodes the image to about 1.2 million pixels at
 * most. On the UI thread it sets the result only if the view's drawable still points to that task.
 * The static context must be set through setContext before loadScaledBitmap or any
 * internal-storage decode.
 */
package com.brirotor.mkmbase.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.delegate.Delegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

/**
 * Helper class to perform asynchronous resampling of bitmaps
 *
 */
public class BitmapUtils {
    /**
     * Created on the first getInstance call; the instance holds no fields of its own, and all
     * shared state is the static context.
     */
    private static BitmapUtils _instance = null;
    /**
     * Application context used for resources, strings and the files directory; it stays null until
     * setContext is called.
     */
    private static Context context;

    private BitmapUtils(){}

    public static BitmapUtils getInstance(){
        if(_instance == null){
            _instance = new BitmapUtils();
        }

        return _instance;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        BitmapUtils.context = context;
    }

    /**
     * Decodes the path exactly as given, without the per-user internal folder.
     */
    public static Bitmap getScaledBitmap(String filepath){
        return getScaledBitmap(filepath, false);
    }
    /**
     * Returns a bitmap resized to 512x384 for landscape or square images and 384x512 for portrait
     * ones, ignoring aspect ratio, or null when decoding fails. With fromInternalStorage the path
     * is read relative to a folder named by the current user ID under the app files directory.
     */
    public static Bitmap getScaledBitmap(String filepath, boolean fromInternalStorage){
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = exif != null
                ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                : ExifInterface.ORIENTATION_NORMAL;

        Log.i("", "photo path: " + filepath);
        Uri uri = Uri.fromFile(new File(filepath));
        // The raw path is decoded first even when fromInternalStorage is set; the internal-storage
        // decode below then replaces this result.
        Bitmap scaledBitmap = BitmapFactory.decodeFile(filepath);

        if(fromInternalStorage) {
            String currentuserName = Delegate.inst().getModel().getUser().getUserID();
            File privateRootDir = new File(context.getFilesDir(), currentuserName);
            scaledBitmap = BitmapFactory.decodeFile(new File(privateRootDir, filepath).getAbsolutePath());
        }

        // Null means the chosen file could not be decoded, and the caller receives null.
        if(scaledBitmap == null){
            return scaledBitmap;
        }

        Log.i("", "photo size: " + scaledBitmap.getWidth() + " " + scaledBitmap.getHeight());
        // The decoded pixels are not turned by the EXIF orientation, so they keep their own shape.
        boolean rotated = scaledBitmap.getHeight() > scaledBitmap.getWidth();
        // Example: a 3000x4000 decode is taller than wide, so it becomes 384 wide by 512 high; a
        // 4000x4000 one counts as landscape and becomes 512x384. Filtering is off, so this is a
        // nearest-neighbour resize.
        scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, rotated ? 384 : 512, rotated ? 512 : 384, false);
        Log.i("", "scaled photo size: " + scaledBitmap.getWidth() + " " + scaledBitmap.getHeight());

        return scaledBitmap;
    }

    public  void loadScaledBitmap(String filepath, ImageView imageview){
        loadScaledBitmap(filepath, imageview, false);
    }

    /**
     * Shows the R.drawable.empty placeholder at once and swaps in the decoded image when the task
     * finishes; nothing happens when the view already has a task for the same path. Call it on the
     * UI thread, since it changes the view and starts an AsyncTask.
     */
    public void loadScaledBitmap(String filepath, ImageView imageview, boolean fromInternalStorage){
        if (cancelPotentialWork(filepath, imageview)) {
            BitmapWorkerTask task = new BitmapWorkerTask(imageview, fromInternalStorage);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(context.getResources(),
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.empty), task);
            // The placeholder must be in the view before execute, so that cancelPotentialWork and
            // onPostExecute can find this task through the view's drawable.
            imageview.setImageDrawable(asyncDrawable);
            task.execute(filepath);
        }
    }

    /**
     * Inner class, so it can read the outer static context. It decodes one path and delivers the
     * bitmap to a view it holds only weakly.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Set only when doInBackground starts, so a task that is still queued has a null path and
         * cancelPotentialWork cancels it.
         */
        private String filepath = null;
        private boolean fromInternalStorage = false;

        public BitmapWorkerTask(ImageView imageView, boolean fromInternalStorage) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.fromInternalStorage = fromInternalStorage;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            // Storing the argument lets cancelPotentialWork compare a running task's path with a
            // new request.
            filepath = params[0];

            // The local variable becomes the resolved full path, while the field keeps the path as
            // the caller gave it.
            String filepath = this.filepath;
            if (fromInternalStorage){
                String currentuserName = Delegate.inst().getModel().getUser().getUserID();
                File privateRootDir = new File(context.getFilesDir(), currentuserName);
                // The per-user folder is created if absent, one directory level deep.
                if (!privateRootDir.exists()) {
                    privateRootDir.mkdir();
                }
                filepath = new File(privateRootDir, this.filepath).getAbsolutePath();
            } else {
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File appDir = new File(picturesDir, context.getString(R.string.app_name));

                // A path that already contains the app's folder under public Pictures is used
                // unchanged; any other path is taken as relative to it, so "a.jpg" becomes the app
                // folder plus "/a.jpg".
                if(!this.filepath.contains(appDir.getAbsolutePath())){
                    filepath = appDir.getAbsolutePath() + File.separator + this.filepath;
                }
            }

            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filepath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }
            Log.v("","photo path: " + filepath);

            // Get image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: it fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            BitmapFactory.decodeFile(filepath, options);

            // Get the desired scale
            double base = 1.2E6; // limit of 1.2 million pixels
            int scale = 1;

            // Finds the smallest integer scale whose square brings the pixel count to the limit or
            // below. Example: 4000x3000 is 12 million pixels; divided by 9 that is about 1.33
            // million, still over, and divided by 16 it is 750 thousand, so scale ends at 4. A
            // failed bounds pass leaves both sizes at -1, the product is 1, and scale stays 1.
            while (options.outWidth * options.outHeight * (1 / Math.pow(scale, 2)) > base) { // search until the scale is too large
                scale++;
            }
            Log.d("", "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);

            Bitmap resizedBitmap;
            // If scale over 1, do the first scaling step
            if (scale > 1) {
                    // Example continued: 4 becomes 3, and the decoder rounds inSampleSize down to
                    // a power of two, so the file is read at half size, 2000x1500. This stays at
                    // or above the target, and the exact size comes from the resize below.
                    scale--;    // for the first step round down slightly
                    // decode with inSampleSize to load only a smaller version, not the full size version
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = false;
                    o.inPreferredConfig = Bitmap.Config.RGB_565;
                    o.inDither = true;
                    o.inSampleSize = scale;
                    Bitmap b = BitmapFactory.decodeFile(filepath, o);

                    // resize again to desired dims
                    int outHeight = b.getHeight();
                    int outWidth = b.getWidth();
                    Log.d("", "1th scale operation dimenions - width: " + outWidth + ", height: " + outHeight);

                    // Solves x*y = base with x/y equal to the sampled ratio, so the output has
                    // about 1.2 million pixels in the image's own shape. Example: 2000x1500 gives
                    // ratio 1.333, y = sqrt(900000) ≈ 948.7 and x ≈ 1264.9, so the result is
                    // 1264x948.
                    double ratio = (double) outWidth / (double) outHeight;
                    double y = Math.sqrt(base / ratio);
                    double x = y / outHeight * outWidth;

                    resizedBitmap = Bitmap.createScaledBitmap(b, (int) x, (int) y, true);
                    // The sampled bitmap's pixel memory is released once the scaled copy exists.
                    b.recycle();

                    System.gc(); // opportune location to clear memory of b
            } else {    // else use the full image
                // At or under the limit, the image is decoded at full size with default options.
                resizedBitmap = BitmapFactory.decodeFile(filepath);
            }

            return resizedBitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task passes null on, so nothing is set on the view.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                // If the view has since been given another path, its drawable points to a newer
                // task and this result is dropped; a view that has been garbage collected also
                // fails this test.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }


    }

    /**
     * Returns false only when the view's current task has the same path, so the caller skips a
     * duplicate load. A task for another path, or one whose path is not set yet, is cancelled with
     * interruption and true is returned. A view without an AsyncDrawable also gives true.
     */
    public static boolean cancelPotentialWork(String filepath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapFilepath = bitmapWorkerTask.filepath;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapFilepath == null || !bitmapFilepath.equals(filepath)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Placeholder drawable that ties a view to its pending task; the weak reference lets a
     * finished task be garbage collected while the view still shows the placeholder.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns null for a null view, for any drawable that is not an AsyncDrawable, and once the
     * task has been garbage collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Opens the URI twice, once for the dimensions and once for the pixels, because each decode
     * uses up its stream. Throws FileNotFoundException when the resolver cannot open it.
     */
    public static Bitmap decodeUri(Context con, Uri selectedImage) throws FileNotFoundException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inDither = true;
        InputStream boundsStream = con.getContentResolver().openInputStream(selectedImage);
        try {
            BitmapFactory.decodeStream(boundsStream, null, o);
        } finally {
            IOUtils.closeQuietly(boundsStream);
        }

        // The new size we want to scale to
        final int REQUIRED_SIZE = 100;

        int scale = 1;
        int width = o.outWidth;
        int height = o.outHeight;
        // Halves both sides while each half stays at least 100, doubling the sample size each
        // time. Example: 1000x800 goes to 500x400, 250x200 and 125x100; the next half, 62, is
        // under 100, so scale is 8. Sizes of -1 from a failed bounds pass stop the loop at once
        // with scale 1.
        while (true) {
            if (width / 2 < REQUIRED_SIZE
                    || height / 2 < REQUIRED_SIZE) {
                break;
            }
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inJustDecodeBounds = false;
        o2.inPreferredConfig = Bitmap.Config.RGB_565;
        o2.inDither = true;
        o2.inSampleSize = scale;
        InputStream imageStream = con.getContentResolver().openInputStream(selectedImage);
        try {
            return BitmapFactory.decodeStream(imageStream, null, o2);
        } finally {
            IOUtils.closeQuietly(imageStream);
        }

    }

    /**
     * Returns a copy of the same size in ARGB_8888 in which only a centred circle keeps the source
     * pixels, with a diameter equal to the shorter side; the corners stay transparent. Null input
     * gives null.
     */
    public static Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        if (scaleBitmapImage==null) {
            return null;
        }
        int targetWidth = scaleBitmapImage.getWidth();
        int targetHeight = scaleBitmapImage.getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight,Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2,
                ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth),
                        ((float) targetHeight)) / 2),
                Path.Direction.CCW);

        canvas.clipPath(path);
        // The source and destination rectangles are the same, so the image is drawn unscaled
        // inside the clip.
        canvas.drawBitmap(scaleBitmapImage,
                new Rect(0, 0, scaleBitmapImage.getWidth(),
                        scaleBitmapImage.getHeight()),
                new Rect(0, 0, targetWidth,
                        targetHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return targetBitmap;
    }

    /**
     * sizeDivisor becomes inSampleSize, so 2 gives half the width and half the height; the decoder
     * treats values below 1 as 1 and rounds others down to a power of two.
     */
    public static Bitmap getBitmapResource(Context context, int bitmapRes, int sizeDivisor){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sizeDivisor;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapRes, options);
        return bitmap;
    }
}
