/*
 * Drives attachment picking, camera capture, local copying and preview for an Android activity,
 * plus turning content URIs into file paths. attachmentActionSheet shows a menu whose rows start a
 * file chooser, a photo capture or a video capture, each gated by checkPermission, or hand off to
 * the delegate. Results go back to the activity through startActivityForResult under
 * FILE_SELECT_CODE, CAPTURE_IMAGE_CODE or CAPTURE_VIDEO_CODE. Capture targets come from
 * createTempFile, and a picked URI can be copied into the per-user directory via copy,
 * getRealPathFromUri and createFile. The static currentPhotoPath and currentData carry state
 * across that round trip, and each new flow overwrites them.
 */
package com.brirotor.mkmbase.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.activity.MKMBaseFragmentActivity;
import com.brirotor.mkmbase.delegate.Delegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class AttachmentUtils {
    
    /**
     * Positions of the menu rows built in attachmentActionSheet. They match the list index only
     * while the optional Dropbox row is present; see the DROPBOX case.
     */
    final static int LIBRARY = 0;
    final static int PHOTO = 1;
    final static int VIDEO = 2;
    final static int DROPBOX = 3;
    final static int CANCEL = 4;

    /**
     * Request codes passed to startActivityForResult and requestPermissions, so the host activity
     * can tell the results apart.
     */
    final static public int FILE_SELECT_CODE = 101;
    final static public int CAPTURE_IMAGE_CODE = 102;
    final static public int CAPTURE_VIDEO_CODE = 103;
    final static public int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Callbacks the host supplies: filename generators used by createTempFile and createFile, and
     * browseDropbox for the Dropbox row.
     */
    public static interface AttachmentUtilsDelegate {
        public void fileSelected(String filepath);
        public void imageToFile(Bitmap image, String filename);
        public void movieToFile(String filename);
        public void browseDropbox();
        public String generateFilenameNoExt();
        public String generateFilename();
    }

    /**
     * Last file path or content-URI string made by createTempFile, by createFile with no name, or
     * by the capture methods. It is static, so each new capture overwrites it and a result handler
     * reads only the latest value.
     */
    public static String currentPhotoPath;
    /**
     * Caller data tied to the current action sheet. It is kept across the round trip to another
     * activity and read back with getCurrentData.
     */
    private static Object currentData;

    //==============================================================================================
    //region Attachment Helpers

    public static void attachmentActionSheet(final AttachmentUtilsDelegate delegate, final MKMBaseFragmentActivity activity) {

        // Passing null here also clears any data stored by an earlier sheet.
        attachmentActionSheet(delegate, activity, null);
    }

    public static void attachmentActionSheet(final AttachmentUtilsDelegate delegate, final MKMBaseFragmentActivity activity, Object data) {

        if (activity == null) {
            return;
        }

        // Stored before the dialog opens so that it is still there when the picked file or the
        // capture comes back.
        AttachmentUtils.setCurrentData(data);

        List<String> items = new ArrayList<>();
        items.add(activity.getString(R.string.CHOOSE_FROM_LIBRARY));
        items.add(activity.getString(R.string.TAKE_PHOTO));
        items.add(activity.getString(R.string.TAKE_VIDEO));
        // The Dropbox row is added only when capable. Without it the list has four rows and Cancel
        // sits at index 3.
        if (Delegate.inst().dropBoxCapable()) {
            items.add(activity.getString(R.string.CHOOSE_FROM_DROPBOX));
        }
        items.add(activity.getString(R.string.CANCEL));
        new AlertDialog.Builder(activity).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the tapped row index. Example without Dropbox: library 0, photo 1,
                // video 2, cancel 3, so a tap on Cancel arrives as 3 and lands on the DROPBOX
                // case.
                switch(which) {
                    case LIBRARY:
                        _library(activity);
                        break;
                    case PHOTO:
                        _photo(activity, delegate);
                        break;
                    case VIDEO:
                        _video(activity, delegate);
                        break;
                    case DROPBOX:

                        // Rechecked so that index 3 acts as Cancel when no Dropbox row was shown,
                        // as in the example above.
                        if (Delegate.inst().dropBoxCapable()) {
                            delegate.browseDropbox();
                        }

                        break;
                    case CANCEL:
                    default:
                        break;
                }
            }

        }).show();
    }

    /**
     * Opens the system chooser for any openable document already on the device; the result returns
     * under FILE_SELECT_CODE.
     */
    private static void _library(final MKMBaseFragmentActivity activity) {

        // If either storage permission is missing, checkPermission starts a request and this
        // returns at once. Nothing here retries the action after the grant, so the user picks the
        // menu row again.
        if (!checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
            return;

        if (!checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            // ActivityNotFoundException means no app can handle the request, and a toast is shown
            // instead.
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_file)), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Launches the camera to take a photo into a fresh .jpg temp file; the result returns under
     * CAPTURE_IMAGE_CODE.
     */
    private static void _photo(final MKMBaseFragmentActivity activity, AttachmentUtilsDelegate delegate) {

        File photoFile = null;

        // A back, front or any-camera feature each counts. With none of them an alert is shown and
        // nothing launches.
        if (!(activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) ||
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))) {
            new AlertDialog.Builder(activity).setMessage(R.string.CAMERA_NOT_AVAILABLE)
                    .setPositiveButton(R.string.OK, null).show();
            return;
        }

        if (!checkPermission(activity, Manifest.permission.CAMERA))
            return;

        if (!checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        // On failure the message is toasted and photoFile stays null, so the capture below is
        // skipped without a further message.
        try {
            photoFile = createTempFile(delegate, activity, "jpg");
        } catch (IOException ex) {
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

            if (photoFile != null) {

                Uri photoURI;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    photoURI = Uri.fromFile(photoFile);
                } else {
                    photoURI = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider",
                            photoFile);
                    // From API 24 on, currentPhotoPath holds the content URI string, not a file
                    // path, so readers must handle both forms. The empty temp file is then
                    // deleted, and only its name survives inside the URI.
                    currentPhotoPath = photoURI.toString();

                    photoFile.delete();
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // When the capture returns, the image is at the path or URI string held in
                // currentPhotoPath.
                activity.startActivityForResult(takePictureIntent, CAPTURE_IMAGE_CODE);
            }
        }
    }

    /**
     * Same flow as _photo, but with an .mp4 target, ACTION_VIDEO_CAPTURE and CAPTURE_VIDEO_CODE.
     * Here the temp file is kept, and currentPhotoPath becomes the URI string on every API level.
     */
    private static void _video(final MKMBaseFragmentActivity activity, AttachmentUtilsDelegate delegate) {

        File photoFile = null;

        if (!(activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) ||
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))) {
            new AlertDialog.Builder(activity).setMessage(R.string.CAMERA_NOT_AVAILABLE)
                    .setPositiveButton(R.string.OK, null).show();
            return;
        }

        if (!checkPermission(activity, Manifest.permission.CAMERA))
            return;

        if (!checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        try {
            photoFile = createTempFile(delegate, activity, "mp4");
        } catch (IOException ex) {
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takeVideoIntent.resolveActivity(activity.getPackageManager()) != null) {

            if (photoFile != null) {

                Uri photoURI;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    photoURI = Uri.fromFile(photoFile);
                    currentPhotoPath = photoURI.toString();
                } else {
                    photoURI = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider",
                            photoFile);
                    currentPhotoPath = photoURI.toString();
                }
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(takeVideoIntent, CAPTURE_VIDEO_CODE);
            }
        }
    }

    // granting permission at runtime in the activity
    public static boolean checkPermission(final FragmentActivity activity, final String permission) {

        // Returns true only if the permission is already granted. Otherwise it starts the request
        // and returns false at once; the answer comes later to the activity's permission callback
        // under REQUEST_CODE_ASK_PERMISSIONS, so callers must stop and let the user try again.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

            // When the system wants a rationale shown, because the user denied before, a
            // PERMISSION_REQUIRED dialog comes first and the request is sent only on OK.
            // Dismissing the dialog sends no request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.PERMISSION_REQUIRED)).setMessage(null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int i) {

                        ActivityCompat.requestPermissions(activity, new String[] {permission}, REQUEST_CODE_ASK_PERMISSIONS);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_ASK_PERMISSIONS);
            }

            return false;

        } else {
            return true;
        }
    }

    /**
     * Creates an empty, uniquely named file in the app-named folder under the public Pictures
     * directory, and records its absolute path in currentPhotoPath.
     */
    public static File createTempFile(AttachmentUtilsDelegate delegate, final MKMBaseFragmentActivity activity,
                                      String extension)
            throws IOException {

        File tempDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The mkdirs results are ignored. If the folder cannot be made, File.createTempFile throws
        // IOException.
        tempDir.mkdirs();

        File storageDir = new File(tempDir, activity.getString(R.string.app_name));
        storageDir.mkdirs();

        String type;

        // A null extension gives an empty suffix, so the name gets no extension rather than the
        // .tmp that File.createTempFile adds for a null suffix. Example: jpg gives .jpg.
        if (extension == null) {
            type = "";
        } else {
            type = "." + extension;
        }

        // The name is built from the prefix, random digits and the suffix. A prefix shorter than
        // three characters makes File.createTempFile throw IllegalArgumentException.
        File image = File.createTempFile(
                delegate.generateFilenameNoExt(),  /* prefix */
                type,           /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the new file
        currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Splits at the last dot and delegates. Examples: report.v2.pdf gives name report.v2 and
     * extension pdf; notes gives a null extension and name notes; .hidden gives an empty name and
     * extension hidden.
     */
    public static File createFile(AttachmentUtilsDelegate delegate, final MKMBaseFragmentActivity activity,
                                  String filename)
            throws IOException {

        int dotIndex = filename.lastIndexOf(".");
        String fileExtension = dotIndex == -1 ? null : filename.substring(dotIndex + 1);
        String fileNameNoType = dotIndex == -1 ? filename : filename.substring(0, dotIndex);

        return AttachmentUtils.createFile(delegate, activity, fileExtension, fileNameNoType);

    }

    /**
     * Returns a file in the app directory named by the current user's ID. With a name it reuses or
     * creates nameNoType plus the suffix. With a null name it makes a uniquely named temp file
     * from generateFilename and records it in currentPhotoPath.
     */
    public static File createFile(AttachmentUtilsDelegate delegate, final MKMBaseFragmentActivity activity,
                                  String extension, String nameNoType)
            throws IOException {

        File fileDir;
        // World-readable mode is requested only below API 24; from 24 on the platform rejects it
        // with SecurityException. So the directory is private there, and its files reach other
        // apps through FileProvider.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            fileDir = activity.getDir(Delegate.inst().getModel().getUser().getUserID(), Context.MODE_WORLD_READABLE);
        } else {
            fileDir = activity.getDir(Delegate.inst().getModel().getUser().getUserID(), Context.MODE_PRIVATE);
        }

        File file;

        String type;

        if (extension == null) {
            type = "";
        } else {
            type = "." + extension;
        }

        if (nameNoType == null) {

            file = File.createTempFile(
                    delegate.generateFilename(),  /* 源文件名 */
                    type,           /* suffix */
                    fileDir      /* directory */
            );

            // Remember the path of the new file
            currentPhotoPath = file.getAbsolutePath();

        } else {

            // There is no uniqueness here: the same name maps to the same path. A repeated name
            // therefore returns the existing file, with its content untouched by this method.
            String filePath = fileDir.getAbsolutePath() + File.separator + nameNoType + type;

            file = new File(filePath);

            // 如系统中不存在，建立
            if (!file.exists()) {
                // An I/O error while creating the file throws IOException to the caller.
                file.createNewFile();
            }
        }

        return file;
    }

    /**
     * From API 24 on, opens a file from the public Pictures/app-name folder in a viewer. Below 24
     * it defers to previewAttachment, which searches other folders.
     */
    public static void previewDocument(final Activity activity, String filename) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            if (activity == null || filename == null)
                return;

            File tempDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            File storageDir = new File(tempDir, activity.getString(R.string.app_name));
            String filepath = storageDir.getAbsolutePath() + File.separator + filename;

            File file = new File(filepath);
            // A missing file is only logged; the viewer is still launched with its URI.
            if (!file.exists()) {
                Log.v("previewDocument", file.getAbsolutePath() + " doesn't exist");
            }

            Uri uri = null;

            // getUriForFile throws IllegalArgumentException for a path outside the provider's
            // configured roots. The fallback parses the raw path into a URI that has no scheme.
            try {
                uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider",
                        new File(filepath));

            } catch(IllegalArgumentException ex) {

                uri = Uri.parse(filepath);
            }

            if (uri == null)
                return;

            // With no dot, pos is -1 and the whole name is used as the extension. Example:
            // Scan.PDF gives pdf, which maps to application/pdf; an unknown extension gives a null
            // type.
            int pos = filename.lastIndexOf(".");

            String extension = filename.substring(pos + 1).toLowerCase();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the receiving viewer open a content URI served by this app's
            // provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If no activity matches, a chooser titled CHOOSE_APPLICATION_TO_OPEN is started
            // instead of the plain intent.
            boolean intentSafe = activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0;

            if (intentSafe)
                activity.startActivity(intent);
            else
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.CHOOSE_APPLICATION_TO_OPEN)));
        } else {

            previewAttachment(activity, filename);
        }
    }

    /**
     * Finds a stored attachment and opens it in a viewer. It first tries the per-user directory,
     * then that path prefixed by Utils.userDirectoryPath. Below API 24 it uses the given name, or
     * the public Pictures/app-name folder, instead.
     */
    public static void previewAttachment(final Activity activity, String filename) {

        if (activity == null || filename == null)
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file;
        String type;
        int pos = filename.lastIndexOf(".");
        Uri uri = null;

        // Same extension rule as previewDocument. A null type leads to setData without a MIME type
        // further down.
        String extension = filename.substring(pos + 1).toLowerCase();
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        String tempPath = activity.getDir(Delegate.inst().getModel().getUser().getUserID(),
                Context.MODE_PRIVATE).getAbsolutePath() + File.separator + filename;

        // A path that contains a media-collection path such as /external/images/media has its
        // final extension cut off. Example: <dir>/external/images/media/42.jpg becomes
        // <dir>/external/images/media/42.
        if (AttachmentUtils.isMedia(tempPath)) {
            tempPath = tempPath.substring(0, tempPath.lastIndexOf("."));
        }
        file = new File(tempPath);

        if (!file.exists()) {

            // Second try: the string from Utils.userDirectoryPath is put in front of the whole
            // first path.
            tempPath = Utils.userDirectoryPath(activity) + tempPath;
            file = new File(tempPath);
        }

        // On API 24 and up, this decides whether the found file or the bare filename is shared.
        boolean exist = file.exists();

        if (type != null && type.equals("application/pdf")) {
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            // default case
            File copiedFile = new File(filename);

            if (!copiedFile.exists()) {
                Log.v("previewAttachment", copiedFile.getAbsolutePath() + " doesn't exist");

                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File report = new File(dir, activity.getString(R.string.app_name));
                String fileName = report.getAbsolutePath() + File.separator + filename;

                copiedFile = new File(fileName);
            }

            if (!copiedFile.exists() ) {
                Log.v("previewAttachment", copiedFile.getAbsolutePath() + " doesn't exist");
            }

            uri = Uri.fromFile(copiedFile);

        } else {

            try {
                // Builds a FileProvider URI for the found file, or for filename when nothing was
                // found. Paths outside the provider's roots fall back to a parsed raw path.
                uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider",
                        exist ? file : new File(filename));

            } catch(IllegalArgumentException ex) {

                uri = Uri.parse(exist ? tempPath : filename);
            }
        }

        if (uri == null)
            return;

        if (type != null) {
            intent.setDataAndType(uri, type);

        } else {

            intent.setData(uri);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Falls back to a chooser when no activity resolves the intent, as previewDocument does.
        boolean intentSafe = activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0;

        if (intentSafe)
            activity.startActivity(intent);
        else
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.CHOOSE_APPLICATION_TO_OPEN)));
    }

    /**
     * Copies sourceFile into the app's files directory under the same name, 1 KB at a time.
     * Returns the copy, or null when the copy is missing or any exception occurs.
     */
    private static File copyFileToFilesDir(Activity activity, File sourceFile) {

        String file_save_name = sourceFile.getName();

        try {

            File filesDir = activity.getFilesDir();
            String filesDirPath = filesDir.getAbsolutePath();

            filesDir.mkdirs();

            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(filesDirPath + "/" + file_save_name);

            byte[] buffer = new byte[1024];

            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.close();

            File copiedFile = new File(filesDirPath + "/" + file_save_name);

            if (copiedFile.exists()) {

                return copiedFile;
            }

        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Returns the data stored by the latest attachmentActionSheet call, or null.
     */
    public static Object getCurrentData() {
        return AttachmentUtils.currentData;
    }

    public static void setCurrentData(Object currentData) {
        AttachmentUtils.currentData = currentData;
    }

    public static byte[] fileToByteArray(String filePath) throws IOException {

        File sourceFile = new File(filePath);

        return fileToByteArray(sourceFile);
    }

    /**
     * Reads a whole file into a byte array through the content resolver, sizing the array from
     * File.length.
     */
    public static byte[] fileToByteArray(File sourceFile) throws IOException {

        Uri uri = Uri.fromFile(sourceFile);

        // The file is first opened and decoded as an image through MediaStore. The bitmap is not
        // kept, but a failure to open the file throws before any bytes are read.
        MediaStore.Images.Media.getBitmap(Delegate.inst().getContext()
                .getContentResolver(), uri);

        InputStream inputStream = Delegate.inst().getContext().getContentResolver()
                .openInputStream(uri);

        byte[] bytes;

        try {
            long length = sourceFile.length();
            // A length above Integer.MAX_VALUE cannot be an array size, so it is rejected.
            if (length > Integer.MAX_VALUE) {
                // File is too large
                throw new IOException("File size >= 2 GB");
            }
            bytes = new byte[(int)length];

            // IOUtils.read fills the buffer until it is full or the stream ends, and returns the
            // count. Example: with a length of 1000 but only 800 readable bytes, the result is an
            // 800-byte array; bytes past the recorded length are never read.
            int offset = IOUtils.read(inputStream, bytes);
            if (offset < bytes.length) {
                bytes = Arrays.copyOf(bytes, offset);
            }
        }
        finally {
            inputStream.close();
        }

        return bytes;
    }

    /**
     * Returns the extension from the URI path without a dot, for example png for .../a.png. With
     * none, a media-collection path picks .jpg, .mp4 or .mp3, which do include the dot; any other
     * path returns the empty result from MimeTypeMap.
     */
    public static String extensionFor(Uri uri) {
        String uriPath = uri.getPath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uriPath);

        // No extension in the path: derive one from the media collection
        if (extension == null || extension.length() == 0) {

            if (AttachmentUtils.isImageMedia(uriPath)) {

                extension = ".jpg";
            } else if (AttachmentUtils.isVideoMedia(uriPath)) {

                extension = ".mp4";

            } else if (AttachmentUtils.isAudioMedia(uriPath)) {

                extension = ".mp3";
            }
        }

        return extension;
    }

    /**
     * True when the path contains the path part of the external images, video or audio content
     * URI, such as /external/images/media. It is a substring test, not a check of the file itself.
     */
    public static boolean isMedia(String path) {

        return AttachmentUtils.isImageMedia(path) || AttachmentUtils.isVideoMedia(path) ||
                AttachmentUtils.isAudioMedia(path);
    }

    public static boolean isAudioMedia(String path) {

        return path.contains(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath());
    }

    public static boolean isVideoMedia(String path) {

        return path.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath());
    }

    public static boolean isImageMedia(String path) {

        return path.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
    }

    /**
     * Cuts at the last dot: a.tar.gz gives a.tar, and a name with no dot is returned unchanged.
     */
    public static String stripExtension(String fileName) {
        int lastIndexOfDot = fileName.lastIndexOf(".");
        if (lastIndexOfDot == -1) {
            return fileName;
        }
        return fileName.substring(0, lastIndexOfDot);
    }

    //endregion

    //==============================================================================================
    //region Real Path Helpers

    public static String getRealPathFromUri(final Context context, final Uri uri) throws Exception {

        // Tries several steps in order. First an images query by the document id's number, or a
        // direct query of the URI; then the path of a file URI; then handling by document
        // provider; last, the final path segment as an images _ID. Returns null when every step
        // finds nothing, and exceptions from the first query step reach the caller.
        final String docColumn = MediaStore.Images.Media.DATA;
        String docId;
        String path;

        String[] projection = {
                docColumn
        };

        if(ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {

            Cursor cursor;

            // From API 20 on, a document id such as image:42 gives 42, which is matched against
            // _ID in the images collection. A non-document URI or an id without a colon throws,
            // and the catch then queries the URI itself for the DATA column.
            if (Build.VERSION.SDK_INT > 19) {

                try {
                    docId = DocumentsContract.getDocumentId(uri);
                    String idString = docId.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=?";
                    String[] selectionArgs = {idString};
                    cursor = context.getContentResolver()
                            .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    projection, selection, selectionArgs, null);

                } catch (Exception e) {
                    e.printStackTrace();
                    cursor = context.getContentResolver().query(uri, projection, null, null, null);
                }
                
            } else {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
            }

            try {

                // getColumnIndexOrThrow fails if the provider lacks the DATA column. The exception
                // is rethrown after the cursor is closed. An empty cursor leaves path null, so the
                // fallbacks below run.
                int indexDocColumn = cursor.getColumnIndexOrThrow(docColumn);
                path = null;

                if (cursor.moveToFirst()) {
                    path = cursor.getString(indexDocColumn);
                }

            } catch (Exception ex) {
                throw ex;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        } else {
            path = null;
        }

        // Reached when the first lookup found no path, or when the scheme was neither content nor
        // file.
        if (path == null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {

                Uri mediaUri = null;

                // External-storage document ids have the form volume:relative path. Example:
                // primary:DCIM/a.jpg returns the external storage directory + /DCIM/a.jpg. Other
                // volumes fall through to the last-segment lookup below.
                if (AttachmentUtils.isExternalStorageDocument(uri)) {

                    final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    final String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {

                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }

                } else if (AttachmentUtils.isDownloadsDocument(uri)) {

                    docId = DocumentsContract.getDocumentId(uri);
                    // Newer systems give a download's id as "raw:" and its path, or as "msf:" and
                    // its id in the media store's downloads, in place of a number.
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                    if (docId.startsWith("msf:")) {
                        return getDataColumn(context, MediaStore.Downloads.EXTERNAL_CONTENT_URI, "_id=?", new String[]{docId.substring(4)});
                    }
                    // A plain numeric id is appended to the public downloads URI. Any other text
                    // makes Long.valueOf throw NumberFormatException.
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    return getDataColumn(context, contentUri, null, null);
                } else if (AttachmentUtils.isMediaDocument(uri)) {

                    // Media document ids have the form type:id; for example video:7 queries _ID 7
                    // in the video collection. A type other than image, video or audio leaves
                    // mediaUri null for the query.
                    final String docId2 = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId2.split(":");
                    final String type = split[0];

                    if ("image".equals(type)) {
                        mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[]{split[1]};

                    return getDataColumn(context, mediaUri, selection, selectionArgs);
                }

            } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                // Non-document content URIs are queried directly for _data, and file URIs return
                // their path.
                return getDataColumn(context, uri, null, null);
            } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }

            // Fall back to looking up the last path segment as a media id
            String id = uri.getLastPathSegment();
            // Example: a URI ending in /42 gives id 42, which is used as the _ID in both queries
            // below.
            String[] idArgs = {String.valueOf(id)};

            String[] projection5 = {
                    MediaStore.Images.Thumbnails._ID,
                    MediaStore.Images.Thumbnails.IMAGE_ID,
                    MediaStore.Images.Thumbnails.KIND,
                    MediaStore.Images.Thumbnails.DATA};

            String selection5 = MediaStore.Images.Thumbnails._ID + "=?";

            Cursor cursor5 =  context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    projection5, selection5, idArgs, MediaStore.Images.Thumbnails._ID + " DESC");

            try {

                cursor5.moveToFirst();

                cursor5.getLong(cursor5
                        .getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));

                cursor5.getLong(cursor5
                        .getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));

                cursor5.getString(cursor5
                        .getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));

            } catch (Exception ex) {

                ex.printStackTrace();

            } finally {
                cursor5.close();
            }

            String[] projection6 = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA
            };

            String orderBy6 = MediaStore.Images.Media._ID + " DESC";

            String selection6 = MediaStore.Images.Media._ID + "=?";

            // The DATA value of the images row whose _ID equals id becomes the result. path stays
            // null when no row matches.
            Cursor cursor6 = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection6,
                    selection6,
                    idArgs,
                    orderBy6
            );

            try {
                // Move to the first row in the cursor
                if (cursor6.moveToFirst()) {

                    // Get the image's data (filepath)
                    int indexData = cursor6.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor6.getString(indexData);
                }

            } finally {
                cursor6.close();
            }
        }

        return path;
    }

    /**
     * Queries only the _data column and returns its value from the first row. Returns null when
     * the cursor is null or empty, and the cursor is closed whenever one was returned.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Each of these checks compares the URI authority with a fixed system provider authority; a
     * null authority gives false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Copies with real-path resolution turned on.
     */
    public static String copy(Uri uri, AttachmentUtilsDelegate delegate, MKMBaseFragmentActivity activity) throws IOException {

        return AttachmentUtils.copy(uri, delegate, activity, true);
    }

    /**
     * Copies the file behind uri into the per-user directory under the source's own name, and
     * returns the copy's absolute path.
     */
    public static String copy(Uri uri, AttachmentUtilsDelegate delegate, MKMBaseFragmentActivity activity, boolean real) throws IOException {

        String realPath = uri.getPath();
        // With real set, getRealPathFromUri may replace uri.getPath(). A null result or any
        // exception keeps the raw URI path.
        if (real) {
            try {
                String resolvedPath = AttachmentUtils.getRealPathFromUri(activity, uri);
                if (resolvedPath != null) {
                    realPath = resolvedPath;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        File src = new File(realPath);
        String filename = src.getName();

        File dst = null;
        try {

            // A null extension, with the full file name passed as nameNoType, keeps the source
            // name intact. Example: /sdcard/DCIM/a.jpg is copied to <user dir>/a.jpg, and an
            // existing file of that name is overwritten by the output stream.
            dst = AttachmentUtils.createFile(delegate, activity, null, filename);

            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;

                    // Copies 1 KB at a time until read reports the end. The nested finally blocks
                    // close out before in, even when a write fails.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

        } catch (IOException e) {
            // Logged and then rethrown so the caller still sees the failure; a missing source
            // surfaces here as FileNotFoundException.
            e.printStackTrace();
            throw e;
        }

        return (dst != null ? dst.getAbsolutePath() : null);
    }

    //endregion
}
