/*
 * Checks that a proposal leaves the pending state exactly once. The first approval or rejection
 * returns true, and every later call returns false and leaves the status, approver and result as
 * the first call set them.
 */
package site.zenrovel.mcai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ActionProposalTest {

    @Test
    void approvalAndRejectionTakeOnlyAPendingProposal() {
        ActionProposal approved = new ActionProposal("op", "broadcast hi", "broadcast", Map.of("message", "hi"), "");
        assertTrue(approved.transitionToRunning("op"));
        // A second approval by a different user fails and approvedBy stays "op".
        assertFalse(approved.transitionToRunning("other"));
        assertFalse(approved.reject("other", "too late"));
        assertEquals(ActionProposal.RUNNING, approved.status());
        assertEquals("op", approved.approvedBy());

        ActionProposal rejected = new ActionProposal("op", "broadcast hi", "broadcast", Map.of("message", "hi"), "");
        assertTrue(rejected.reject("op", "no"));
        assertFalse(rejected.reject("op", "again"));
        assertFalse(rejected.transitionToRunning("op"));
        assertEquals(ActionProposal.REJECTED, rejected.status());
        assertEquals("no", rejected.result());
    }
}
