/*
 * Wraps Google Drive REST calls for folders and zip files. Every Task-returning method submits its
 * Drive work to one single-thread executor, so those calls run one at a time in submission order
 * and never on the caller's thread. Callers get Play services Tasks that complete with an ID, a
 * file list, a name-and-content pair or nothing; when the callable throws, the task fails with
 * that exception. queryAllFilesInLine instead blocks the calling thread and pages through a
 * folder's children directly.
 */
package diary.fragments;

import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for performing read/write operations on Drive files via the REST API.
 */
class DriveServiceHelper {
    /**
     * Shared worker for all Tasks.call work in this helper; with one thread, an upload, update or
     * download started here cannot overlap another.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    DriveServiceHelper(Drive mDriveService) {
        this.mDriveService = mDriveService;
    }

    /**
     * Creates a folder in the user's My Drive and returns its ID, or null if creation failed.
     */
    Task<String> createFolder(String folderName) {
        return Tasks.call(mExecutor, () -> {

            File metadata = new File()
                    .setName(folderName)
                    .setMimeType("application/vnd.google-apps.folder");
            File googleFile;
            // An IOException is printed and swallowed, so a failed creation still completes the
            // task successfully with a null ID; callers must test the result for null rather than
            // rely on task failure.
            try {
                // Requesting only the id field keeps the response to the single value this method
                // returns.
                googleFile = mDriveService.files().create(metadata).setFields("id").execute();
            } catch (IOException e) {
                e.printStackTrace();
                googleFile = null;
            }
            if (googleFile == null) {
                return null;
            }
            return googleFile.getId();
        });
    }

    /**
     * Uploads a local zip file into the given Drive folder and returns its file ID.
     */
    Task<String> createZipFile(String folderId, String fileName, final String file_path) {
        return Tasks.call(mExecutor, () -> {
            // The new file is created directly inside folderId and starred; its MIME type comes
            // from the FileContent below.
            File metadata = new File()
                    .setParents(Collections.singletonList(folderId))
                    .setStarred(true)
                    .setName(fileName);
            java.io.File zipFile = new java.io.File(file_path);
            FileContent mediaContent = new FileContent("application/zip", zipFile);

            // Unlike createFolder, exceptions here propagate and fail the task; the id and parents
            // fields are requested, but only the ID is returned.
            File googleFile = mDriveService.files().create(metadata, mediaContent).setFields("id, parents").execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
    }

    /**
     * Streams the file's media into file_path, creating or truncating the local file. The
     * try-with-resources closes the stream even when the download throws, in which case the task
     * fails; on success it completes with null.
     */
    Task<Void> downloadZipFile(String fileId, final String file_path) {
        return Tasks.call(mExecutor, () -> {
            final java.io.File downloadedFile = new java.io.File(file_path);
            final FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile);
            try (OutputStream outputStream = fileOutputStream) {
                mDriveService.files().get(fileId)
                        .executeMediaAndDownloadTo(outputStream);
            }
            return null;
        });
    }

    /**
     * Runs synchronously, so it needs a background thread on Android, where network access on the
     * main thread throws. It follows nextPageToken until Drive returns none, up to 1000 IDs per
     * request: a folder with 2,500 children takes three requests returning 1000, 1000 and 500.
     */
    ArrayList<String> queryAllFilesInLine(@NonNull String folderId) throws IOException {
        ArrayList<String> res = new ArrayList<>();
        String query = "'" + folderId + "' in parents";
        String pageToken = null;
        do {
            FileList result = mDriveService.files().list()
                    .setQ(query)
                    .setPageSize(1000)
                    .setPageToken(pageToken)
                    .setSpaces("drive")
                    .execute();
            for (File file : result.getFiles()) {
                res.add(file.getId());
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return res;
    }

    /**
     * The query string is built on the calling thread; only the request runs on the executor. With
     * folder true it matches folders by name anywhere in the user's Drive and ignores folderId;
     * with folder false it matches non-folder files of that name inside folderId. Example: name
     * a.zip, folderId X, folder false gives name='a.zip' and mimeType != the folder type and 'X'
     * in parents. Only the first page of results is returned.
     */
    Task<FileList> queryFiles(@NonNull String name, String folderId, boolean folder) {
        String query = "name='" + name + "'";
        query += folder ? " and mimeType = 'application/vnd.google-apps.folder'" : " and mimeType != 'application/vnd.google-apps.folder'";
        query += folder ? "" : " and '" + folderId + "' in parents";
        String finalQuery = query;
        return Tasks.call(mExecutor, () -> mDriveService.files().list().setQ(finalQuery)
                .setSpaces("drive")
                .execute());
    }

    /**
     * Opens the file identified by {@code fileId} and returns a {@link Pair} of its name and
     * contents.
     */
    Task<Pair<String, String>> readFile(String fileId) {
        // Makes two requests, one for metadata to read the name and one for the content. The
        // reader has no explicit charset, so the platform default applies, and every line gets a
        // trailing newline: content a, CRLF, b comes back as a, newline, b, newline.
        return Tasks.call(mExecutor, () -> {
            // Retrieve the metadata as a File object.
            File metadata = mDriveService.files().get(fileId).execute();
            String name = metadata.getName();
            try (InputStream is =mDriveService.files().get(fileId).executeMediaAsInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }
                return Pair.create(name, stringBuilder.toString());
            }
        });
    }

    /**
     * Replaces the content of an existing Drive file with a local zip file and returns its ID.
     */
    Task<String> updateZipFile(final String zipId, String file_path) {
        // Null metadata replaces only the content, leaving name, parents and star as they were;
        // the task returns the zipId it was given rather than an ID read from the response.
        return Tasks.call(mExecutor, () -> {
            java.io.File zipFile = new java.io.File(file_path);
            FileContent mediaContent = new FileContent("application/zip", zipFile);
            mDriveService.files().update(zipId, null, mediaContent).execute();
            return zipId;
        });
    }
}
