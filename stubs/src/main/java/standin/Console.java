// Stand-in for the Paper server console: starts the host with the plugin jar, reads lines from standard
// input (a prepared file can be piped in), and runs one tick after each line. See README.md for the lines.
package standin;

import java.io.*;
import java.nio.charset.*;
import java.util.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.enchantments.*;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;

public final class Console {
    /** The maker's suite: name and main class of each stand-in, enabled before the plugin. */
    private static final String[][] SUITE = {
        {"ShadowEconomy", "net.lorletix.economy.ShadowEconomy"},
        {"ShadowRegions", "net.lorletix.regions.ShadowRegions"},
        {"ShadowCustomizer", "net.lorletix.customizer.ShadowCustomizer"},
        {"ShadowOptimizer", "net.lorletix.optimizer.ShadowOptimizer"},
        {"ShadowControl", "net.lorletix.control.ShadowControl"},
    };

    private final Host host;
    private final Map<Person, List<String>> shown = new HashMap<>();

    private Console(Host host) {
        this.host = host;
    }

    /** Arguments: the plugin jar, then --server DIR (default server) and --without NAME (repeatable). */
    public static void main(String[] args) throws Exception {
        File dir = new File("server");
        List<String> without = new ArrayList<>();
        String jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--server" -> dir = new File(args[++i]);
                case "--without" -> without.add(args[++i].toLowerCase(Locale.ROOT));
                default -> jar = args[i];
            }
        }
        Host host = new Host(dir);
        host.echo(true);
        for (String[] s : SUITE) {
            if (without.contains(s[0].toLowerCase(Locale.ROOT))) continue;
            try {
                Class.forName(s[1]);
            } catch (ClassNotFoundException absent) {
                continue;
            }
            host.registerPlugin(s[0], "1.0-standin", s[1], Console.class.getClassLoader());
        }
        if (jar != null) {
            host.loadPlugin(new File(jar));
            if (!without.contains("apiexample")) host.registerPlugin("ApiExample", "1.0-standin", "standin.apiexample.ApiExample", Console.class.getClassLoader());
        }
        host.enableAll();
        host.print("Done! Type lines; 'stop' ends.");
        Console console = new Console(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            host.print("> " + line);
            boolean go;
            try {
                go = console.run(line.stripLeading());
            } catch (RuntimeException e) {
                host.print("Cannot run that line: " + e);
                go = true;
            }
            if (!go) break;
            // Time moves only here, one tick per input line, unlike a Paper server, which ticks on
            // its own clock about twenty times a second.
            host.tick();
            console.showInventories();
        }
        host.stop();
        System.exit(0);
    }

    /** Prints each inventory a player has open when it is new or changed since last shown. */
    private void showInventories() {
        for (var p : host.getOnlinePlayers()) {
            Person person = (Person) p;
            List<String> now = host.describeOpen(person);
            List<String> before = shown.put(person, now);
            if (now != null && !now.equals(before)) now.forEach(host::print);
            if (now == null && before != null) host.print(person.getName() + " has no inventory open");
        }
    }

    private static int num(String s) { return Integer.parseInt(s); }

    /** Runs one line; false for stop. */
    private boolean run(String line) {
        String[] w = line.split(" +");
        switch (w[0]) {
            case "stop" -> {
                return false;
            }
            case "join" -> host.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> host.quit(w[1]);
            case "perm" -> host.perm(host.online(w[1]), w[2], Boolean.parseBoolean(w[3]));
            case "set" -> host.setBlock(num(w[1]), num(w[2]), num(w[3]), Material.valueOf(w[4].toUpperCase(Locale.ROOT)),
                    w.length > 5 ? EntityType.valueOf(w[5].toUpperCase(Locale.ROOT)) : null);
            case "block" -> host.print(host.describeBlock(num(w[1]), num(w[2]), num(w[3])));
            case "tick" -> host.tick(num(w[1]) - 1);
            case "disable", "enable" -> {
                Plugin plugin = host.getPlugin(w[1]);
                if (plugin == null) host.print("No plugin named " + w[1]);
                else if (w[0].equals("disable")) host.disablePlugin(plugin);
                else host.enablePlugin(plugin);
            }
            case "spawn" -> host.spawnCycle(num(w[1]), num(w[2]), num(w[3]));
            case "explode" -> host.explode(num(w[1]), num(w[2]), num(w[3]), num(w[4]), w.length > 5 && w[5].equals("block"));
            case "piston" -> host.piston(num(w[1]), num(w[2]), num(w[3]), BlockFace.valueOf(w[4].toUpperCase(Locale.ROOT)));
            case "entities" -> host.entities().forEach((what, n) -> host.print("  " + what + ": " + n));
            default -> {
                if (line.startsWith("/")) host.command(host.console(), line);
                else player(host.online(w[0]), line.substring(w[0].length()).stripLeading(), w);
            }
        }
        return true;
    }

    private void player(Person p, String rest, String[] w) {
        String action = w.length > 1 ? w[1] : "";
        if (rest.startsWith("/")) {
            host.command(p, rest);
            return;
        }
        switch (action) {
            case "press" -> host.press(p, num(w[2]));
            case "tab" -> host.print(p.getName() + " tab: " + String.join(", ", host.tab(p, rest.substring(3).stripLeading())));
            case "hold" -> {
                ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 && !w[3].equals("silk") ? num(w[3]) : 1);
                int silk = List.of(w).indexOf("silk");
                if (silk > 0) item.addUnsafeEnchantment(Enchantment.SILK_TOUCH, num(w[silk + 1]));
                host.hold(p, item);
            }
            case "select" -> p.getInventory().setHeldItemSlot(num(w[2]));
            case "place" -> host.place(p, num(w[2]), num(w[3]), num(w[4]),
                    w.length > 8 ? host.world().getBlockAt(num(w[6]), num(w[7]), num(w[8])) : null);
            case "break" -> host.breakBlock(p, num(w[2]), num(w[3]), num(w[4]));
            case "use" -> host.use(p, num(w[2]), num(w[3]), num(w[4]));
            case "click" -> host.click(p, num(w[2]), w.length > 3 && w[3].equals("shift") ? ClickType.SHIFT_LEFT
                    : w.length > 3 && w[3].equals("right") ? ClickType.RIGHT : ClickType.LEFT);
            case "look" -> p.target = host.world().getBlockAt(num(w[2]), num(w[3]), num(w[4]));
            case "tp" -> p.teleportAsync(new org.bukkit.Location(host.world(), num(w[2]) + 0.5, num(w[3]), num(w[4]) + 0.5));
            case "sneak" -> p.setSneaking(w[2].equals("on"));
            case "mode" -> p.setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "locale" -> p.locale(Locale.forLanguageTag(w[2].replace('_', '-')));
            case "inv" -> Host.describe(p.getInventory(), p.getName() + "'s inventory (slot " + p.getInventory().getHeldItemSlot() + " held)")
                    .forEach(host::print);
            default -> host.print("Unknown line: " + String.join(" ", w));
        }
    }
}
