package net.coreprotect.model.rollback;

import java.util.Locale;

import net.coreprotect.model.SignState;

import org.bukkit.Material;

/**
 * One logged sign edit as a rollback sees it: the text before and after on the edited face. It
 * applies only to a block that is still a sign.
 */
public final class SignRollbackChange {

    private final SignState before;
    private final SignState after;
    private final boolean front;

    public SignRollbackChange(SignState before, SignState after, boolean front) {
        this.before = before;
        this.after = after;
        this.front = front;
    }

    public SignState getBefore() {
        return before;
    }

    public SignState getAfter() {
        return after;
    }

    public boolean isFront() {
        return front;
    }

    public boolean allows(Material type) {
        return type != null && type.name().toUpperCase(Locale.ROOT).endsWith("SIGN");
    }
}
