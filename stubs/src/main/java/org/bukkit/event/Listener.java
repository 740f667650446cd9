// Paper 服务器的替身 (stand-in), 见 README
package org.bukkit.event;

public interface Listener {
}
