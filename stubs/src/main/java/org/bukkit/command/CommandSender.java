// Paper 服务器的替身 (stand-in), 见 README
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class CommandSender {
    protected final Server server;
    private final String name;

    public CommandSender(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // 控制台和 op 拥有全部权限; 其他玩家没有任何权限
    public boolean hasPermission(String permission) {
        return !(this instanceof Player) || server.isOp(name);
    }

    public void sendMessage(Component message) {
        // The message goes to the shared output, tagged "-> NAME: ", rather than only to this one
        // recipient.
        server.print("-> " + name + ": ", message);
    }
}
