package io.lorlato.api;

/**
 * Cancellation and deadline of a piece of work. A child from {@link #withBudget} has its own deadline
 * and is also cancelled when its parent is.
 */
public final class CancelToken {

    private final CancelToken parent;
    private final long deadline; // System.nanoTime() value; meaningless when !timed
    private final boolean timed;
    /**
     * Volatile, so a cancel from another thread is seen by the thread polling shouldStop.
     */
    private volatile boolean cancelled;

    private CancelToken(CancelToken parent, boolean timed, long deadline) {
        this.parent = parent;
        this.timed = timed;
        this.deadline = deadline;
    }

    /** A new token without a deadline that only {@link #cancel()} stops. */
    public static CancelToken none() {
        return new CancelToken(null, false, 0L);
    }

    public void cancel() {
        cancelled = true;
    }

    /** A child whose deadline is {@code budgetMs} from now and which follows this token's cancellation. */
    public CancelToken withBudget(long budgetMs) {
        // A negative budget counts as 0, and the child is expired at once. 250 ms becomes
        // 250_000_000 ns.
        return new CancelToken(this, true, System.nanoTime() + Math.max(0L, budgetMs) * 1_000_000L);
    }

    /** Cancelled explicitly, here or in a parent. */
    public boolean isCancelled() {
        return cancelled || (parent != null && parent.isCancelled());
    }

    /** This token's own deadline has passed. */
    public boolean isExpired() {
        // Comparing the difference stays correct when nanoTime wraps around. A parent's deadline
        // is not checked here, only its cancellation.
        return timed && System.nanoTime() - deadline >= 0;
    }

    public boolean shouldStop() {
        return isCancelled() || isExpired();
    }
}
