// Stand-in for Fabric Loader's FabricLoader: the game dir (system property daldavik.gameDir, default ./run),
// config dir = gameDir/config, and the mods: one per fabric.mod.json found on the classpath or in a jar or
// folder the host adds, with their entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * Mods are found by scanning fabric.mod.json resources on the classpath once, on first use, plus
 * the jars or folders the host passes to addMod. Fabric Loader instead discovers mods itself at
 * launch.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, JsonObject> entrypoints = new LinkedHashMap<>();
    private final List<URL> added = new ArrayList<>();
    private ClassLoader loader;
    private boolean scanned;

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    /**
     * The game dir comes from a system property here, while Fabric Loader gets it from the
     * launcher.
     */
    public Path getGameDir() { return Paths.get(System.getProperty("daldavik.gameDir", "run")).toAbsolutePath().normalize(); }

    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public synchronized Optional<ModContainer> getModContainer(String id) {
        scan();
        return Optional.ofNullable(mods.get(id));
    }

    /** Adds the mod in a jar or folder with fabric.mod.json at its root; add mods before getEntrypoints. */
    public synchronized ModContainer addMod(Path jarOrFolder) throws IOException {
        scan();
        Path p = jarOrFolder.toAbsolutePath().normalize();
        String json;
        if (Files.isDirectory(p)) {
            json = Files.readString(p.resolve("fabric.mod.json"));
        } else {
            try (ZipFile zip = new ZipFile(p.toFile())) {
                ZipEntry e = zip.getEntry("fabric.mod.json");
                if (e == null) throw new IOException("No fabric.mod.json in " + p);
                json = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        added.add(p.toUri().toURL());
        return load(p, json);
    }

    /** Creates each mod's entrypoint objects for the key (e.g. "client"), loading added jars' classes too. */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        scan();
        if (loader == null) loader = new URLClassLoader(added.toArray(URL[]::new), FabricLoader.class.getClassLoader());
        List<T> out = new ArrayList<>();
        for (JsonObject eps : entrypoints.values()) {
            if (!eps.has(key)) continue;
            for (JsonElement v : eps.getAsJsonArray(key)) {
                String name = v.isJsonObject() ? v.getAsJsonObject().get("value").getAsString() : v.getAsString();
                try {
                    // Each call creates new entrypoint objects, unlike Fabric Loader, which
                    // creates each entrypoint once and returns the same instance. Only a class
                    // name with a no-argument constructor works here, not language adapters or
                    // Class::member references.
                    out.add(type.cast(Class.forName(name, true, loader).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, e);
                }
            }
        }
        return out;
    }

    private void scan() {
        if (scanned) return;
        scanned = true;
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                Path origin;
                if ("jar".equals(url.getProtocol())) {
                    String s = url.getPath();
                    origin = Paths.get(URI.create(s.substring(0, s.indexOf("!/"))));
                } else {
                    origin = Paths.get(url.toURI()).getParent();
                }
                try (InputStream in = url.openStream()) {
                    load(origin, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mods on the classpath", e);
        }
    }

    /** The mod's root path is inside it, as in Fabric: a folder's own path, or the root of a jar's zip file system. */
    private ModContainer load(Path origin, String text) throws IOException {
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        String id = json.get("id").getAsString();
        String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
        Path root = Files.isDirectory(origin) ? origin : FileSystems.newFileSystem(origin).getPath("/");
        ModContainer mod = new ModContainer(new ModMetadata(id, new Version(version)), new ModOrigin(List.of(origin)), List.of(root));
        mods.put(id, mod);
        entrypoints.put(id, json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject());
        return mod;
    }
}
