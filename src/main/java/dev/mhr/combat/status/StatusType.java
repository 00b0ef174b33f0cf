/*
 * Names the six status kinds. key is the lowercase name, and controls marks paralysis, sleep and
 * stun.
 */
package dev.mhr.combat.status;

import java.util.Locale;

public enum StatusType {
    POISON,
    PARALYSIS,
    SLEEP,
    BLAST,
    STUN,
    EXHAUST;

    public String key() { return name().toLowerCase(Locale.ROOT); }
    public boolean controls() {
        return this == PARALYSIS || this == SLEEP || this == STUN;
    }
}
