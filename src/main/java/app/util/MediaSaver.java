/*
 * Copies an existing local file into the shared media store as a new image or video entry.
 * saveImage and saveVideo insert a row through insertMediaUri, then saveToUri opens that row for
 * writing and streams the file's bytes into it. The MIME type is fixed by kind, image/jpeg or
 * video/mp4, whatever the file holds. A null file or a failed insert gives false.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MediaSaver {

    public static boolean saveImage(Context context, File f){
        if(f==null) return false;
        Uri uri = insertMediaUri(context, f,true);
        return saveToUri(context,f, uri);
    }

    public static boolean saveVideo(Context context, File f){
        if(f==null) return false;
        Uri uri = insertMediaUri(context, f,false);
        return saveToUri(context,f,uri);
    }

    /**
     * Returns true only when the destination opened and the copy finished. Once both streams are
     * open, both are closed on every path. A failed open or copy deletes the new item.
     */
    private static boolean saveToUri(Context context, File f, Uri uri) {
        String tag = "lxSaveImg";
        // insertMediaUri returns null when the insert threw or returned nothing, so there is no
        // row to delete.
        if (uri == null) {
            Log.e(tag, "url is null");
            return false;
        }
        Log.i(tag, "SaveFile: " + f.getName());
        ContentResolver resolver = context.getContentResolver();

        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // A failed open is only logged here; the null descriptor is handled below by deleting
            // the row.
            parcelFileDescriptor = resolver.openFileDescriptor(uri, "w");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (parcelFileDescriptor != null) {
            // Closing the stream also closes the descriptor.
            FileOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor);

            FileInputStream fis = null;
            try {
                // If the source file can't be opened, the output is closed and the row deleted
                // before returning false.
                fis = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                Log.e(tag, e.toString());
                try {
                    fos.close();
                } catch (IOException ioException) {
                    Log.e(tag, ioException.toString());
                }
                resolver.delete(uri, null, null);
                return false;
            }

            try {
                // The finally block closes both streams whether the copy succeeds or fails; on
                // failure it runs after the delete and before false is returned.
                copyStream(fis, fos);
            } catch (IOException e) {
                Log.e(tag, e.toString());
                resolver.delete(uri, null, null);
                return false;
            }finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(tag, e.toString());
                }
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(tag, e.toString());
                }
            }
        } else {
            Log.e(tag, "parcelFileDescriptor is null");
            resolver.delete(uri, null, null);
            return false;
        }
        return true;
    }

    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        // Example: a 10000-byte file is copied in reads of 4096, 4096 and 1808 bytes; flush then
        // pushes out any buffered bytes.
        byte[] buffer = new byte[4 * 1024];
        int bytesRead;
        // read() returns -1 at end of stream
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
    }
    public static Uri insertMediaUri(Context context, File file,boolean isImage) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, isImage?"image/jpeg":"video/mp4");
        // DATE_TAKEN is set only on API 29 and above, from the file's last-modified time in ms,
        // which is 0 when the file does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATE_TAKEN,file.lastModified());
        }
        Uri uri = null;

        try {
            // Inserts into the collection on the primary external volume; any exception, such as a
            // missing permission, leaves uri null.
            uri = context.getContentResolver().insert((isImage?MediaStore.Images.Media.EXTERNAL_CONTENT_URI:MediaStore.Video.Media.EXTERNAL_CONTENT_URI), values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uri;
    }

}
