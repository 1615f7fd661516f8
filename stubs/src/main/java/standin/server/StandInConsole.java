// Stand-in host server: the console sender; it is op and has every permission.
package standin.server;

import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole extends StandInSender implements ConsoleCommandSender {

    StandInConsole(StandInServer server) {
        super(server, "CONSOLE");
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
