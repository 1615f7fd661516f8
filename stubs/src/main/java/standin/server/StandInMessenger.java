// Stand-in host server: the plugin-messaging channels of each plug-in, a record of every message sent out, and delivery of
// messages coming in (as from a proxy) to the listeners of their channel.
package standin.server;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class StandInMessenger implements Messenger {

    /** A message sent out: by whom it was carried ("server" or a player's name), from which plug-in, on which channel. */
    public record Sent(String carrier, String plugin, String channel, byte[] message) {
    }

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private final List<Sent> sent = new CopyOnWriteArrayList<>();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, key -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration.plugin() == plugin);
    }

    /** Records a message going out; as on a real server, the plug-in must have registered the channel as outgoing. */
    void send(String carrier, Plugin plugin, String channel, byte[] message) {
        if (!outgoing.getOrDefault(plugin, Set.of()).contains(channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel '" + channel + "'");
        }
        sent.add(new Sent(carrier, plugin.getName(), channel, message.clone()));
    }

    /** The messages sent so far, oldest first. */
    public List<Sent> sent() {
        return List.copyOf(sent);
    }

    /** Hands a message arriving through the player's connection to the listeners of its channel. */
    public void deliver(Player player, String channel, byte[] message) {
        for (Incoming registration : incoming) {
            if (registration.channel().equals(channel)) {
                registration.listener().onPluginMessageReceived(channel, player, message.clone());
            }
        }
    }
}
