package net.lorletix.spawners.license;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.spawners.SpawnersCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The licence in force. Only the licence server raises the tier: it is asked over HTTP at
 * config.yml {@code license.server} (a form POST with {@code action}, {@code key} or
 * {@code code} and {@code fingerprint}; the answer is {@code name=value} lines:
 * {@code status=ok|refused}, {@code holder}, {@code tier}, {@code expires}, and {@code key} for a
 * claim). A key that verified is kept in the data folder and verified again at the next start.
 */
public final class LicenseService {

    /**
     * Declaration order is the rank: raised() compares ordinals, so reordering the constants
     * changes when upgrade actions run.
     */
    public enum Tier { FREE, PREMIUM, CREATOR }

    public enum State { NO_KEY, ACTIVE, GRACE, REFUSED, UNREACHABLE, NOT_CONFIGURED }

    /** Outcome of one request to the licence server. */
    public enum Status { OK, REFUSED, UNREACHABLE, NOT_CONFIGURED }

    /**
     * license is set only when status is OK.
     */
    public record Result(Status status, License license) {
        public boolean ok() {
            return status == Status.OK;
        }
    }

    /** The server's answer: its status and its fields. */
    private record Answer(Status status, Map<String, String> fields) {}

    private static final String KEY_FILE = "license.key";
    /** How long a key verified in this run holds while the server can't be reached. */
    private static final long GRACE_MILLIS = Duration.ofDays(3).toMillis();

    private final SpawnersCore core;
    private final List<Runnable> upgrades = new ArrayList<>();
    private HttpClient http;

    // Set only by an ok from the server in this run; nothing is read back from disk but the key.
    private License license;
    private String key;
    private long verifiedAt;
    private State state = State.NO_KEY;

    public LicenseService(SpawnersCore core) {
        this.core = core;
    }

    /** Reads the stored key, if any, and has the server verify it. Without one no request is made. */
    public void start() {
        // Taken before any change so raised() can tell whether this verification lifted the tier.
        Tier before = tier();
        String stored = storedKey();
        if (stored == null) {
            license = null;
            key = null;
            state = State.NO_KEY;
            core.logger().info("Licenza: nessuna chiave salvata, edizione gratuita.");
            return;
        }
        // The request blocks the calling thread until an answer or one of the timeouts set in
        // ask().
        Answer answer = ask(Map.of("action", "verify", "key", stored));
        switch (answer.status()) {
            case OK -> accept(stored, answer);
            // On the first start license is null, so an unreachable server always means the free
            // tier. Grace only covers a reload after an ok in this same run.
            case UNREACHABLE -> {
                // Grace only for the key the server verified earlier in this run.
                if (license != null && stored.equals(key)
                        && System.currentTimeMillis() < verifiedAt + GRACE_MILLIS) {
                    state = State.GRACE;
                    core.logger().warning("Licenza: server delle licenze non raggiungibile, periodo di tolleranza ("
                            + graceDaysLeft() + " giorni).");
                } else {
                    drop(State.UNREACHABLE);
                }
            }
            case REFUSED -> drop(State.REFUSED);
            case NOT_CONFIGURED -> drop(State.NOT_CONFIGURED);
        }
        raised(before);
    }

    /** Verifies the stored key again. */
    public void reload() {
        start();
    }

    /** Has the server verify {@code candidate}; on ok it is stored and put in force, otherwise nothing changes. */
    public Result activate(String candidate) {
        String trimmed = candidate.trim();
        Answer answer = ask(Map.of("action", "verify", "key", trimmed));
        // A refusal or failure leaves the licence, key, state and stored file as they were.
        if (answer.status() != Status.OK) {
            return new Result(answer.status(), null);
        }
        Tier before = tier();
        accept(trimmed, answer);
        raised(before);
        return new Result(Status.OK, license);
    }

    /** Asks the server for the licence bought under {@code code} and tells the sender the outcome. */
    public void claim(CommandSender sender, String code) {
        Answer answer = ask(Map.of("action", "claim", "code", code.trim()));
        // A claim counts only with an ok and a non-blank key. That key, not the code, is what
        // accept() stores.
        String claimed = answer.fields().getOrDefault("key", "");
        if (answer.status() == Status.OK && !claimed.isBlank()) {
            Tier before = tier();
            accept(claimed, answer);
            raised(before);
            core.messages().send(sender, "license.claim-ok", "licence", license.describe());
        } else if (answer.status() == Status.NOT_CONFIGURED) {
            core.messages().send(sender, "license.not-configured");
        } else {
            // An ok that carries no key is reported as REFUSED.
            Status status = answer.status() == Status.OK ? Status.REFUSED : answer.status();
            core.messages().send(sender, "license.claim-failed", "reason", status.name());
        }
    }

    /** Runs {@code action} whenever the tier in force rises. */
    public void onUpgrade(Runnable action) {
        // Actions run on the thread that did the verification, in the order added. They run only
        // when the tier rises, never when it drops.
        upgrades.add(action);
    }

    /** On the free tier, after a harvest, tells the player the server runs the free edition. */
    public void brand(Player player) {
        if (tier() == Tier.FREE) {
            core.messages().send(player, "license.brand");
        }
    }

    public Tier tier() {
        // Reading the tier can itself end a lapsed grace period and drop the licence; license()
        // and state() do the same.
        expireGrace();
        return license == null ? Tier.FREE : license.tier();
    }

    public boolean isPremium() {
        return tier() != Tier.FREE;
    }

    public Limits limits() {
        return isPremium() ? Limits.UNLIMITED : Limits.FREE;
    }

    /** The licence in force, null without one verified. */
    public License license() {
        expireGrace();
        return license;
    }

    public State state() {
        expireGrace();
        return state;
    }

    /** Message key that explains the state. */
    public String reasonKey() {
        // For example, NOT_CONFIGURED gives "license.reason.not-configured".
        return "license.reason." + state().name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public String maskedKey() {
        if (key == null) return "-";
        // Only the last four characters show: "abcdefgh" becomes "****efgh". A key of four
        // characters or fewer is fully hidden.
        return key.length() <= 4 ? "****" : "****" + key.substring(key.length() - 4);
    }

    public int graceDaysLeft() {
        if (state() != State.GRACE) return 0;
        long left = verifiedAt + GRACE_MILLIS - System.currentTimeMillis();
        // Rounds up to whole days: 1 ms left counts as 1 day, and 36 hours left counts as 2.
        return (int) Math.max(0, (left + Duration.ofDays(1).toMillis() - 1) / Duration.ofDays(1).toMillis());
    }

    /** Short id of this installation (hash of the data folder's absolute path), stable across restarts. */
    public String fingerprint() {
        try {
            // Moving the data folder changes the fingerprint.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    core.plugin().getDataFolder().getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            // Keeps the first 6 bytes of the hash, so the result is 12 hex characters.
            return HexFormat.of().formatHex(hash, 0, 6);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- internals ---------------------------------------------------------

    private void accept(String verified, Answer answer) {
        Map<String, String> fields = answer.fields();
        // ask() answers OK only when tier is PREMIUM or CREATOR, so the field is present here and
        // valueOf cannot fail.
        license = new License(fields.getOrDefault("holder", ""),
                Tier.valueOf(fields.get("tier").toUpperCase(Locale.ROOT)), fields.getOrDefault("expires", ""));
        key = verified;
        // The grace window counts from this last ok.
        verifiedAt = System.currentTimeMillis();
        state = State.ACTIVE;
        core.logger().info("Licenza verificata: " + license.describe() + ".");
        try {
            // If the write fails, the licence still holds for this run, but the next start finds
            // no key and stays free.
            Files.writeString(keyFile(), verified, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            core.logger().warning("Non si e' potuta salvare la chiave di licenza: " + ex.getMessage());
        }
    }

    private void drop(State reason) {
        license = null;
        key = null;
        state = reason;
        core.logger().warning("Licenza non in vigore (" + reason.name() + "): edizione gratuita.");
    }

    private void raised(Tier before) {
        // Compares against the tier now in force, after any grace that lapsed has been dropped.
        if (tier().ordinal() > before.ordinal()) {
            upgrades.forEach(Runnable::run);
        }
    }

    private void expireGrace() {
        if (state == State.GRACE && System.currentTimeMillis() >= verifiedAt + GRACE_MILLIS) {
            drop(State.UNREACHABLE);
        }
    }

    private Path keyFile() {
        return core.plugin().getDataFolder().toPath().resolve(KEY_FILE);
    }

    private String storedKey() {
        try {
            Path file = keyFile();
            // A missing, empty or whitespace-only file all count as no key, and the key is
            // trimmed.
            String text = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8).trim() : "";
            return text.isEmpty() ? null : text;
        } catch (IOException ex) {
            core.logger().warning("Non si e' potuta leggere la chiave di licenza: " + ex.getMessage());
            return null;
        }
    }

    /** One request to the licence server; blank license.server fails as not configured, with no call. */
    private Answer ask(Map<String, String> form) {
        // Read on every request, so a config reload changes the server without a restart.
        String server = core.configs().main().getString("license.server", "").trim();
        if (server.isEmpty()) {
            return new Answer(Status.NOT_CONFIGURED, Map.of());
        }
        Map<String, String> body = new HashMap<>(form);
        // Added to every request, replacing any fingerprint already in form.
        body.put("fingerprint", fingerprint());
        StringBuilder encoded = new StringBuilder();
        // HashMap iteration order, so the field order in the body is not fixed. Values are
        // URL-encoded; names are not.
        body.forEach((name, value) -> encoded.append(encoded.length() == 0 ? "" : "&")
                .append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
        try {
            if (http == null) {
                // Built on the first request that has a server configured, then reused.
                http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            }
            // URI.create throws IllegalArgumentException on a malformed address, which is caught
            // below as UNREACHABLE.
            HttpRequest request = HttpRequest.newBuilder(URI.create(server))
                    .timeout(Duration.ofSeconds(5))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(encoded.toString()))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 counts as unreachable, not refused; the client does not
            // follow redirects by default.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode());
            }
            Map<String, String> fields = new HashMap<>();
            // trim() removes the trailing \r of CRLF lines. Lines without '=' or starting with it
            // are skipped, and a repeated name keeps its last value.
            for (String line : response.body().split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            String tier = fields.getOrDefault("tier", "").toUpperCase(Locale.ROOT);
            // status=ok with a missing or FREE tier is treated as refused.
            boolean ok = "ok".equals(fields.get("status"))
                    && (tier.equals(Tier.PREMIUM.name()) || tier.equals(Tier.CREATOR.name()));
            return new Answer(ok ? Status.OK : Status.REFUSED, fields);
        } catch (IOException | IllegalArgumentException ex) {
            core.logger().warning("Server delle licenze non raggiungibile (" + server + "): " + ex);
            return new Answer(Status.UNREACHABLE, Map.of());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return new Answer(Status.UNREACHABLE, Map.of());
        }
    }
}
