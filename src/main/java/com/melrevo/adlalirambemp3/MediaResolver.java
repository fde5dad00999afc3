/*
 * Turns an AudioItem's path into a MediaResult, answering through a callback rather than a return
 * value. resolve calls back at once on the caller's thread, exactly once per call, so the callback
 * may run before resolve returns.
 */
package com.melrevo.adlalirambemp3;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/*
    Resolves a track's path to the media that plays it
 */
public final class MediaResolver {
    public interface Callback {
        void onResult(MediaResult result);

        void onError(String message, int errorCode);
    }

    private MediaResolver() {
    }

    /*
        An http or https path as it is; a local file that exists as its Uri; a missing local file
        is error -1
     */
    public static void resolve(Context context, AudioItem item, Callback callback) {
        String path = item.path;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            callback.onResult(new MediaResult(Uri.parse(path)));
            return;
        }
        // Anything without an http or https prefix is taken as a file-system path and checked with
        // File.exists.
        File file = new File(path);
        if (file.exists())
            callback.onResult(new MediaResult(Uri.fromFile(file)));
        else
            callback.onError(context.getString(R.string.file_not_found, path), -1);
    }
}
