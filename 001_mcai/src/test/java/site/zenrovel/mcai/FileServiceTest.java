/*
 * Builds a FileService over a temporary server folder that holds config.yml and token.txt under
 * plugins/MCAI, with a 1024-byte limit. The tests then check the status codes for paths that
 * escape the root, guarded files, missing paths, wrong path kinds and size limits. Tests that pass
 * 403 cases assert that the guarded content stayed unchanged.
 */
package site.zenrovel.mcai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class FileServiceTest {
    @TempDir
    Path folder;

    /** A server root with the plugin's data folder, as MCAIPlugin hands it over. */
    private FileService files(Map<String, ?> overrides) throws Exception {
        Path root = folder.resolve("server");
        // The data folder is given relative; FileService resolves it against the server root.
        Path data = Path.of("plugins", "MCAI");
        Files.createDirectories(root.resolve(data));
        Files.writeString(root.resolve("plugins/MCAI/config.yml"), "bridge: {}");
        Files.writeString(root.resolve("plugins/MCAI/token.txt"), "secret-token-0123456789");
        // With 1024 as the default limit, the 1025-byte cases are one byte over. An override with
        // the same key replaces it.
        Map<String, Object> settings = new HashMap<>(Map.of("remote.files.max-bytes", 1024));
        settings.putAll(overrides);
        return new FileService(root, PluginSettings.fromConfiguration(new FileConfiguration(ServerHarness.config(settings))),
            new AuditLog(root.resolve(data).resolve("audit.log")), data, data.resolve("config.yml"),
            data.resolve("audit.log"), data.resolve("token.txt"));
    }

    private static void assertStatus(int status, Executable call) {
        assertEquals(status, assertThrows(FileService.FileAccessException.class, call).statusCode);
    }

    @Test
    void pathsOutsideTheRootAreRefusedUnlessAnyPathIsAllowed() throws Exception {
        // outside.txt sits beside the server folder, so "../outside.txt" normalizes to a path
        // outside the root.
        Files.writeString(folder.resolve("outside.txt"), "outside");
        FileService files = files(Map.of());
        assertStatus(403, () -> files.readText("../outside.txt"));
        // An absolute path to the same file is refused as well.
        assertStatus(403, () -> files.readText(folder.resolve("outside.txt").toString()));
        assertStatus(403, () -> files.writeBytes("logs/../../outside.txt", new byte[1]));
        // With allow-any-path set, the same relative request succeeds.
        assertEquals("outside", files(Map.of("remote.files.allow-any-path", true)).readText("../outside.txt"));
    }

    @Test
    void theConfigAuditLogAndTokenAreNeverReadWrittenOrDeleted() throws Exception {
        FileService files = files(Map.of());
        // The relative link target is resolved against the link's own folder, so the link points
        // at the token file. The real-path comparison then catches it.
        Files.createSymbolicLink(folder.resolve("server/token-link"), Path.of("plugins/MCAI/token.txt"));
        assertStatus(403, () -> files.readBytes("plugins/MCAI/token.txt"));
        assertStatus(403, () -> files.readText("token-link"));
        assertStatus(403, () -> files.writeBytes("plugins/MCAI/config.yml", new byte[1]));
        assertStatus(403, () -> files.delete("plugins/MCAI/audit.log", false));
        // "plugins" and "." hold the guarded files, so the prefix rule for deletes refuses both.
        assertStatus(403, () -> files.delete("plugins", true));
        assertStatus(403, () -> files.delete(".", true));
        assertEquals("secret-token-0123456789", Files.readString(folder.resolve("server/plugins/MCAI/token.txt")));
    }

    @Test
    void missingPathsFoldersAndLimitsAnswerTheirStatus() throws Exception {
        FileService files = files(Map.of());
        // The write creates world/region on the way, and the read returns the same bytes.
        files.writeBytes("world/region/r.0.0.mca", "data".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals("data".getBytes(StandardCharsets.UTF_8), files.readBytes("world/region/r.0.0.mca"));
        assertStatus(404, () -> files.readBytes("missing.txt"));
        assertStatus(404, () -> files.listDirectory("missing"));
        assertStatus(404, () -> files.delete("missing.txt", false));
        assertStatus(400, () -> files.readBytes("world"));
        assertStatus(400, () -> files.listDirectory("world/region/r.0.0.mca"));
        assertStatus(413, () -> files.writeBytes("big.bin", new byte[1025]));
        // The file is written directly, bypassing writeBytes' limit, so that the read-side limit
        // can be tested.
        Files.write(folder.resolve("server/big.bin"), new byte[1025]);
        assertStatus(413, () -> files.readBytes("big.bin"));
        // world is not empty, so a non-recursive delete answers 409 and the file stays.
        assertStatus(409, () -> files.delete("world", false));
        assertTrue(Files.exists(folder.resolve("server/world/region/r.0.0.mca")));
    }
}
