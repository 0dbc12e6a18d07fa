package net.lorletix.spawners.spawner;

import java.util.Locale;

/** Le migliorie di uno spawner, nell'ordine in cui i menu e {@link SpawnerService#apply} le percorrono. */
public enum UpgradeKind {
    /**
     * Renaming a constant changes its id, and with it the config path, the message key and the
     * stored kind column.
     */
    SPEED,
    AMOUNT,
    RANGE;

    /**
     * L'id: {@code speed}, {@code amount}, {@code range}. E' il percorso {@code upgrades.<id>} del config,
     * la chiave {@code upgrade.kind.<id>}, lo slot nel menu e la colonna kind della tabella.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** La miglioria con questo id, senza badare alle maiuscole; {@code null} se non esiste. */
    public static UpgradeKind of(String id) {
        for (UpgradeKind kind : values()) {
            // A null or unknown id matches nothing and gives null.
            if (kind.name().equalsIgnoreCase(id)) return kind;
        }
        return null;
    }
}
