// Stand-in server: the console verbs (each a thin wrapper over a public StandinServer method).
package standin;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.ClickType;

/**
 * A line starting with '/' runs as the console; any other line is a verb. Wrong input prints the
 * verb's usage and changes nothing.
 */
final class Console {
    private Console() {
    }

    /** Verb to "usage — what it does", shown by help and when a verb is misused. */
    static final Map<String, String> VERBS = new LinkedHashMap<>();

    static {
        VERBS.put("help", "help  — lists the verbs");
        VERBS.put("/", "/<command line>  — runs a command as the console, e.g. /crate give Steve daily 1");
        VERBS.put("join", "join <name>  — a player logs in, e.g. join Steve");
        VERBS.put("quit", "quit <name>  — the player leaves, e.g. quit Steve");
        VERBS.put("cmd", "cmd <name> <command line>  — the player runs a command, e.g. cmd Steve crate help");
        VERBS.put("tab", "tab <name|console> <line>  — completions for a typed line, e.g. tab Steve crate g");
        VERBS.put("give", "give <name> <material> [amount]  — puts the item into the held slot, e.g. give Steve diamond 3");
        VERBS.put("look", "look <name> <x> <y> <z>  — the player looks at a block, e.g. look Steve 0 63 2");
        VERBS.put("rclick", "rclick <name> [x y z]  — right-clicks a block (default: the looked-at one), e.g. rclick Steve");
        VERBS.put("lclick", "lclick <name> [x y z]  — left-clicks a block (default: the looked-at one), e.g. lclick Steve 0 63 2");
        VERBS.put("rclickentity", "rclickentity <name> <x> <y> <z>  — right-clicks the entity at a block (a crate's hit box), e.g. rclickentity Steve 0 63 2");
        VERBS.put("hit", "hit <name> <x> <y> <z>  — hits the entity at a block, e.g. hit Steve 0 63 2");
        VERBS.put("click", "click <name> <slot> [left|right|shift|shiftright]  — clicks a slot of the open menu, e.g. click Steve 13 right");
        VERBS.put("close", "close <name>  — closes the open menu, e.g. close Steve");
        VERBS.put("inv", "inv <name>  — shows the player's inventory, level and xp, e.g. inv Steve");
        VERBS.put("menu", "menu <name>  — shows the open menu and its items, e.g. menu Steve");
        VERBS.put("break", "break <name> <x> <y> <z>  — the player breaks a block, e.g. break Steve 0 63 2");
        VERBS.put("explode", "explode <x> <y> <z> [radius]  — an explosion at a block (radius 3), e.g. explode 0 63 2 4");
        VERBS.put("piston", "piston <x> <y> <z> <up|down|north|south|east|west>  — a piston there pushes, e.g. piston 0 63 0 south");
        VERBS.put("setblock", "setblock <x> <y> <z> <material>  — sets a block, e.g. setblock 0 63 2 stone");
        VERBS.put("op", "op <name>  — makes the player an operator, e.g. op Steve");
        VERBS.put("perm", "perm <name> [-]<node>  — grants a permission (with - denies it), e.g. perm Steve -fortuna.open");
        VERBS.put("balance", "balance <name> [amount]  — shows or sets the Vault balance, e.g. balance Steve 100");
        VERBS.put("papi", "papi <name> <text>  — resolves %placeholders% for the player, e.g. papi Steve %fortuna_keys_daily%");
        VERBS.put("entities", "entities <x> <y> <z> [radius]  — lists entities near a block (radius 3), e.g. entities 0 63 2");
        VERBS.put("wait", "wait <ticks>  — lets ticks pass (20 a second), e.g. wait 40");
        VERBS.put("stop", "stop  — disables the plug-ins and stops the server");
    }

    static void run(StandinServer s, String raw) {
        // Trailing spaces are kept: "tab Steve crate " asks for the first argument.
        String line = raw.stripLeading();
        if (line.isBlank()) return;
        // A Paper server console runs a typed line as a command even without a slash; here only a
        // line starting with '/' is a command, and any other line must be one of the verbs above.
        if (line.startsWith("/")) {
            s.dispatchCommand(s.getConsoleSender(), line.substring(1));
            return;
        }
        String[] w = line.strip().split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        if (!VERBS.containsKey(verb)) {
            s.info("Unknown verb '" + w[0] + "'; type help");
            return;
        }
        try {
            if (!dispatch(s, verb, w, line)) s.info("Usage: " + VERBS.get(verb));
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Bad numbers, unknown names, offline players, no Vault: say why, change nothing.
            s.info(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** Returns false when the arguments do not fit the verb. */
    private static boolean dispatch(StandinServer s, String verb, String[] w, String line) {
        int n = w.length - 1;
        switch (verb) {
            case "help" -> VERBS.values().forEach(u -> s.out().print("  ", u));
            case "join" -> {
                if (n != 1) return false;
                s.join(w[1]);
            }
            case "quit" -> {
                if (n != 1) return false;
                s.quit(w[1]);
            }
            case "cmd" -> {
                if (n < 2) return false;
                s.command(w[1], rest(line, 2));
            }
            case "tab" -> {
                if (n < 2) return false;
                CommandSender who = w[1].equalsIgnoreCase("console") ? s.getConsoleSender() : s.getOnline(w[1]);
                List<String> options = s.tabComplete(who, rest(line, 2));
                s.info("Completions: " + (options.isEmpty() ? "(none)" : String.join(", ", options)));
            }
            case "give" -> {
                if (n < 2 || n > 3) return false;
                s.give(w[1], material(w[2]), n == 3 ? Integer.parseInt(w[3]) : 1);
            }
            case "look" -> {
                if (n != 4) return false;
                s.look(w[1], num(w[2]), num(w[3]), num(w[4]));
            }
            case "rclick", "lclick" -> {
                if (n != 1 && n != 4) return false;
                s.click(w[1], n == 4 ? s.world().getBlockAt(num(w[2]), num(w[3]), num(w[4])) : null,
                        verb.equals("rclick"));
            }
            case "rclickentity", "hit" -> {
                if (n != 4) return false;
                if (verb.equals("hit")) s.hitEntity(w[1], num(w[2]), num(w[3]), num(w[4]));
                else s.clickEntity(w[1], num(w[2]), num(w[3]), num(w[4]));
            }
            case "click" -> {
                if (n != 2 && n != 3) return false;
                s.clickSlot(w[1], num(w[2]), n == 3 ? clickType(w[3]) : ClickType.LEFT);
            }
            case "close" -> {
                if (n != 1) return false;
                s.closeMenu(w[1]);
            }
            case "inv" -> {
                if (n != 1) return false;
                s.showInventory(w[1]);
            }
            case "menu" -> {
                if (n != 1) return false;
                s.showMenu(w[1]);
            }
            case "break" -> {
                if (n != 4) return false;
                s.breakBlock(w[1], num(w[2]), num(w[3]), num(w[4]));
            }
            case "explode" -> {
                if (n != 3 && n != 4) return false;
                s.explode(num(w[1]), num(w[2]), num(w[3]), n == 4 ? Double.parseDouble(w[4]) : 3);
            }
            case "piston" -> {
                if (n != 4) return false;
                s.piston(num(w[1]), num(w[2]), num(w[3]), BlockFace.valueOf(w[4].toUpperCase(Locale.ROOT)));
            }
            case "setblock" -> {
                if (n != 4) return false;
                s.setBlock(num(w[1]), num(w[2]), num(w[3]), material(w[4]));
            }
            case "op" -> {
                if (n != 1) return false;
                s.op(w[1]);
            }
            case "perm" -> {
                if (n != 2) return false;
                s.grant(w[1], w[2]);
            }
            case "balance" -> {
                if (n != 1 && n != 2) return false;
                if (n == 2) s.setBalance(w[1], new BigDecimal(w[2]));
                s.info(w[1] + " has " + s.formatMoney(s.balance(w[1])));
            }
            case "papi" -> {
                if (n < 2) return false;
                s.info("Resolved: " + s.placeholders(w[1], rest(line, 2)));
            }
            case "entities" -> {
                if (n != 3 && n != 4) return false;
                double r = n == 4 ? Double.parseDouble(w[4]) : 3;
                List<Entity> found = s.entitiesNear(num(w[1]), num(w[2]), num(w[3]), r);
                s.info(found.size() + " entit" + (found.size() == 1 ? "y" : "ies") + " within " + r + " of "
                        + w[1] + " " + w[2] + " " + w[3]);
                found.forEach(e -> s.out().print("  ", e.toString()));
            }
            case "wait" -> {
                if (n != 1) return false;
                s.waitTicks(num(w[1]));
            }
            case "stop" -> s.stop();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The line after its first {@code words} words, spacing kept. */
    private static String rest(String line, int words) {
        String r = line;
        for (int i = 0; i < words; i++) r = r.substring(r.indexOf(' ')).stripLeading();
        return r;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a whole number: " + s);
        }
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown material: " + name);
        return m;
    }

    private static ClickType clickType(String s) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift", "shiftleft" -> ClickType.SHIFT_LEFT;
            case "shiftright" -> ClickType.SHIFT_RIGHT;
            default -> throw new IllegalArgumentException("Click is left, right, shift or shiftright, not " + s);
        };
    }
}
