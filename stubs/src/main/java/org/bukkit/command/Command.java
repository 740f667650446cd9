// Paper 服务器的替身 (stand-in), 见 README
package org.bukkit.command;

public abstract class Command {
}
