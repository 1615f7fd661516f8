// Stand-in host server: the meta of an item stack (crossbows keep their charged projectiles).
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {

    public static ItemMeta forType(Material type) {
        // Only crossbows get a meta type of their own here; every other material gets the plain
        // meta, where Bukkit's item factory gives many materials their own meta types.
        return type == Material.CROSSBOW ? new Crossbow() : new StandInItemMeta();
    }

    /** The item as JSON: type key, amount, and the meta (a crossbow's charged projectiles nested) when it has one. */
    public static byte[] encode(ItemStack item) {
        return toJson(item).toString().getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack decode(byte[] bytes) {
        return fromJson(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    private static JsonObject toJson(ItemStack item) {
        JsonObject json = new JsonObject();
        json.addProperty("type", item.getType().getKey().toString());
        json.addProperty("amount", item.getAmount());
        if (item.hasItemMeta()) {
            JsonObject meta = new JsonObject();
            if (item.getItemMeta() instanceof Crossbow crossbow) {
                JsonArray charged = new JsonArray();
                crossbow.projectiles.forEach(projectile -> charged.add(toJson(projectile)));
                meta.add("charged", charged);
            }
            json.add("meta", meta);
        }
        return json;
    }

    private static ItemStack fromJson(JsonObject json) {
        ItemStack item = new ItemStack(Material.matchMaterial(json.get("type").getAsString()), json.get("amount").getAsInt());
        if (json.has("meta")) {
            ItemMeta meta = forType(item.getType());
            if (meta instanceof Crossbow crossbow && json.getAsJsonObject("meta").has("charged")) {
                json.getAsJsonObject("meta").getAsJsonArray("charged").forEach(element -> crossbow.projectiles.add(fromJson(element.getAsJsonObject())));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            return (StandInItemMeta) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The plain meta holds no data in this stub, so any two of the same class compare equal.
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public String toString() {
        return "UNSPECIFIC_META:{meta-type=UNSPECIFIC}";
    }

    static final class Crossbow extends StandInItemMeta implements CrossbowMeta {

        private List<ItemStack> projectiles = new ArrayList<>();

        @Override
        public List<ItemStack> getChargedProjectiles() {
            List<ItemStack> copy = new ArrayList<>();
            projectiles.forEach(item -> copy.add(item.clone()));
            return copy;
        }

        @Override
        public Crossbow clone() {
            Crossbow copy = (Crossbow) super.clone();
            copy.projectiles = new ArrayList<>(projectiles);
            return copy;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Crossbow other && Objects.equals(projectiles, other.projectiles);
        }

        @Override
        public int hashCode() {
            return projectiles.hashCode();
        }

        @Override
        public String toString() {
            return "CROSSBOW_META:{charged-projectiles=" + projectiles + "}";
        }
    }
}
