package net.coreprotect.listener.channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.coreprotect.config.Config;
import net.coreprotect.language.Phrase;
import net.coreprotect.utility.Chat;
import net.coreprotect.utility.Color;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The plug-in's plugin-messaging channel to the proxy. network-debug sends a test message on it;
 * a test message arriving on it is reported on the console while network-debug is on. A message
 * is "test", the target server ("" for any), the sender's name and the time in epoch ms.
 */
public final class PluginChannelListener implements PluginMessageListener {

    public static final String CHANNEL = "hyperprotect:network";
    private static final String TEST = "test";

    private static volatile PluginChannelListener instance;

    private final Plugin plugin;

    private PluginChannelListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Null until registered. */
    public static PluginChannelListener getInstance() {
        return instance;
    }

    /** Called at enable: registers the channel both ways. */
    public static void register(Plugin plugin) {
        PluginChannelListener listener = new PluginChannelListener(plugin);
        Messenger messenger = plugin.getServer().getMessenger();
        messenger.registerOutgoingPluginChannel(plugin, CHANNEL);
        messenger.registerIncomingPluginChannel(plugin, CHANNEL, listener);
        instance = listener;
    }

    /** Called at disable. */
    public static void unregister(Plugin plugin) {
        instance = null;
        Messenger messenger = plugin.getServer().getMessenger();
        messenger.unregisterIncomingPluginChannel(plugin);
        messenger.unregisterOutgoingPluginChannel(plugin);
    }

    /** Sends the test message through the server and tells the sender. */
    public void sendTest(CommandSender sender, String targetServer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(TEST);
            out.writeUTF(targetServer);
            out.writeUTF(sender == null ? "" : sender.getName());
            out.writeLong(System.currentTimeMillis());
        }
        plugin.getServer().sendPluginMessage(plugin, CHANNEL, bytes.toByteArray());
        if (sender != null) {
            Chat.sendMessage(sender, Color.DARK_AQUA + "HyperProtect " + Color.WHITE + "- " + Phrase.build(Phrase.NETWORK_TEST_SENT, CHANNEL));
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        Config config = Config.getGlobal();
        if (!CHANNEL.equals(channel) || config == null || !config.NETWORK_DEBUG) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            if (TEST.equals(in.readUTF())) {
                in.readUTF();
                Chat.console(Phrase.build(Phrase.NETWORK_TEST_RECEIVED, CHANNEL, in.readUTF()));
            }
        }
        catch (IOException e) {
            // Not a message of this plug-in's format: ignored.
        }
    }
}
