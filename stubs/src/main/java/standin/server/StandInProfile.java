// Stand-in host server: a player profile (name, id, skin URL).
package standin.server;

import java.net.URL;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.profile.PlayerTextures;

public final class StandInProfile implements PlayerProfile {

    private final UUID id;
    private final String name;
    private Textures textures = new Textures();

    public StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public PlayerTextures getTextures() {
        // getTextures returns a detached copy, so calling setSkin on it leaves this profile
        // unchanged until it is passed to setTextures. In Bukkit, changes to the returned textures
        // go straight into the profile.
        Textures copy = new Textures();
        copy.skin = textures.skin;
        return copy;
    }

    @Override
    public void setTextures(PlayerTextures playerTextures) {
        textures = new Textures();
        textures.skin = playerTextures == null ? null : playerTextures.getSkin();
    }

    static final class Textures implements PlayerTextures {

        private URL skin;

        @Override
        public boolean isEmpty() {
            return skin == null;
        }

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL skinUrl) {
            skin = skinUrl;
        }
    }
}
