// Stand-in host server: starts the server, loads plug-ins, and reads console lines from standard input.
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Arguments: {@code --root <dir>} (default "stand-in-root"), {@code --with WorldEdit,CraftEngine} (stand-in plug-ins
 * to load), then plug-in jars. Every line of standard input is a console line; "stop" or the end of input stops the server.
 */
public final class StandInMain {

    private StandInMain() {
    }

    public static void main(String[] args) throws Exception {
        Path root = Path.of("stand-in-root");
        List<String> standIns = new ArrayList<>();
        List<Path> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--root" -> root = Path.of(args[++i]);
                case "--with" -> standIns.addAll(List.of(args[++i].split(",")));
                default -> jars.add(Path.of(args[i]));
            }
        }
        StandInServer server = StandInServer.start(root);
        for (String name : standIns) {
            String main = switch (name.trim().toLowerCase()) {
                case "worldedit" -> "standin.worldedit.WorldEditStandInPlugin";
                case "craftengine" -> "standin.craftengine.CraftEngineStandInPlugin";
                default -> throw new IllegalArgumentException("no stand-in plug-in " + name);
            };
            server.loadStandInPlugin(name.trim().equalsIgnoreCase("worldedit") ? "WorldEdit" : "CraftEngine", Class.forName(main).asSubclass(JavaPlugin.class));
        }
        for (Path jar : jars) {
            server.loadPlugin(jar);
        }
        server.enablePlugins();
        System.out.println("[host] ready (" + server.getName() + " " + server.getBukkitVersion() + ", root " + root.toAbsolutePath() + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.isStopping() && (line = in.readLine()) != null; ) {
            server.runConsoleLine(line);
        }
        server.shutdown();
        System.out.println("[host] stopped");
        System.exit(0);
    }
}
