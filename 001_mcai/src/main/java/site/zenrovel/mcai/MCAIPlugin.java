/*
 * Builds the plugin's services when the server enables it, hands them out through accessors, and
 * shuts them down when it disables. onEnable loads settings and opens the audit log first, because
 * the file service and the action executor are given it. It then wires the file service, proposal
 * store, policy, executor, AI service and the "mcai" command, and last resolves the bridge token
 * and starts the bridge if it is enabled. The service fields are volatile, and
 * reloadRuntimeSettings replaces them or updates them in place, so readers on other threads see
 * the newest object. The bridge token comes from the environment, the config, or a file inside the
 * data folder that is filled with a random value when it is absent or blank.
 */
package site.zenrovel.mcai;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.java.JavaPlugin;

public final class MCAIPlugin extends JavaPlugin {

    /**
     * Replaced as a whole on enable and on each reload, never changed in place; readers such as
     * statusText copy it to a local so every line they build uses one snapshot.
     */
    private volatile PluginSettings settings;
    private volatile ActionPolicy actionPolicy;
    private volatile ActionExecutor actionExecutor;
    private volatile AiService aiService;
    private volatile AuditLog audit;
    private volatile FileService fileService;
    private volatile ProposalStore proposals;
    private volatile BridgeServer bridgeServer;
    /**
     * Holds the last resolved token even while the bridge is off; it is empty until onEnable
     * resolves one.
     */
    private volatile String bridgeToken = "";
    /**
     * Wall-clock millis taken in onEnable, the base for the uptime shown by serverStatusData and
     * statusText.
     */
    private long startedAt;

    @Override
    public void onEnable() {
        // Bukkit writes the bundled config.yml only when none exists, so PluginSettings.load reads
        // the admin's values when they are present.
        saveDefaultConfig();
        settings = PluginSettings.load(this);
        if (settings.allowAnyConsoleCommand) {
            getLogger().warning("Broad console access is enabled; the hard deny list still applies. Use a narrow allowlist where possible.");
        }
        if (settings.allowAnyPath) {
            getLogger().warning("Remote file any-path access is enabled; keep the bridge loopback and protect the token.");
        }
        startedAt = System.currentTimeMillis();

        // The audit log must exist before the services that receive it; on failure the plugin
        // disables itself and returns, so no service is built with a null log.
        try {
            audit = new AuditLog(getDataFolder().toPath().resolve("audit.log"));
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not create the MCAI audit log; disabling plugin.", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Rooted at the normalized server working directory and also given the paths of the
        // plugin's own data folder, config, audit log and token file.
        fileService = new FileService(
            Path.of(".").toAbsolutePath().normalize(),
            settings,
            audit,
            getDataFolder().toPath(),
            getDataFolder().toPath().resolve("config.yml"),
            getDataFolder().toPath().resolve("audit.log"),
            tokenFilePath(settings)
        );
        // Requests a history of 200 proposals; the store never keeps fewer than 50.
        proposals = new ProposalStore(200);
        actionPolicy = new ActionPolicy(settings);
        actionExecutor = new ActionExecutor(this, actionPolicy, audit);
        aiService = new AiService(this, settings);

        PluginCommand command = getCommand("mcai");
        // getCommand returns null when plugin.yml does not declare "mcai"; the guard lets enable
        // continue without the command.
        if (command != null) {
            AiCommand handler = new AiCommand(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }

        // The token is resolved even when the bridge is off, and a failure here disables the whole
        // plugin, while a bridge that fails to start in startBridge only logs.
        try {
            bridgeToken = resolveBridgeToken(settings);
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not prepare the MCAI bridge token; disabling plugin.", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        if (settings.bridgeEnabled) {
            startBridge(bridgeToken);
        } else {
            getLogger().info("MCAI bridge is disabled by configuration; its token is ready for a later reload.");
        }

        getLogger().info("MCAI enabled. " + settings.describeForStatus());
    }

    @Override
    public void onDisable() {
        // The bridge stops first so no new remote requests arrive, and the audit log closes last
        // so it stays open while the services before it shut down.
        stopBridge();

        // Each field is cleared before its close call, so accessors return null rather than a
        // closed service.
        ActionExecutor currentExecutor = actionExecutor;
        actionExecutor = null;
        if (currentExecutor != null) {
            currentExecutor.close();
        }

        AiService currentAi = aiService;
        aiService = null;
        if (currentAi != null) {
            currentAi.close();
        }

        AuditLog currentAudit = audit;
        audit = null;
        if (currentAudit != null) {
            currentAudit.close();
        }
    }

    /**
     * A second call returns while a bridge is running. On failure the field is reset to null,
     * which lets a later reload see no bridge and try to start it again.
     */
    private synchronized void startBridge(String token) {
        if (bridgeServer != null) {
            return;
        }
        try {
            bridgeToken = token;
            bridgeServer = new BridgeServer(this, settings, token);
            getLogger().info("MCAI bridge listening on http://" + settings.bridgeHost + ":" + settings.bridgePort
                + " (token file: " + tokenFilePath(settings) + ").");
        } catch (IOException | RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Could not start the MCAI bridge; AI and in-game commands remain available.", exception);
            bridgeServer = null;
        }
    }

    /**
     * Swaps the field out under the same lock as startBridge and then closes the old server; with
     * no bridge running it does nothing.
     */
    private synchronized void stopBridge() {
        BridgeServer current = bridgeServer;
        bridgeServer = null;
        if (current != null) {
            current.close();
        }
    }

    /**
     * Rereads config.yml, publishes a new settings snapshot, and pushes it into the existing file,
     * executor and AI services instead of rebuilding them. Only the policy is replaced, and the
     * executor is given the new one. A running bridge just receives the new settings and keeps its
     * token, host and port, so those need a restart. A stopped bridge is started with a freshly
     * resolved token.
     */
    public void reloadRuntimeSettings() {
        reloadConfig();
        PluginSettings updated = PluginSettings.load(this);
        if (updated.allowAnyConsoleCommand) {
            getLogger().warning("Broad console access is enabled; the hard deny list still applies.");
        }
        if (updated.allowAnyPath) {
            getLogger().warning("Remote file any-path access is enabled; keep the bridge loopback and protect the token.");
        }
        settings = updated;
        FileService currentFiles = fileService;
        if (currentFiles != null) {
            currentFiles.updateSettings(updated, getDataFolder().toPath(),
                getDataFolder().toPath().resolve("config.yml"),
                getDataFolder().toPath().resolve("audit.log"),
                tokenFilePath(updated));
        }
        actionPolicy = new ActionPolicy(updated);
        ActionExecutor currentExecutor = actionExecutor;
        if (currentExecutor != null) {
            currentExecutor.setPolicy(actionPolicy);
        }
        AiService currentAi = aiService;
        if (currentAi != null) {
            currentAi.updateSettings(updated);
        }
        // Read once so the three-way choice below tests a single value.
        BridgeServer currentBridge = bridgeServer;
        if (!updated.bridgeEnabled) {
            stopBridge();
        } else if (currentBridge == null) {
            try {
                // A token failure during reload only logs: the bridge stays off while the other
                // new settings stay in force.
                startBridge(resolveBridgeToken(updated));
            } catch (IOException exception) {
                getLogger().log(Level.SEVERE, "Could not prepare the MCAI bridge token during reload.", exception);
            }
        } else {
            currentBridge.updateSettings(updated);
        }
        // audit is null after onDisable or a failed enable, so the event is skipped then.
        if (audit != null) {
            audit.event("reload", updated.describeForStatus());
        }
        getLogger().info("MCAI settings reloaded. Restart required for bridge host/port/token changes.");
    }

    /**
     * Returns true when the task ran now or was queued for a later tick, so true does not mean it
     * has finished. On the main thread it runs inline. Bukkit's scheduler throws
     * IllegalStateException for a disabled plugin, which is reported as false.
     */
    public boolean runOnMainThread(Runnable task) {
        if (!isEnabled()) {
            return false;
        }
        if (Bukkit.isPrimaryThread()) {
            task.run();
            return true;
        }
        try {
            Bukkit.getScheduler().runTask(this, task);
            return true;
        } catch (IllegalStateException exception) {
            return false;
        }
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order. Uptime is clamped at zero; with startedAt
     * = 10000 and now = 75500 it reports 65 seconds.
     */
    public Map<String, Object> serverStatusData() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("onlinePlayers", Bukkit.getOnlinePlayers().size());
        data.put("maxPlayers", Bukkit.getMaxPlayers());
        data.put("version", Bukkit.getVersion());
        data.put("bukkitVersion", Bukkit.getBukkitVersion());
        data.put("motd", Bukkit.getServer().getMotd());
        data.put("onlineMode", Bukkit.getOnlineMode());
        data.put("uptimeSeconds", Math.max(0, (System.currentTimeMillis() - startedAt) / 1000));
        data.put("worlds", Bukkit.getWorlds().stream().map(WorldInfo::getName).toList());
        return data;
    }

    /**
     * Builds one map per online player with name, UUID string, ping and world name, in the order
     * Bukkit returns them.
     */
    public Map<String, Object> playerStatusData() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("players", Bukkit.getOnlinePlayers().stream().map(player -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", player.getName());
            item.put("uuid", player.getUniqueId().toString());
            item.put("ping", player.getPing());
            item.put("world", player.getWorld().getName());
            return item;
        }).toList());
        return data;
    }

    /**
     * Builds three lines: AI and bridge state with the model, player count with uptime, and the
     * policy description.
     */
    public String statusText() {
        PluginSettings current = settings;
        StringBuilder result = new StringBuilder();
        result.append("MCAI ").append(current.aiEnabled ? "AI enabled" : "AI disabled")
            .append(" | bridge ").append(current.bridgeEnabled ? "configured" : "disabled")
            .append(" | model ").append(current.aiModel).append('\n');
        result.append("Players: ").append(Bukkit.getOnlinePlayers().size()).append('/').append(Bukkit.getMaxPlayers())
            .append(" | Uptime: ").append(formatDuration(System.currentTimeMillis() - startedAt)).append('\n');
        result.append("Action policy: ").append(actionPolicy.policyDescription());
        return result.toString();
    }

    public PluginSettings settings() {
        return settings;
    }

    public ActionPolicy actionPolicy() {
        return actionPolicy;
    }

    public ActionExecutor actionExecutor() {
        return actionExecutor;
    }

    public FileService fileService() {
        return fileService;
    }

    /**
     * Trims the command and strips any number of leading slashes, so " // say hi" becomes "say
     * hi". The normalized text is what the current policy checks as a console command and what
     * Bukkit runs as the console sender. Returns false for blank input or a policy rejection, and
     * otherwise passes on Bukkit's result.
     */
    public boolean dispatchConsoleCommand(String command) {
        if (command == null || command.isBlank()) {
            return false;
        }
        String normalized = command.trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        if (normalized.isBlank()) {
            return false;
        }
        ActionPolicy currentPolicy = actionPolicy;
        if (currentPolicy != null
            && !currentPolicy.validate(ActionPolicy.CONSOLE_COMMAND, Map.of("command", normalized)).valid()) {
            return false;
        }
        return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), normalized);
    }

    public AiService aiService() {
        return aiService;
    }

    public AuditLog audit() {
        return audit;
    }

    public ProposalStore proposals() {
        return proposals;
    }

    /**
     * Takes the first source that is present: a non-blank MCAI_BRIDGE_TOKEN environment variable
     * (trimmed), then bridge.token, then the token file. Every source must pass the length check.
     * Symbolic links anywhere below the data folder are refused, and a token path that exists but
     * is not a regular file fails.
     */
    private String resolveBridgeToken(PluginSettings current) throws IOException {
        String environment = System.getenv("MCAI_BRIDGE_TOKEN");
        if (environment != null && !environment.isBlank()) {
            return validateBridgeToken(environment.trim());
        }
        if (!current.configuredBridgeToken.isBlank()) {
            return validateBridgeToken(current.configuredBridgeToken);
        }
        Path tokenPath = tokenFilePath(current);
        rejectSymbolicLinkComponents(tokenPath);
        if (Files.exists(tokenPath, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isRegularFile(tokenPath, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("MCAI token path is not a regular file: " + tokenPath);
            }
            restrictTokenPermissions(tokenPath);
            String existing = Files.readString(tokenPath, StandardCharsets.UTF_8).trim();
            if (!existing.isBlank()) {
                return validateBridgeToken(existing);
            }
        }
        // 32 random bytes encoded as unpadded URL-safe Base64 give 43 characters, inside the 16 to
        // 4096 range that validateBridgeToken accepts.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String generated = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        // Links are checked again after createDirectories, because the parent folders may only now
        // exist.
        Files.createDirectories(tokenPath.getParent());
        rejectSymbolicLinkComponents(tokenPath);
        // CREATE_NEW never overwrites a file. If another writer created the file first, its
        // contents are read and validated instead of the generated value.
        try {
            Files.writeString(
                tokenPath,
                generated + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
            );
        } catch (FileAlreadyExistsException ignored) {
            String existing = Files.readString(tokenPath, StandardCharsets.UTF_8).trim();
            return validateBridgeToken(existing);
        }
        // Permissions are narrowed only after the write succeeds.
        restrictTokenPermissions(tokenPath);
        return generated;
    }

    /**
     * Length must be between 16 and 4096 inclusive; a 15-character environment value throws and,
     * during onEnable, disables the plugin.
     */
    private String validateBridgeToken(String token) throws IOException {
        if (token.length() < 16 || token.length() > 4096) {
            throw new IOException("MCAI bridge token must contain between 16 and 4096 characters.");
        }
        return token;
    }

    /**
     * Resolves bridge.token-file against the absolute, normalized data folder, with token.txt used
     * for null settings or a blank name. A name that normalizes outside the folder, such as
     * "../t.txt" or an absolute path elsewhere, logs a warning and falls back to token.txt in the
     * folder.
     */
    private Path tokenFilePath(PluginSettings current) {
        Path base = getDataFolder().toPath().toAbsolutePath().normalize();
        String configured = current == null || current.tokenFile.isBlank() ? "token.txt" : current.tokenFile;
        Path candidate = base.resolve(configured).normalize();
        if (!candidate.startsWith(base)) {
            getLogger().warning("bridge.token-file escaped the plugin data folder; using token.txt instead.");
            return base.resolve("token.txt");
        }
        return candidate;
    }

    /**
     * Walks from the data folder one name at a time and tests each prefix; for base/keys/token.txt
     * it checks base/keys and then base/keys/token.txt. isSymbolicLink does not follow the final
     * link, so a link at any step is caught. The data folder itself is not tested.
     */
    private void rejectSymbolicLinkComponents(Path candidate) throws IOException {
        Path base = getDataFolder().toPath().toAbsolutePath().normalize();
        Path relative = base.relativize(candidate.toAbsolutePath().normalize());
        Path cursor = base;
        for (Path part : relative) {
            cursor = cursor.resolve(part);
            if (Files.isSymbolicLink(cursor)) {
                throw new IOException("MCAI token path contains a symbolic link: " + cursor);
            }
        }
    }

    /**
     * Sets owner read and write only. Filesystems without POSIX attributes throw
     * UnsupportedOperationException, which is logged as a warning rather than failing.
     */
    private void restrictTokenPermissions(Path tokenPath) {
        try {
            Files.setPosixFilePermissions(tokenPath, EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE
            ));
        } catch (UnsupportedOperationException | IOException ignored) {
            getLogger().warning("Could not restrict token-file permissions on this filesystem; protect the file manually.");
        }
    }

    /**
     * Shows the two largest non-zero units, except that days include hours and minutes. For
     * example, 90061000 ms gives "1d 1h 1m", 3725000 gives "1h 2m", 65000 gives "1m 5s", and a
     * negative value gives "0s".
     */
    private static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long remaining = seconds % 60;
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + remaining + "s";
        }
        return remaining + "s";
    }
}
