/*
 * Serves remote file operations by resolving each requested path against a configured root,
 * checking it against the guarded plugin files, and then reading, listing, writing, deleting or
 * creating on disk. Each public method reads the volatile snapshot once into a local and passes
 * that local to the static helpers, so one call never mixes the root, limits and guarded paths of
 * two reloads. Replies are LinkedHashMaps, which keep keys in insertion order, starting with ok,
 * message and path, and callers add extra keys after those. Writes, deletes and directory creation
 * record an audit event only after the disk operation succeeds.
 */
package site.zenrovel.mcai;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Remote file access for the bridge and the file actions. A relative path is taken against
 * root(), and a path that normalizes outside it is refused unless remote.files.allow-any-path is
 * set. The plugin's config.yml, audit.log and token file hold the policy and the bridge token, so
 * they are never read, written or deleted here, nor is a folder that holds one of them deleted.
 * Failures are thrown as FileAccessException with the HTTP status the bridge answers with.
 */
final class FileService {
    /**
     * Fixed base that the remote root, the guarded paths and the log file are resolved against; a
     * reload does not change it.
     */
    private final Path serverRoot;
    private final AuditLog audit;
    // Settings and the guarded paths are swapped together on reload, so the bridge's and the
    // file executor's threads each work on one consistent snapshot.
    private volatile Snapshot snapshot;

    FileService(Path serverRoot, PluginSettings settings, AuditLog audit, Path dataFolder,
                Path configFile, Path auditFile, Path tokenFile) {
        this.serverRoot = serverRoot;
        this.audit = audit;
        // Building the first snapshot here means the field is never null when a public method
        // reads it.
        updateSettings(settings, dataFolder, configFile, auditFile, tokenFile);
    }

    /**
     * Each guarded path is made absolute and normalized, so that plain equals and startsWith
     * comparisons in requireUnguarded line up with paths produced by resolve(). The new snapshot
     * replaces the old one in a single volatile write.
     */
    void updateSettings(PluginSettings settings, Path dataFolder, Path configFile, Path auditFile, Path tokenFile) {
        List<Path> guarded = new ArrayList<>();
        for (Path path : List.of(configFile, auditFile, tokenFile, dataFolder)) {
            // Path.resolve returns an absolute argument unchanged, so "plugins/MCAI" under /srv
            // becomes /srv/plugins/MCAI, while an absolute setting keeps its own location.
            guarded.add(serverRoot.resolve(path).toAbsolutePath().normalize());
        }
        // A remote root setting of "." normalizes to the server root itself. List.copyOf makes the
        // guarded list unmodifiable for the threads that share it.
        snapshot = new Snapshot(settings, serverRoot.resolve(settings.remoteFileRoot).toAbsolutePath().normalize(),
            List.copyOf(guarded));
    }

    Path root() {
        return snapshot.root();
    }

    String readText(String path) {
        // The String constructor replaces malformed UTF-8 sequences instead of throwing.
        return new String(readBytes(path), StandardCharsets.UTF_8);
    }

    byte[] readBytes(String path) {
        Snapshot current = snapshot;
        Path target = resolve(current, path);
        // The guard check runs before the existence test, so a guarded path answers 403 before a
        // 404 can be given.
        requireUnguarded(current, target, false);
        requireExisting(current, target);
        if (Files.isDirectory(target)) {
            throw new FileAccessException(400, display(current, target) + " is a directory.");
        }
        try {
            // The size is checked before anything is read, so an oversized file is never loaded;
            // with a limit of 1024, a 1025-byte file answers 413. The FileAccessException is
            // unchecked, so the IOException catch below lets it pass through.
            if (Files.size(target) > current.settings().maxFileBytes) {
                throw new FileAccessException(413, display(current, target) + " exceeds the configured size limit.");
            }
            return Files.readAllBytes(target);
        } catch (IOException exception) {
            throw failure(exception);
        }
    }

    Map<String, Object> listDirectory(String path) {
        Snapshot current = snapshot;
        Path target = resolve(current, path);
        requireExisting(current, target);
        // Files.isDirectory follows links, so a link to a folder is listed like the folder it
        // points at.
        if (!Files.isDirectory(target)) {
            throw new FileAccessException(400, display(current, target) + " is not a directory.");
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        // The try-with-resources closes the directory stream. The children are sorted by Path
        // order and collected before any entry is built.
        try (Stream<Path> children = Files.list(target)) {
            for (Path child : children.sorted().toList()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", child.getFileName().toString());
                // Because isDirectory follows links, a link to a folder reports both directory and
                // symlink as true.
                entry.put("directory", Files.isDirectory(child));
                entry.put("symlink", Files.isSymbolicLink(child));
                // Only regular files report a size; directories and other entries report 0.
                entry.put("size", Files.isRegularFile(child) ? Files.size(child) : 0L);
                entries.add(entry);
            }
        } catch (IOException exception) {
            throw failure(exception);
        }
        Map<String, Object> result = reply(current, target, "Listed " + entries.size() + " entries.");
        result.put("entries", entries);
        return result;
    }

    /** Creates missing parent folders and replaces an existing file. */
    Map<String, Object> writeBytes(String path, byte[] bytes) {
        Snapshot current = snapshot;
        Path target = resolve(current, path);
        requireUnguarded(current, target, false);
        // The length is checked before any folder is created, so an oversized write leaves the
        // disk untouched.
        if (bytes.length > current.settings().maxFileBytes) {
            throw new FileAccessException(413, "The content exceeds the configured size limit.");
        }
        if (Files.isDirectory(target)) {
            throw new FileAccessException(400, display(current, target) + " is a directory.");
        }
        try {
            // Missing parent folders are created first. Files.write with no options creates the
            // file or truncates an existing one.
            Files.createDirectories(target.getParent());
            Files.write(target, bytes);
        } catch (IOException exception) {
            throw failure(exception);
        }
        audit.event("file_write", display(current, target) + " (" + bytes.length + " bytes)");
        Map<String, Object> result = reply(current, target,
            "Wrote " + bytes.length + " byte(s) to " + display(current, target) + ".");
        result.put("bytes", bytes.length);
        return result;
    }

    /** Symbolic links are removed, never followed. */
    Map<String, Object> delete(String path, boolean recursive) {
        Snapshot current = snapshot;
        Path target = resolve(current, path);
        requireUnguarded(current, target, true);
        // NOFOLLOW_LINKS makes a dangling link count as existing, so the link itself can still be
        // removed.
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new FileAccessException(404, display(current, target) + " does not exist.");
        }
        // A one-element array is used because the anonymous visitor below can only capture
        // effectively final locals.
        long[] removedBytes = {0L};
        try {
            // Without the recursive flag, a non-empty folder answers 409 and nothing is removed.
            // An empty folder goes on to the walk, which simply deletes it.
            if (!recursive && Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                try (Stream<Path> children = Files.list(target)) {
                    if (children.findAny().isPresent()) {
                        throw new FileAccessException(409, display(current, target)
                            + " is a non-empty directory; delete it recursively.");
                    }
                }
            }
            // walkFileTree does not follow links by default, so a link is passed to visitFile and
            // removed itself. A plain file target gets a single visitFile call. Each folder is
            // deleted in postVisitDirectory, after all of its entries.
            Files.walkFileTree(target, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                    // Only regular files add to the total: a folder holding a 3-byte and a 5-byte
                    // file reports 8.
                    removedBytes[0] += attributes.isRegularFile() ? attributes.size() : 0L;
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
                    // An error while listing the folder is rethrown rather than deleting the
                    // folder, and failure() turns it into a 500.
                    if (exception != null) {
                        throw exception;
                    }
                    Files.delete(directory);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException exception) {
            throw failure(exception);
        }
        audit.event("file_delete", display(current, target) + " (" + removedBytes[0] + " bytes)");
        Map<String, Object> result = reply(current, target, "Deleted " + display(current, target) + ".");
        result.put("bytes", removedBytes[0]);
        return result;
    }

    Map<String, Object> createDirectory(String path) {
        Snapshot current = snapshot;
        Path target = resolve(current, path);
        requireUnguarded(current, target, false);
        // An existing directory is accepted, because createDirectories succeeds when the folder is
        // already there.
        if (Files.exists(target) && !Files.isDirectory(target)) {
            throw new FileAccessException(409, display(current, target) + " exists and is not a directory.");
        }
        try {
            Files.createDirectories(target);
        } catch (IOException exception) {
            throw failure(exception);
        }
        audit.event("directory_create", display(current, target));
        return reply(current, target, "Created directory " + display(current, target) + ".");
    }

    /**
     * The last lines of remote.files.log-file, taken against the server root, at most
     * remote.files.max-log-lines. Malformed UTF-8 is replaced rather than refused.
     */
    Map<String, Object> readLog(int lines) {
        Snapshot current = snapshot;
        // The log path comes from settings and does not go through resolve(), so requireUnguarded
        // is the only path check applied to it.
        Path logFile = serverRoot.resolve(current.settings().remoteLogFile).toAbsolutePath().normalize();
        requireUnguarded(current, logFile, false);
        if (!Files.isRegularFile(logFile)) {
            throw new FileAccessException(404, "The log file " + display(current, logFile) + " does not exist.");
        }
        // The request is clamped to between 1 and the configured maximum: 0 becomes 1, and 500
        // with a maximum of 200 becomes 200.
        int limit = Math.max(1, Math.min(lines, current.settings().maxLogLines));
        ArrayDeque<String> tail = new ArrayDeque<>(limit);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Files.newInputStream(logFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (tail.size() == limit) {
                    tail.removeFirst();
                }
                tail.addLast(line);
            }
        } catch (IOException exception) {
            throw failure(exception);
        }
        // The reply is built by hand because it carries the file and its lines instead of a
        // message and path.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", true);
        result.put("file", display(current, logFile));
        result.put("lines", new ArrayList<>(tail));
        return result;
    }

    private static Path resolve(Snapshot current, String requested) {
        Path candidate;
        try {
            // A null or blank request means the root itself. An absolute string replaces the root
            // when resolved, and is then checked like any other path.
            candidate = current.root().resolve(requested == null || requested.isBlank() ? "." : requested).normalize();
        } catch (InvalidPathException exception) {
            // Path.of-style parsing throws InvalidPathException for strings the file system cannot
            // represent, such as one containing a NUL character.
            throw new FileAccessException(400, "The path is invalid.");
        }
        // normalize has already collapsed "..", and startsWith compares whole name elements. So
        // "logs/../../x" lands outside the root, and /srv/server2 does not count as inside
        // /srv/server.
        if (!current.settings().allowAnyPath && !candidate.startsWith(current.root())) {
            throw new FileAccessException(403, "The path is outside the remote file root.");
        }
        return candidate;
    }

    /**
     * Compares real paths where they exist, so a link to a guarded file is refused as well. A
     * delete is also refused for any folder that holds a guarded path.
     */
    private static void requireUnguarded(Snapshot current, Path target, boolean deleting) {
        Path real = realPath(target);
        for (Path guarded : current.guarded()) {
            Path realGuarded = realPath(guarded);
            // When deleting, the target is refused if it is a prefix of any guarded path: deleting
            // "plugins" covers plugins/MCAI/config.yml, and deleting "." covers everything.
            if (deleting ? realGuarded.startsWith(real) : realGuarded.equals(real)) {
                throw new FileAccessException(403, display(current, target) + " is protected by MCAI.");
            }
        }
    }

    private static void requireExisting(Snapshot current, Path target) {
        if (!Files.exists(target)) {
            throw new FileAccessException(404, display(current, target) + " does not exist.");
        }
    }

    /**
     * If toRealPath fails, for example because the file does not exist yet, the normalized path is
     * returned, so missing targets and guarded paths can still be compared.
     */
    private static Path realPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException exception) {
            return path;
        }
    }

    /** Paths inside the root are shown relative to it, others in full. */
    private static String display(Snapshot current, Path path) {
        // With root /srv/server, /srv/server/world/a.txt is shown as "world/a.txt", and the root
        // itself as ".".
        if (path.equals(current.root())) {
            return ".";
        }
        return path.startsWith(current.root()) ? current.root().relativize(path).toString() : path.toString();
    }

    private static Map<String, Object> reply(Snapshot current, Path target, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", true);
        result.put("message", message);
        result.put("path", display(current, target));
        return result;
    }

    /**
     * Every I/O error becomes a 500, carrying the exception's own message.
     */
    private static FileAccessException failure(IOException exception) {
        return new FileAccessException(500, "File operation failed: " + exception.getMessage());
    }

    /**
     * One immutable bundle, swapped as a whole by updateSettings.
     */
    private record Snapshot(PluginSettings settings, Path root, List<Path> guarded) {
    }

    static final class FileAccessException extends RuntimeException {
        /**
         * The status the bridge answers with; the tests read it directly.
         */
        final int statusCode;

        FileAccessException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
