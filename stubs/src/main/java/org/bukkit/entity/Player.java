// Paper 服务器的替身 (stand-in), 见 README
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    public Player(Server server, String name) {
        super(server, name);
    }

    // 与输入 "NAME: TEXT" 相同
    public void chat(String message) {
        server.chat(this, message);
    }
}
