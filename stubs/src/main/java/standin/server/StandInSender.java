// Stand-in host server: what every command sender made by the server shares: its name and the messages it was sent, printed as [to <name>] <legacy text>.
package standin.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

public abstract class StandInSender implements CommandSender {

    protected final StandInServer server;
    private final String name;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> clicks = new CopyOnWriteArrayList<>();

    protected StandInSender(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    /** Every message this sender was sent, in legacy section text. */
    public List<String> messages() {
        return messages;
    }

    /** The values of the click events in the components this sender was sent (what clicking them runs), in order. */
    public List<String> clicks() {
        return clicks;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    @Override
    public void sendMessage(String... lines) {
        for (String line : lines) {
            sendMessage(line);
        }
    }

    /** Hex colours are written as Paper's legacy text writes them (§x§r§r§g§g§b§b). */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().character('\u00A7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    @Override
    public void sendMessage(Component message) {
        addClicks(message);
        sendMessage(LEGACY.serialize(message));
    }

    private void addClicks(Component component) {
        if (component.clickEvent() != null) {
            clicks.add(component.clickEvent().value());
        }
        component.children().forEach(this::addClicks);
    }

    @Override
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public String getName() {
        return name;
    }
}
