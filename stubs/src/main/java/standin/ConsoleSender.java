// Stand-in server: the console as a command sender; prints what it is sent as `[console] text`.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

/** The console holds every permission. Titles, sounds and bars do not reach a text console. */
final class ConsoleSender implements ConsoleCommandSender {
    private final Output out;

    ConsoleSender(Output out) {
        this.out = out;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        out.print("[console] ", Output.plain(message));
    }
}
