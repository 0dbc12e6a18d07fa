package net.lorletix.spawners.core.util;

import java.util.Locale;

/**
 * Pulizia e convalida degli identificativi che arrivano da input esterno e finiscono
 * in nomi di file, tabelle o comandi.
 */
public final class Ids {
    /** Lunghezza massima di un tipo restituito da {@link #type(String)}. */
    public static final int MAX_TYPE = 32;

    private Ids() {
    }

    /**
     * Vero se l'identificativo e' un singolo segmento innocuo e puo' diventare un
     * nome. {@code ..} in particolare e' un nome di cartella come qualunque altro per
     * il filesystem, quindi va rifiutato a parte, insieme a {@code .}.
     */
    public static boolean safeSegment(String raw) {
        // Null, empty and whitespace-only values are all rejected.
        if (raw == null || raw.isBlank()) {
            return false;
        }
        // Separators for both path styles, drive colons and NUL would let one value span or end a
        // path.
        if (raw.indexOf('/') >= 0 || raw.indexOf('\\') >= 0
                || raw.indexOf(':') >= 0 || raw.indexOf('\0') >= 0) {
            return false;
        }
        return !raw.equals(".") && !raw.equals("..");
    }

    /**
     * Nome di file pulito da un identificativo: minuscole, cifre, {@code _} e
     * {@code -}, al massimo 48 caratteri; {@code null} se non resta nulla di utile.
     */
    public static String file(String raw) {
        if (raw == null) {
            return null;
        }
        // Example: " My Mob! " becomes "my_mob_"; every disallowed character becomes one
        // underscore.
        String cleaned = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        // A result made only of underscores and dashes, such as "!!!", carries no name and yields
        // null.
        if (cleaned.isBlank() || cleaned.chars().allMatch(c -> c == '_' || c == '-')) {
            return null;
        }
        // Truncated to 48 characters; two long inputs with the same first 48 characters map to the
        // same name.
        return cleaned.length() > 48 ? cleaned.substring(0, 48) : cleaned;
    }

    /**
     * Riduce un identificativo di tipo entro {@link #MAX_TYPE} caratteri.
     */
    public static String type(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.length() <= MAX_TYPE) {
            return value;
        }
        // non ci si limita a troncare: due nomi che differiscono solo nella parte
        // scartata si sovrapporrebbero; il codice esadecimale del contenuto ne
        // preserva invece la distinzione
        String hash = Integer.toHexString(value.hashCode());
        // A hash is at most 8 hex digits, so keep is at least 23; with 8 digits the output is 23 +
        // "~" + 8 = 32 characters.
        int keep = MAX_TYPE - hash.length() - 1;
        return value.substring(0, keep) + "~" + hash;
    }

    /**
     * Prefisso valido per i nomi delle tabelle: minuscole, cifre e {@code _}, mai
     * iniziale numerica, al massimo 16 caratteri; {@code ssp_} se non resta nulla.
     */
    public static String tablePrefix(String raw) {
        if (raw == null || raw.isBlank()) {
            return "ssp_";
        }
        // Unlike file, disallowed characters are deleted rather than replaced, so "a-b" becomes
        // "ab".
        String cleaned = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (cleaned.isBlank()) {
            return "ssp_";
        }
        // A leading digit gets a "t" prefix, so "9x" becomes "t9x", counted before the
        // 16-character cut.
        if (Character.isDigit(cleaned.charAt(0))) {
            cleaned = "t" + cleaned;
        }
        return cleaned.length() > 16 ? cleaned.substring(0, 16) : cleaned;
    }

    /**
     * Pulisce l'argomento destinato a un comando: restano solo lettere, cifre,
     * {@code _}, {@code .} e {@code -}, al massimo 32 caratteri.
     */
    public static String commandArgument(String raw) {
        if (raw == null) {
            return "";
        }
        // Case is kept and disallowed characters are dropped; null or all-invalid input yields an
        // empty string.
        String cleaned = raw.replaceAll("[^A-Za-z0-9_.\\-]", "");
        return cleaned.length() > 32 ? cleaned.substring(0, 32) : cleaned;
    }
}
