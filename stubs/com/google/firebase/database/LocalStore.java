/*
 * Stand-in helper, not a Firebase class: the one JSON file that the Realtime Database replacement, the
 * Authentication stand-in and the Functions stand-in keep their data in. Its path is the system property
 * apctools.store.file (default: apctools-store.json in the temp folder), so every app instance on this machine,
 * in any process, shares one tree.
 */
package com.google.firebase.database;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.function.Function;

public final class LocalStore {

    public static final String FILE_PROPERTY = "apctools.store.file";
    private static final Object LOCK = new Object();

    private LocalStore() {
    }

    public static File file() {
        return new File(System.getProperty(FILE_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "apctools-store.json").getPath()));
    }

    /**
     * Runs work on the whole tree while holding the file's lock (other processes wait), and saves the tree if
     * work changed it. If work throws, nothing is saved.
     */
    public static <T> T apply(Function<JsonObject, T> work) {
        Path path = file().toPath();
        synchronized (LOCK) {
            try (FileChannel lockChannel = FileChannel.open(Path.of(path + ".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = lockChannel.lock()) {
                String text = Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
                JsonObject root = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                JsonObject before = root.deepCopy();
                T result = work.apply(root);
                if (!root.equals(before)) {
                    Path temp = Path.of(path + ".tmp");
                    Files.write(temp, root.toString().getBytes(StandardCharsets.UTF_8));
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
                return result;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The object under key, made if there is none. */
    public static JsonObject child(JsonObject parent, String key) {
        if (!(parent.get(key) instanceof JsonObject)) {
            parent.add(key, new JsonObject());
        }
        return parent.getAsJsonObject(key);
    }
}
