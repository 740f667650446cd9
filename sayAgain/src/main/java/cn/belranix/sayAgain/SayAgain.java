/*
 * Tracks the most recent plain-text chat or /say message and, when the next message repeats it
 * exactly, appends a clickable, coloured "[+n]" tag, with the colour picked from configured
 * thresholds. Chat events and intercepted /say commands both pass through processMessage, which
 * shares lastMessage and repeatCount across threads; any different message resets the count.
 * Clicking the tag runs /plusone, which makes the clicking player chat the stored message.
 * onEnable calls loadConfig to fill the threshold and colour arrays that getColorForCount reads,
 * and /sayagain reload rebuilds them.
 */
package cn.belranix.sayAgain;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class SayAgain extends JavaPlugin implements Listener {


    // 记录最后一条消息
    private volatile String lastMessage = null;

    // 记录重复次数 (使用原子计数器保证线程安全)
    private final AtomicInteger repeatCount = new AtomicInteger(0);
    /**
     * Kept sorted ascending after loadConfig, with colors[i] paired to thresholds[i]; loadConfig
     * replaces both arrays together.
     */
    private int[] thresholds;
    private TextColor[] colors;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so loadConfig below has a file to
        // read.
        saveDefaultConfig();
        loadConfig();


        // 注册事件监听器
        getServer().getPluginManager().registerEvents(this, this);

        // 注册命令执行器
        if (getCommand("plusone") != null) {
            // lastMessage is read once into a local so that a concurrent chat update cannot change
            // it between the checks and player.chat; text starting with "/" is skipped because
            // player.chat would run it as a command.
            getCommand("plusone").setExecutor((sender, command, label, args) -> {
                if (sender instanceof Player player) {
                    // 获取要复读的纯文本消息
                    String msgToRepeat = lastMessage;

                    // / 开头会被当作命令执行, 不复读
                    if (msgToRepeat != null && !msgToRepeat.isEmpty() && !msgToRepeat.startsWith("/")) {
                        // 让玩家发送该消息
                        player.chat(msgToRepeat);
                    }
                }

                // Returning true even for non-player senders stops Bukkit from printing the
                // command's usage text.
                return true;
            });
        }

        // 注册/sayagain命令
        if (getCommand("sayagain") != null) {
            getCommand("sayagain").setExecutor((sender, command, label, args) -> {
                if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                    // 检查权限
                    if (sender.hasPermission("sayagain.reload")) {
                        // The file must be reread from disk before loadConfig runs, or loadConfig
                        // would rebuild the arrays from the stale in-memory config.
                        reloadConfig();
                        loadConfig();
                        sender.sendMessage(Component.text("当前颜色配置: " + Arrays.toString(colors)).color(NamedTextColor.GRAY));
                        sender.sendMessage(Component.text("SayAgain插件配置已重载!").color(NamedTextColor.GREEN));
                        return true;
                    } else {
                        sender.sendMessage(Component.text("你没有权限执行此操作").color(NamedTextColor.RED));
                        return true;
                    }
                }

                sender.sendMessage(Component.text("使用方法: /sayagain reload").color(NamedTextColor.GRAY));
                return true;
            });
        }
    }

    // 监听正常聊天
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // 获取纯文本用于比对，忽略样式
        String currentMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
        // A null result means the message is new, so the event keeps its original message
        // untouched.
        Component processed = processMessage(currentMessage, event.message());
        
        if (processed != null) {
            event.message(processed);
        }
    }

    // 拦截并接管 /say 指令
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String cmd = event.getMessage();
        // 需要原版 say 权限
        if (cmd.startsWith("/say ") && event.getPlayer().hasPermission("minecraft.command.say")) {
            // 取消原版 say 指令执行
            event.setCancelled(true);
            
            // Strips the five-character "/say " prefix, so "/say hi" yields "hi", the same text a
            // chat "hi" would be compared as.
            String currentMessage = cmd.substring(5);
            
            // 构建 "[玩家名] 消息" 格式的基础消息
            Component original = Component.text("[" + event.getPlayer().getName() + "] " + currentMessage);
            
            // The vanilla command was cancelled above, so the plugin broadcasts either the tagged
            // or the plain version itself.
            Component processed = processMessage(currentMessage, original);
            if (processed != null) {
                Bukkit.broadcast(processed);
            } else {
                Bukkit.broadcast(original);
            }
        }
    }

    /**
     * Example: "hi" is stored with count 0; a second "hi" raises count to 1 and appends " [+1]"; a
     * third gives " [+2]"; then "yo" replaces lastMessage and resets count to 0. Whitespace-only
     * text always takes the else branch, so it is stored and resets the count.
     */
    private Component processMessage(String currentMessage, Component baseComponent) {
        // 检测到复读
        // 判断是否复读，排除纯空格消息
        if (lastMessage != null && currentMessage.equals(lastMessage) && !currentMessage.trim().isEmpty()) {
            // 增加复读计数
            int count = repeatCount.incrementAndGet();

            // 创建HoverEvent
            Component hoverComponent = Component.text("点击复读此消息 (当前已 +" + count + ")");

            // 创建组件并应用点击和悬停事件
            TextComponent plusOne = Component.text(" ")
                    .append(Component.text("[+" + count + "]")
                            .color(getColorForCount(count))
                            // 点击时执行/plusone
                            .clickEvent(ClickEvent.runCommand("/plusone"))
                            // 悬停时显示提示
                            .hoverEvent(HoverEvent.showText(hoverComponent)));

            // 添加到消息末尾
            return baseComponent.append(plusOne);
        } else {
            // 新消息或不同消息
            lastMessage = currentMessage; // 记录纯文本
            repeatCount.set(0); // 重置计数
            return null; // 返回 null 代表不需要修改，直接用原消息
        }
    }

    /**
     * Scans from the highest threshold down and returns the colour of the first one not above
     * count. With thresholds [2,4,6], count 5 gets colors[1], and count 1 matches none and falls
     * back to colors[0].
     */
    private TextColor getColorForCount(int count) {
        // 找到最接近但不大于count的threshold
        for (int i = thresholds.length - 1; i >= 0; i--) {
            if (count >= thresholds[i]) {
                return colors[i];
            }
        }
        // 如果没有找到合适的阈值,使用第一个颜色
        return colors[0];
    }

    private void loadConfig() {
        FileConfiguration config = getConfig();
        // Each list entry is a map expected to hold "threshold" and "color" keys.
        List<Map<?, ?>> colorConfigs = config.getMapList("colors");

        int size = colorConfigs.size();
        if (size == 0) {
            // 配置为空时保留现有设置
            return;
        }

        // 初始化数组
        thresholds = new int[size];
        colors = new TextColor[size];

        // 填充数据
        for (int i = 0; i < size; i++) {
            Map<?, ?> colorConfig = colorConfigs.get(i);

            // 安全地获取threshold和color值
            Object thresholdObj = colorConfig.get("threshold");
            Object colorObj = colorConfig.get("color");

            // A missing or non-integer threshold defaults to (i+1)*2, so the third entry gets 6; a
            // missing or non-string colour becomes "GREEN".
            int threshold = thresholdObj instanceof Integer ? (Integer) thresholdObj : (i + 1) * 2;
            String colorStr = colorObj instanceof String ? (String) colorObj : "GREEN";

            thresholds[i] = threshold;
            colors[i] = parseNamedTextColor(colorStr);
        }

        // 使用冒泡排序对阈值进行升序排列，并同步调整颜色顺序
        for (int i = 0; i < thresholds.length - 1; i++) {
            for (int j = 0; j < thresholds.length - 1 - i; j++) {
                if (thresholds[j] > thresholds[j + 1]) {
                    // 交换阈值
                    int tempThreshold = thresholds[j];
                    thresholds[j] = thresholds[j + 1];
                    thresholds[j + 1] = tempThreshold;

                    // 交换对应的颜色
                    TextColor tempColor = colors[j];
                    colors[j] = colors[j + 1];
                    colors[j + 1] = tempColor;
                }
            }
        }
    }

    private TextColor parseNamedTextColor(String colorName) {
        try {
            // Names are lower-cased before lookup, so "Red" and "RED" both match "red".
            TextColor color = NamedTextColor.NAMES.keyToValue().get(colorName.toLowerCase());
            // 未知的颜色名称按无法识别处理
            if (color == null) {
                // Routes unknown names into the same catch as other failures, so every
                // unrecognised value logs a warning and falls back to green.
                throw new IllegalArgumentException(colorName);
            }
            return color;
        } catch (Exception e) {
            getLogger().warning("无法识别的颜色名称: " + colorName + ", 使用默认颜色 GREEN");
            return NamedTextColor.GREEN;
        }
    }



    /**
     * No cleanup is done; the in-memory last message and count are simply dropped.
     */
    @Override
    public void onDisable() {

    }
}
