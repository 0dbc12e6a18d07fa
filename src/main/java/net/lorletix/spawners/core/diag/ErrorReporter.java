package net.lorletix.spawners.core.diag;

import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs unexpected failures under a short id, which a player can quote to the staff. */
public final class ErrorReporter {

    private final Logger logger;

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /** Logs what failed with the id and the stack trace, and returns the id (6 hex digits). */
    public String report(Throwable error, String what) {
        // nextInt gives 0 to 16,777,215, and %06x pads it to six digits, e.g. 255 gives "0000ff".
        // Ids are random.
        String id = String.format("%06x", ThreadLocalRandom.current().nextInt(0x1000000));
        logger.log(Level.SEVERE, "Errore " + id + " (" + what + "): " + error, error);
        return id;
    }
}
