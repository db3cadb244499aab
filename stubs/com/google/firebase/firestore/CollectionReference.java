/*
 * Small working replacement of Cloud Firestore, which is not served here: a collection is a folder
 * of JSON documents.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class CollectionReference {
    private final File folder;

    CollectionReference(File folder) {
        this.folder = folder;
    }

    /** Stores the map as a new document with a generated id. */
    public Task<DocumentReference> add(Object data) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        File file = new File(folder, id + ".json");
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new JSONObject((Map<?, ?>) data).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new DocumentReference(folder.getName() + "/" + id));
    }
}
