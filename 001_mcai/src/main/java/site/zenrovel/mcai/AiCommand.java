/*
 * Handles the /mcai command and its tab completion, dispatching on the first argument to show
 * status, send a question to the AI service, list proposals, approve or reject one, or reload
 * settings. Each branch checks its own permission first (use, approve or admin). Every path
 * returns true, so the platform never prints its own usage text. Asking and approving are
 * asynchronous: they take a future from the plugin's service or executor and report back through
 * runOnMainThread. Rejecting acts on the proposal at once and is audited when an audit sink
 * exists.
 */
package site.zenrovel.mcai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

final class AiCommand implements CommandExecutor, TabCompleter {
    private final MCAIPlugin plugin;

    AiCommand(MCAIPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments, or the word help, shows the command list; an unknown subcommand falls
        // through to the same help at the end.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (subcommand.equals("status")) {
            if (!hasUse(sender)) return true;
            plugin.runOnMainThread(() -> sendMultiline(sender, plugin.statusText()));
            return true;
        }
        if (subcommand.equals("ask")) {
            if (!hasUse(sender)) return true;
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /mcai ask <question>");
                return true;
            }
            // All words after ask are rejoined with spaces to rebuild the question, and trim
            // removes padding at the ends.
            String question = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
            sender.sendMessage(ChatColor.GRAY + "MCAI is thinking...");
            AiService service = plugin.aiService();
            if (service == null) {
                sender.sendMessage(ChatColor.RED + "MCAI is not available.");
                return true;
            }
            String actor = sender.getName();
            // The future may complete off the main thread, so the whole reply, including an error,
            // is sent from inside runOnMainThread; the actor name is captured before the call.
            service.ask(actor, question).whenComplete((result, error) -> plugin.runOnMainThread(() -> {
                if (error != null) {
                    sender.sendMessage(ChatColor.RED + "AI request failed: " + safeMessage(error));
                    return;
                }
                sendMultiline(sender, ChatColor.AQUA + result.reply);
                // Proposals still pending get an approve hint with their id; any other status,
                // such as one already run, is shown as it is.
                for (ActionProposal proposal : result.proposals) {
                    if (ActionProposal.PENDING.equals(proposal.status())) {
                        sender.sendMessage(ChatColor.YELLOW + "Proposal " + proposal.id() + ": " + proposal.type() + " (use /mcai approve " + proposal.id() + ")");
                    } else {
                        sender.sendMessage(ChatColor.GREEN + "Proposal " + proposal.id() + ": " + proposal.type() + " (" + proposal.status() + ")");
                    }
                }
                for (String rejected : result.rejected) {
                    sender.sendMessage(ChatColor.RED + rejected);
                }
            }));
            return true;
        }
        if (subcommand.equals("proposals")) {
            if (!hasUse(sender)) return true;
            // Only the literal word all, in any case, widens the listing. Any other second word,
            // including the tab-completed pending, keeps the default call with true as the first
            // argument. Both ways are capped at 20 entries.
            boolean all = args.length > 1 && args[1].equalsIgnoreCase("all");
            List<ActionProposal> list = plugin.proposals().list(!all, 20);
            if (list.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "No matching proposals.");
                return true;
            }
            sender.sendMessage(ChatColor.AQUA + "MCAI proposals:");
            for (ActionProposal proposal : list) {
                sender.sendMessage(ChatColor.YELLOW + proposal.id() + " " + ChatColor.GRAY + proposal.status() + " " + ChatColor.WHITE + proposal.type() + " " + formatArguments(proposal.arguments()));
            }
            return true;
        }
        if (subcommand.equals("approve")) {
            if (!hasApprove(sender)) return true;
            // Exactly one id is required; extra words are treated as a usage error rather than
            // ignored.
            if (args.length != 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /mcai approve <proposal-id>");
                return true;
            }
            ActionProposal proposal = plugin.proposals().get(args[1]);
            if (proposal == null) {
                sender.sendMessage(ChatColor.RED + "Proposal not found.");
                return true;
            }
            sender.sendMessage(ChatColor.GRAY + "Executing proposal " + proposal.id() + "...");
            // This branch does not check the proposal's status itself. It relays the executor's
            // result message, green on success and red otherwise, or the exception text through
            // safeMessage.
            plugin.actionExecutor().execute(proposal, sender.getName()).whenComplete((result, error) -> plugin.runOnMainThread(() -> {
                if (error != null) {
                    sender.sendMessage(ChatColor.RED + "Execution failed: " + safeMessage(error));
                } else if (result.success) {
                    sender.sendMessage(ChatColor.GREEN + result.message);
                } else {
                    sender.sendMessage(ChatColor.RED + result.message);
                }
            }));
            return true;
        }
        if (subcommand.equals("reject")) {
            if (!hasApprove(sender)) return true;
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /mcai reject <proposal-id> [reason]");
                return true;
            }
            ActionProposal proposal = plugin.proposals().get(args[1]);
            if (proposal == null) {
                sender.sendMessage(ChatColor.RED + "Proposal not found.");
                return true;
            }
            // Words after the id form the reason, so /mcai reject abc too risky gives the reason
            // too risky; with no extra words the default text is used.
            String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "Rejected by operator";
            // reject returns false once the proposal has left pending, so a proposal already
            // handled by someone else is reported and not audited again.
            boolean rejected = proposal.reject(sender.getName(), reason);
            if (rejected) {
                if (plugin.audit() != null) plugin.audit().action(proposal, sender.getName(), "rejected", reason);
                sender.sendMessage(ChatColor.GREEN + "Proposal rejected.");
            } else {
                sender.sendMessage(ChatColor.RED + "Proposal is no longer pending.");
            }
            return true;
        }
        if (subcommand.equals("reload")) {
            if (!sender.hasPermission("mcai.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to reload MCAI.");
                return true;
            }
            plugin.reloadRuntimeSettings();
            sender.sendMessage(ChatColor.GREEN + "MCAI settings reloaded. Restart for bridge host/port/token changes.");
            return true;
        }
        sendHelp(sender);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A sender without mcai.use is offered nothing; hasUse is not used because it sends the
        // denial message, which would come on every Tab.
        if (!sender.hasPermission("mcai.use")) return List.of();
        // The first argument completes from the fixed subcommand list, so typing re offers reject
        // and reload.
        if (args.length == 1) {
            return filter(List.of("status", "ask", "proposals", "approve", "reject", "reload", "help"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("proposals")) {
            return filter(List.of("pending", "all"), args[1]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("approve") || args[0].equalsIgnoreCase("reject"))) {
            List<String> ids = new ArrayList<>();
            // Id suggestions come from the same list call as the default proposals listing, so at
            // most 20 ids are offered.
            for (ActionProposal proposal : plugin.proposals().list(true, 20)) ids.add(proposal.id());
            return filter(ids, args[1]);
        }
        return List.of();
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "MCAI commands:");
        sender.sendMessage(ChatColor.YELLOW + "/mcai status" + ChatColor.GRAY + " - show status");
        sender.sendMessage(ChatColor.YELLOW + "/mcai ask <question>" + ChatColor.GRAY + " - ask the AI");
        sender.sendMessage(ChatColor.YELLOW + "/mcai proposals [all]" + ChatColor.GRAY + " - list proposals");
        sender.sendMessage(ChatColor.YELLOW + "/mcai approve <id>" + ChatColor.GRAY + " - approve an action");
        sender.sendMessage(ChatColor.YELLOW + "/mcai reject <id> [reason]" + ChatColor.GRAY + " - reject an action");
        sender.sendMessage(ChatColor.YELLOW + "/mcai reload" + ChatColor.GRAY + " - reload configuration");
    }

    private boolean hasUse(CommandSender sender) {
        if (sender.hasPermission("mcai.use")) return true;
        sender.sendMessage(ChatColor.RED + "You do not have permission to use MCAI.");
        return false;
    }

    private boolean hasApprove(CommandSender sender) {
        if (sender.hasPermission("mcai.approve")) return true;
        sender.sendMessage(ChatColor.RED + "You do not have permission to approve MCAI actions.");
        return false;
    }

    private static String formatArguments(Map<String, String> arguments) {
        // Each pair prints as key=value, joined by commas; values over 80 characters are cut to 80
        // plus an ellipsis. Pair order follows the map's iteration, which Map.copyOf leaves
        // unspecified.
        if (arguments.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        arguments.forEach((key, value) -> {
            if (!result.isEmpty()) result.append(", ");
            result.append(key).append('=').append(value.length() > 80 ? value.substring(0, 80) + "…" : value);
        });
        return result.toString();
    }

    private static void sendMultiline(CommandSender sender, String text) {
        if (text == null || text.isBlank()) return;
        // Splitting on \R handles any line-break style, and the limit -1 keeps empty lines,
        // including trailing ones, so blank lines in the reply are kept.
        String[] lines = text.split("\\R", -1);
        int count = 0;
        for (String line : lines) {
            // At most 20 lines are sent. The 21st line sends one ellipsis and stops, so a 25-line
            // reply shows 20 lines plus the ellipsis, while a reply of exactly 20 lines shows no
            // ellipsis. Each line is also capped at 300 characters.
            if (count++ >= 20) {
                sender.sendMessage(ChatColor.GRAY + "…");
                break;
            }
            sender.sendMessage(line.length() > 300 ? line.substring(0, 300) + "…" : line);
        }
    }

    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        // Falls back to the exception's class name when there is no message, turns line breaks
        // into spaces so it fits one chat line, and caps it at 300 characters.
        if (message == null || message.isBlank()) message = error.getClass().getSimpleName();
        message = message.replace('\n', ' ').replace('\r', ' ');
        return message.length() > 300 ? message.substring(0, 300) : message;
    }

    private static List<String> filter(List<String> values, String prefix) {
        // Matches prefixes without regard to case and keeps the input order; a null prefix matches
        // every value.
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(value);
        }
        return result;
    }
}
