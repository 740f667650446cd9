// Paper 服务器的替身 (stand-in), 见 README
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");

    private final PluginManager pluginManager = new PluginManager();
    private final Set<String> ops = new HashSet<>();
    private final PrintStream out;
    private JavaPlugin plugin;

    private Server(PrintStream out) {
        this.out = out;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        run(new File(args[0]), new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
                new PrintStream(System.out, true, StandardCharsets.UTF_8));
    }

    // 参数为插件 jar (或 classes 目录); 逐行处理输入: "NAME: TEXT" 为玩家的输入, "op NAME" 使其为 op, 其他为控制台命令
    public static void run(File jar, BufferedReader in, PrintStream out) throws Exception {
        Server server = new Server(out);
        server.load(jar);
        CommandSender console = new CommandSender(server, "CONSOLE");
        for (String line; (line = in.readLine()) != null; ) {
            Matcher matcher = PLAYER_LINE.matcher(line);
            if (matcher.matches()) {
                new Player(server, matcher.group(1)).chat(matcher.group(2));
            } else if (line.startsWith("op ")) {
                server.ops.add(line.substring(3));
            } else {
                server.dispatch(console, line);
            }
        }
        server.plugin.onDisable();
    }

    // 数据目录为 <jar 所在目录>/<插件名>/
    private void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream stream = loader.findResource("plugin.yml").openStream()) {
            description = new org.yaml.snakeyaml.Yaml().load(stream);
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        File dataFolder = new File(jar.getAbsoluteFile().getParentFile(), (String) description.get("name"));
        plugin.init(this, loader, description, dataFolder);
        plugin.onEnable();
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    // 玩家的一行输入: "/" 开头为命令, 其他为聊天
    public void chat(Player player, String text) {
        if (text.startsWith("/")) {
            if (!pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                dispatch(player, text.substring(1));
            }
        } else {
            // The event is fired on the calling thread and printed at once as "<name> " plus the
            // serialized message, not through a chat renderer as Paper's AsyncChatEvent provides.
            AsyncChatEvent event = pluginManager.callEvent(new AsyncChatEvent(Component.text(text)));
            if (!event.isCancelled()) {
                print("<" + player.getName() + "> ", event.message());
            }
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        // Only commands that the plugin's plugin.yml declares are found. Unlike a real Paper
        // server there are no built-in commands such as /say, so those get the unknown-command
        // reply.
        PluginCommand command = plugin.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("未知命令: " + parts[0]));
        } else {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    void broadcast(Component message) {
        print("", message);
    }

    public void print(String prefix, Component message) {
        out.println(prefix + MiniMessage.miniMessage().serialize(message));
    }
}
