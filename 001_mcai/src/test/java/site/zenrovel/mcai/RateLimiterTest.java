package site.zenrovel.mcai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RateLimiterTest {

    @Test
    void allowsTheLimitPerAddressWithinOneMinute() {
        RateLimiter limiter = new RateLimiter(2);
        assertTrue(limiter.allow("127.0.0.1", 0));
        assertTrue(limiter.allow("127.0.0.1", 1_000));
        assertFalse(limiter.allow("127.0.0.1", 2_000));
        assertTrue(limiter.allow("127.0.0.2", 2_000));
        // The request at 0 has left the window; the one at 1000 has not.
        assertTrue(limiter.allow("127.0.0.1", 60_001));
        assertFalse(limiter.allow("127.0.0.1", 60_500));
    }

    @Test
    void updatedLimitHoldsAtOnce() {
        RateLimiter limiter = new RateLimiter(1);
        assertTrue(limiter.allow("127.0.0.1", 0));
        assertFalse(limiter.allow("127.0.0.1", 1));
        limiter.updateLimit(3);
        assertTrue(limiter.allow("127.0.0.1", 2));
        assertTrue(limiter.allow("127.0.0.1", 3));
        assertFalse(limiter.allow("127.0.0.1", 4));
    }
}
