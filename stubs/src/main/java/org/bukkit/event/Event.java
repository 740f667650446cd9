// Paper 服务器的替身 (stand-in), 见 README
package org.bukkit.event;

public abstract class Event {
    /**
     * Every event here is cancellable, unlike Bukkit, where only Cancellable events are.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
