// Paper 服务器的替身 (stand-in), 见 README
package org.bukkit;

import net.kyori.adventure.text.Component;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static void broadcast(Component message) {
        // This returns nothing, unlike Paper's broadcast, which returns a recipient count.
        server.broadcast(message);
    }
}
