package net.lorletix.spawners.license;

/**
 * A licence as the licence server confirmed it. {@code expires} is the date the server sent,
 * blank when the licence does not expire.
 */
public record License(String holder, LicenseService.Tier tier, String expires) {

    /** Holder, tier and expiry in one line. */
    public String describe() {
        // A blank holder still prints, leaving the name empty; only expires has a fallback text.
        return "intestata a " + holder + ", " + tier.name()
                + (expires.isBlank() ? ", senza scadenza" : ", scade il " + expires);
    }
}
