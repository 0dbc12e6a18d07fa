/*
 * Handles the sspconfirm command that the chat buttons run. It passes the token argument to
 * ConfirmService.answer, which treats an "annulla-" prefix as a cancel and accepts the token only
 * from the player it was issued to.
 */
package net.lorletix.spawners.core.ui;

import java.util.List;

import net.lorletix.spawners.SpawnersCore;
import net.lorletix.spawners.core.command.CommandCtx;
import net.lorletix.spawners.core.command.ShadowCommand;

/**
 * Risposta alla richiesta di conferma: la eseguono i due pulsanti di
 * {@link ChatButtons}.
 */
public final class ConfirmCommand extends ShadowCommand {
    private final ConfirmService confirmations;

    public ConfirmCommand(SpawnersCore core, ConfirmService confirmations) {
        super(core, "sspconfirm");
        this.confirmations = confirmations;
        description("Risponde a una richiesta di conferma (lo usano i pulsanti in chat)");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        String token = ctx.str(0);
        // A missing argument gets the same confirm.expired reply as an unknown or expired token.
        if (token == null) {
            core.messages().send(ctx.sender(), "confirm.expired");
            return;
        }
        confirmations.answer(ctx.player(), token);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Tokens only ever come from the buttons, so no completions are offered.
        return List.of();
    }
}
