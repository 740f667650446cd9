package cn.belranix.sayAgain;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class SayAgain extends JavaPlugin implements Listener {
    // 以纯文本存储上一条消息
    private volatile String lastMessage = null;
    private final AtomicInteger repeatCount = new AtomicInteger(0);

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);

        if (getCommand("plusone") != null) {
            getCommand("plusone").setExecutor((sender, command, label, args) -> {
                if (sender instanceof Player player) {
                    String msgToRepeat = lastMessage;
                    if (msgToRepeat != null && !msgToRepeat.isEmpty()) {
                        // 模拟玩家再次发送纯文本
                        player.chat(msgToRepeat);
                    }
                }
                return true;
            });
        }
    }

    // 监听正常聊天
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // 获取纯文本用于比对，忽略样式
        String currentMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
        Component processed = processMessage(currentMessage, event.message());
        
        if (processed != null) {
            event.message(processed);
        }
    }

    // 拦截并接管 /say 指令
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String cmd = event.getMessage();
        if (cmd.startsWith("/say ")) {
            // 取消原版 say 指令执行
            event.setCancelled(true);
            
            String currentMessage = cmd.substring(5);
            
            // 构建 "[玩家名] 消息" 格式的基础消息
            Component original = Component.text("[" + event.getPlayer().getName() + "] " + currentMessage);
            
            Component processed = processMessage(currentMessage, original);
            if (processed != null) {
                Bukkit.broadcast(processed);
            } else {
                Bukkit.broadcast(original);
            }
        }
    }

    private Component processMessage(String currentMessage, Component baseComponent) {
        // 判断是否复读，排除纯空格消息
        if (lastMessage != null && currentMessage.equals(lastMessage) && !currentMessage.trim().isEmpty()) {
            int count = repeatCount.incrementAndGet();

            Component plusOne = Component.text(" ")
                    .append(Component.text("[+" + count + "]")
                            .color(NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.runCommand("/plusone"))
                            .hoverEvent(HoverEvent.showText(Component.text("点击复读此消息 (当前已 +" + count + ")"))));

            return baseComponent.append(plusOne);
        } else {
            lastMessage = currentMessage; // 记录纯文本
            repeatCount.set(0);
            return null; // 返回 null 代表不需要修改，直接用原消息
        }
    }

    @Override
    public void onDisable() {
    }
}
