/*
 * Stand-in for the Paper server, the host program that loads MCAI; no Paper server can be had
 * here. Run as `java -jar stand-in-server.jar` in a server folder, which is the server root: it
 * loads plugins/*.jar, enables them, then runs the scheduler's tasks and the console's lines on
 * one main thread. Its own console commands: say, list, join <name> and quit <name> (stand-in
 * players, as no game client can connect), complete <command line> (what Tab would offer) and
 * stop. The console output also goes to logs/latest.log, as a server's does.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private static final Logger CONSOLE = Logger.getLogger("");

    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final BukkitScheduler scheduler = new BukkitScheduler(mainQueue::add);
    private final PluginManager pluginManager = new PluginManager();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<World> worlds = List.of(new World("world"));
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            CONSOLE.info(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private volatile Thread mainThread;
    private volatile boolean running = true;

    public static void main(String[] args) throws IOException {
        Server server = new Server();
        Bukkit.setServer(server);
        server.run();
        System.exit(0);
    }

    private void run() throws IOException {
        Files.createDirectories(Path.of("logs"));
        Handler output = consoleOutput(Path.of("logs", "latest.log"));
        mainThread = Thread.currentThread();
        CONSOLE.info("Starting stand-in server " + getVersion());
        pluginManager.loadPlugins(Path.of("plugins"));
        pluginManager.enablePlugins();
        Thread reader = new Thread(this::readConsole, "Console reader");
        reader.setDaemon(true);
        reader.start();
        CONSOLE.info("Done. Type stop to stop the server.");
        while (running) {
            try {
                mainQueue.take().run();
            } catch (InterruptedException exception) {
                running = false;
            } catch (Throwable throwable) {
                CONSOLE.log(Level.SEVERE, "A task on the main thread failed", throwable);
            }
        }
        CONSOLE.info("Stopping the server");
        pluginManager.disablePlugins();
        output.close();
    }

    /** Each console line is queued for the main thread, where it is dispatched by the console. */
    private void readConsole() {
        try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = input.readLine()) != null) {
                // Only leading blanks and slash go: a trailing space matters to `complete`.
                String command = line.stripLeading().replaceFirst("^/", "");
                if (!command.isBlank()) {
                    mainQueue.add(() -> dispatchCommand(console, command));
                }
            }
        } catch (IOException exception) {
            CONSOLE.log(Level.WARNING, "The console could not be read", exception);
        }
    }

    /** Every log record, the plugins' included, goes to standard output and to the log file. */
    private static Handler consoleOutput(Path logFile) throws IOException {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        PrintStream log = new PrintStream(new FileOutputStream(logFile.toFile()), true, StandardCharsets.UTF_8);
        Handler handler = new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                String line = getFormatter().format(record);
                stdout.print(line);
                log.print(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
                log.close();
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName();
                StringBuilder line = new StringBuilder(String.format("[%tT %s]: ", record.getMillis(), record.getLevel()))
                    .append(name == null || name.isEmpty() ? "" : "[" + name + "] ")
                    // Colour codes are stripped, as a console without colour shows them.
                    .append(formatMessage(record).replaceAll("\u00a7[0-9a-fk-or]", ""))
                    .append(System.lineSeparator());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(trace);
                }
                return line.toString();
            }
        });
        for (Handler existing : CONSOLE.getHandlers()) {
            CONSOLE.removeHandler(existing);
        }
        CONSOLE.addHandler(handler);
        return handler;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        players.removeIf(player -> !player.isOnline());
        return List.copyOf(players);
    }

    public int getMaxPlayers() {
        return 20;
    }

    public String getVersion() {
        return "StandIn-1.0.0 (MC: 1.21)";
    }

    public String getBukkitVersion() {
        return "1.21-R0.1-SNAPSHOT";
    }

    public String getMotd() {
        return "A Minecraft Server";
    }

    public boolean getOnlineMode() {
        return false;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public int broadcastMessage(String message) {
        CONSOLE.info(message);
        Collection<? extends Player> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        return online.size();
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * A plugin's command goes to its executor; otherwise the stand-in's own commands. An unknown
     * command returns false.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = pluginManager.getCommand(label);
        if (command != null) {
            return command.execute(sender, label, args);
        }
        switch (label) {
            case "say" -> broadcastMessage("[" + sender.getName() + "] " + String.join(" ", args));
            case "list" -> {
                Collection<? extends Player> online = getOnlinePlayers();
                sender.sendMessage("There are " + online.size() + " of a max of " + getMaxPlayers()
                    + " players online: " + String.join(", ", online.stream().map(Player::getName).toList()));
            }
            case "join" -> {
                if (args.length != 1 || getPlayerExact(args[0]) != null) {
                    sender.sendMessage("Usage: join <name of a player who is not online>");
                } else {
                    players.add(new Player(args[0], worlds.get(0)));
                    CONSOLE.info(args[0] + " joined the game");
                }
            }
            case "quit" -> {
                Player player = args.length == 1 ? getPlayerExact(args[0]) : null;
                if (player == null) {
                    sender.sendMessage("Usage: quit <name of an online player>");
                } else {
                    player.quit();
                }
            }
            case "complete" -> {
                // The words after the command name, the last one empty after a trailing space, as Tab
                // hands them on.
                String[] line = commandLine.split(" ", -1);
                PluginCommand target = line.length > 1 ? pluginManager.getCommand(line[1]) : null;
                List<String> offers = target == null ? List.of()
                    : target.tabComplete(sender, line[1], Arrays.copyOfRange(line, 2, line.length));
                sender.sendMessage("Completions: " + String.join(" ", offers));
            }
            case "stop" -> running = false;
            default -> {
                sender.sendMessage("Unknown command. Plugin commands and say, list, join, quit, complete, stop are known.");
                return false;
            }
        }
        return true;
    }
}
