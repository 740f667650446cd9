// Paper 服务器的替身 (stand-in), 见 README
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private URLClassLoader loader;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    // 由服务器在 onEnable 之前调用
    public final void init(Server server, URLClassLoader loader, Map<String, Object> description, File dataFolder) {
        this.server = server;
        this.loader = loader;
        configFile = new File(dataFolder, "config.yml");
        logger = Logger.getLogger((String) description.get("name"));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(name -> commands.put((String) name, new PluginCommand()));
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    // 只有 plugin.yml 声明的命令才有, 其他为 null
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    // 数据目录中没有 config.yml 时, 复制 jar 中的那份
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        configFile.getParentFile().mkdirs();
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        // Only the file is read; Bukkit's reloadConfig also sets the jar's config.yml as defaults,
        // so keys missing here are simply absent.
        config = new FileConfiguration(configFile);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
}
