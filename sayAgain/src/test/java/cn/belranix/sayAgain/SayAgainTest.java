/*
 * Runs the compiled plugin in target/classes through the stub server's input loop, one scripted
 * line at a time, and compares everything the server printed with the expected text. A custom
 * reader hands the lines to the server. Whenever it reaches a "colors:" line, it writes that line
 * out as config.yml at that moment instead of returning it, so a config edit lands between earlier
 * and later inputs. Every test starts with that file deleted, so the plugin begins from the
 * packaged config.
 */
package cn.belranix.sayAgain;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// 经替身服务器的输入循环驱动构建好的插件
class SayAgainTest {
    /**
     * This is where the stub server puts the plugin's config when given target/classes: in the
     * folder beside it that is named after the plugin.
     */
    private static final File CONFIG = new File("target/SayAgain/config.yml");

    @BeforeEach
    void useDefaultConfig() {
        // A config left over from an earlier test would otherwise change the colours; delete just
        // returns false when the file is absent.
        CONFIG.delete();
    }

    // 每个参数为一行输入; 以 "colors:" 开头的参数不是输入, 而是写成新的 config.yml
    private static String run(String... lines) throws Exception {
        Iterator<String> input = List.of(lines).iterator();
        BufferedReader in = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() throws IOException {
                // The loop lets a config line be consumed without being returned, and the next
                // real input comes back instead. Null ends the server loop, which then disables
                // the plugin.
                while (input.hasNext()) {
                    String line = input.next();
                    if (!line.startsWith("colors:")) {
                        return line;
                    }
                    Files.writeString(CONFIG.toPath(), line);
                }
                return null;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 match the decoding below, so the Chinese output compares exactly.
        Server.run(new File("target/classes"), in, new PrintStream(out, true, UTF_8));
        return out.toString(UTF_8);
    }

    /**
     * Builds the expected tail after a marked message. For example, mark("green", 1) is a space,
     * the green tag, a click that runs /plusone, hover text showing +1, then [+1] and the newline
     * that println adds.
     */
    private static String mark(String color, int count) {
        return " <" + color + "><click:run_command:'/plusone'><hover:show_text:'点击复读此消息 (当前已 +"
                + count + ")'>[+" + count + "]\n";
    }

    @Test
    void startSavesConfigAndRegistersBothCommands() throws Exception {
        // /plusone 在任何消息之前什么也不做, 但不是未知命令
        assertEquals("-> CONSOLE: <gray>使用方法: /sayagain reload\n", run("a: /plusone", "sayagain"));
        assertEquals(Files.readString(new File("target/classes/config.yml").toPath()), Files.readString(CONFIG.toPath()));
    }

    @Test
    void repeatedChatIsMarked() throws Exception {
        assertEquals("<a> hi\n<b> hi" + mark("green", 1), run("a: hi", "b: hi"));
    }

    @Test
    void plusoneRepeatsAsPlayerButNotFromConsole() throws Exception {
        // The console's plusone prints nothing, and b's /plusone repeats hi as b with count 1.
        // Then d's /plusone, coming after c's "/sayagain", adds nothing.
        assertEquals("<a> hi\n<b> hi" + mark("green", 1) + "[c] /sayagain\n",
                run("a: hi", "plusone", "b: /plusone", "op c", "c: /say /sayagain", "d: /plusone"));
    }

    @Test
    void sayIsTakenOverAndSharesTheCount() throws Exception {
        // b is not an op, so the expected reply to b's /say has the form the stub dispatcher sends
        // when getCommand finds no command.
        assertEquals("[a] hi\n<b> hi" + mark("green", 1) + "[c] hi" + mark("green", 2) + "[c] yo\n-> b: 未知命令: say\n",
                run("op a", "op c", "a: /say hi", "b: hi", "c: /say hi", "c: /say yo", "b: /say yo"));
    }

    @Test
    void reloadShowsAndUsesTheEditedColours() throws Exception {
        assertEquals("<a> x\n-> CONSOLE: <gray>当前颜色配置: [aqua]\n-> CONSOLE: <green>SayAgain插件配置已重载!\n<b> x" + mark("aqua", 1),
                run("a: x", "colors:\n  - {threshold: 1, color: aqua}\n", "sayagain reload", "b: x"));
    }

    @Test
    void blankMessagesAreNeverMarkedAndAnotherMessageResetsTheCount() throws Exception {
        // The regex keeps one space of "a:  " as the text, so each printed line carries two spaces
        // after the name.
        assertEquals("<a>  \n<b>  \n<a> x\n<b> x" + mark("green", 1) + "<c> y\n<d> y" + mark("green", 1),
                run("a:  ", "b:  ", "a: x", "b: x", "c: y", "d: y"));
    }

    @Test
    void playersAreRefusedAndOtherArgumentsGetTheUsage() throws Exception {
        assertEquals("-> a: <red>你没有权限执行此操作\n-> a: <gray>使用方法: /sayagain reload\n"
                + "-> CONSOLE: <gray>使用方法: /sayagain reload\n",
                run("a: /sayagain reload", "a: /sayagain", "sayagain reload now"));
    }

    @Test
    void colourRulesFillInAndSortTheThresholdsWhichTheColourMovesUpAtAndAnEmptyListKeepsThem() throws Exception {
        String list = "-> CONSOLE: <gray>当前颜色配置: [green, red, aqua, green]\n";
        String out = run("colors:\n  - {threshold: 9, color: nope}\n  - {color: red}\n  - {threshold: 1}\n"
                        + "  - {threshold: x, color: aqua}\n", "sayagain reload", "colors: []\n", "sayagain reload",
                "a: x", "a: x", "a: x", "a: x", "a: x", "a: x", "a: x", "a: x", "a: x", "a: x");
        assertTrue(out.startsWith(list + "-> CONSOLE: <green>SayAgain插件配置已重载!\n" + list));
        assertTrue(out.contains(mark("green", 3) + "<a> x" + mark("red", 4)));
        // Ten identical lines give counts 1 to 9. The colour switches to red at 4, to aqua at 8
        // and to green at 9, matching the sorted list shown above.
        assertTrue(out.contains(mark("red", 7) + "<a> x" + mark("aqua", 8) + "<a> x" + mark("green", 9)));
    }
}
