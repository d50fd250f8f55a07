package site.zenrovel.mcai;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-address sliding window of one minute. Only allowed requests are counted. Every call drops
 * the times that have left the window, and an address with none left is forgotten, so entries do
 * not pile up. Synchronized because the bridge's HTTP threads call it at once.
 */
final class RateLimiter {
    private static final long WINDOW_MILLIS = 60_000L;

    private final Map<String, Deque<Long>> requests = new HashMap<>();
    private volatile int limit;

    RateLimiter(int limit) {
        this.limit = limit;
    }

    /**
     * A lower limit applies to the requests already counted, so an address over it waits until
     * enough of them leave the window.
     */
    void updateLimit(int limit) {
        this.limit = limit;
    }

    synchronized boolean allow(String address, long nowMillis) {
        long windowStart = nowMillis - WINDOW_MILLIS;
        requests.values().removeIf(times -> {
            while (!times.isEmpty() && times.peekFirst() <= windowStart) {
                times.removeFirst();
            }
            return times.isEmpty();
        });
        Deque<Long> times = requests.computeIfAbsent(address, key -> new ArrayDeque<>());
        if (times.size() >= limit) {
            return false;
        }
        times.addLast(nowMillis);
        return true;
    }
}
