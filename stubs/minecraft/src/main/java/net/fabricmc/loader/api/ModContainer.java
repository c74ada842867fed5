// Stand-in for Fabric Loader's ModContainer: a loaded mod's metadata, origin and root paths.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * This is a class built directly here; in Fabric Loader, ModContainer is an interface.
 */
public final class ModContainer {
    private final ModMetadata metadata;
    private final ModOrigin origin;
    private final List<Path> rootPaths;

    public ModContainer(ModMetadata metadata, ModOrigin origin, List<Path> rootPaths) {
        this.metadata = metadata;
        this.origin = origin;
        this.rootPaths = rootPaths;
    }

    public ModMetadata getMetadata() { return metadata; }
    public ModOrigin getOrigin() { return origin; }
    public List<Path> getRootPaths() { return rootPaths; }
}
