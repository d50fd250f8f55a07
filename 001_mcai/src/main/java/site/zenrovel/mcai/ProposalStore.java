/*
 * Keeps action proposals in memory in a concurrent map keyed by id, capped at a history size. When
 * an add pushes the map past the cap, the oldest proposals by creation time are dropped. Listing
 * can filter to pending proposals and returns the newest first, up to a clamped limit.
 */
package site.zenrovel.mcai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ProposalStore {

    private final Map<String, ActionProposal> proposals = new ConcurrentHashMap<>();
    private final int maxHistory;

    ProposalStore(int maxHistory) {
        // The cap is never below 50, so a requested 10 still keeps 50.
        this.maxHistory = Math.max(50, maxHistory);
    }

    void add(ActionProposal proposal) {
        // A proposal with an existing id replaces the earlier one.
        proposals.put(proposal.id(), proposal);
        trim();
    }

    ActionProposal get(String id) {
        return id == null ? null : proposals.get(id);
    }

    List<ActionProposal> list(boolean pendingOnly, int limit) {
        // The limit is clamped to between 1 and the cap: 0 becomes 1, and 1000 with a cap of 200
        // becomes 200.
        int safeLimit = Math.max(1, Math.min(limit, maxHistory));
        List<ActionProposal> result = new ArrayList<>();
        for (ActionProposal proposal : proposals.values()) {
            if (pendingOnly && !ActionProposal.PENDING.equals(proposal.status())) {
                continue;
            }
            result.add(proposal);
        }
        result.sort(Comparator.comparingLong(ActionProposal::createdAt).reversed());
        if (result.size() > safeLimit) {
            return new ArrayList<>(result.subList(0, safeLimit));
        }
        return result;
    }

    Map<String, Object> asListResponse(boolean pendingOnly, int limit) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (ActionProposal proposal : list(pendingOnly, limit)) {
            values.add(proposal.asMap());
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("ok", true);
        response.put("proposals", values);
        return response;
    }

    /**
     * Sorts a copy oldest first and removes only the excess; with 201 entries and a cap of 200,
     * just the oldest one goes.
     */
    private void trim() {
        if (proposals.size() <= maxHistory) {
            return;
        }
        List<ActionProposal> sorted = new ArrayList<>(proposals.values());
        sorted.sort(Comparator.comparingLong(ActionProposal::createdAt));
        int remove = sorted.size() - maxHistory;
        for (int i = 0; i < remove; i++) {
            proposals.remove(sorted.get(i).id());
        }
    }
}
