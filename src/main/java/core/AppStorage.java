package core;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's storage folder, under the app's files dir. Dart is told its path and keeps
 * peers.json there: {"recent":[{"id","name"}], "favorites":[...], "docs":[{"id","name","path"}]}.
 */
public final class AppStorage {
    public static final AppStorage INSTANCE = new AppStorage();

    private volatile Context context;
    private volatile File dir;

    private AppStorage() {
    }

    /** Keeps the application context and makes the storage folder. */
    public void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app;
        File d = new File(app.getFilesDir(), "rockd");
        d.mkdirs();
        dir = d;
    }

    public File storageDir(Context ctx) {
        init(ctx);
        return dir;
    }

    /** The application context that init kept. */
    public Context getContext() {
        return context;
    }

    /** peers.json as Dart last wrote it; an empty object when there is none yet. */
    public JSONObject peers(Context ctx) {
        try {
            File f = new File(storageDir(ctx), "peers.json");
            return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (java.io.IOException | JSONException e) {
            return new JSONObject();
        }
    }

    /** An extra that the user switched on in Dart (Flutter's shared preferences). */
    public boolean flutterFlag(Context ctx, String name) {
        return ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter." + name, false);
    }
}
