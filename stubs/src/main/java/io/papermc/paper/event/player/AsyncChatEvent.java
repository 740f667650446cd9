// Paper 服务器的替身 (stand-in), 见 README
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

/**
 * This stub carries only the message; Paper's event also holds the player and the viewers.
 */
public class AsyncChatEvent extends Event {
    private Component message;

    public AsyncChatEvent(Component message) {
        this.message = message;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }
}
