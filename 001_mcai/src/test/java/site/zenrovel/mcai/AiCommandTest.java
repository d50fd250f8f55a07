/*
 * Checks that tab completion for a sender lacking permission returns an empty list and sends
 * nothing. The anonymous CommandSender denies every permission and records any message sent to it.
 */
package site.zenrovel.mcai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

class AiCommandTest {

    @Test
    void tabCompletionOffersNothingAndSendsNothingWithoutPermission() {
        List<String> messages = new ArrayList<>();
        CommandSender guest = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                messages.add(message);
            }

            @Override
            public String getName() {
                return "Guest";
            }

            @Override
            public boolean hasPermission(String permission) {
                return false;
            }
        };
        // AiCommand is built with null, so the permission check has to return before anything
        // touches that argument.
        assertEquals(List.of(), new AiCommand(null).onTabComplete(guest, null, "mcai", new String[] {"ap"}));
        assertEquals(List.of(), messages);
    }
}
