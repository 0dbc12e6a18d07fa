// Example caller of the public API, a small plugin as another plugin of a server would be: it takes
// ShadowSpawnersAPI from the services manager, /apiexample METHOD [ARGS] calls that method and answers
// "API METHOD(ARGS) = RESULT", and it logs the API's events as "Event NAME TYPE world X Y Z PLAYER field=value".
// This jar is built before the plugin, so the API's types are reached by name through the plugin's class loader.
package standin.apiexample;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Host;

public final class ApiExample extends JavaPlugin implements Listener {

    private static final String API = "net.lorletix.spawners.api.";

    private Class<?> type;
    private Object api;

    @Override
    public void onEnable() {
        try {
            type = Class.forName(API + "ShadowSpawnersAPI", true,
                    Bukkit.getPluginManager().getPlugin("ShadowSpawners").getClass().getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        api = Bukkit.getServicesManager().load(type);
        Bukkit.getPluginManager().registerEvents(this, this);
        BasicCommand command = (source, args) -> call(source.getSender(), args);
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> event.registrar().register("apiexample", "Chiama un metodo di ShadowSpawnersAPI", List.of(), command));
    }

    // === Command ===

    private void call(CommandSender sender, String[] args) {
        Method method = args.length == 0 ? null : Arrays.stream(type.getMethods())
                .filter(m -> m.getName().equalsIgnoreCase(args[0])).findFirst().orElse(null);
        if (method == null || api == null) {
            sender.sendMessage(api == null ? "ShadowSpawnersAPI non e' registrata."
                    : "Uso: /apiexample METODO [ARGOMENTI], con METODO un metodo di ShadowSpawnersAPI");
            return;
        }
        String call = "API " + method.getName() + "(" + String.join(" ", Arrays.copyOfRange(args, 1, args.length)) + ") = ";
        try {
            Object result = method.invoke(api, arguments(method.getParameterTypes(), args));
            sender.sendMessage(call + (method.getReturnType() == void.class ? "ok"
                    : result instanceof ItemStack item ? Host.describe(item) : String.valueOf(result)));
        } catch (InvocationTargetException ex) {
            sender.sendMessage(call + ex.getCause());
        } catch (RuntimeException | IllegalAccessException ex) {
            sender.sendMessage("Argomenti non validi per " + method.getName() + ": " + ex.getMessage());
        }
    }

    /** A player's name for his UUID, for himself or for the item in his main hand; X Y Z for a block of world. */
    private static Object[] arguments(Class<?>[] types, String[] args) {
        int needed = Arrays.stream(types).mapToInt(kind -> kind == Location.class ? 3 : 1).sum();
        if (args.length - 1 != needed) throw new IllegalArgumentException("ne servono " + needed);
        Object[] values = new Object[types.length];
        int next = 1;
        for (int i = 0; i < types.length; i++) {
            Class<?> kind = types[i];
            if (kind == Location.class) {
                values[i] = new Location(Bukkit.getWorlds().get(0), Integer.parseInt(args[next++]),
                        Integer.parseInt(args[next++]), Integer.parseInt(args[next++]));
            } else if (kind == int.class) {
                values[i] = Integer.parseInt(args[next++]);
            } else if (kind == UUID.class) {
                values[i] = Bukkit.getOfflinePlayer(args[next++]).getUniqueId();
            } else if (kind == Player.class || kind == ItemStack.class) {
                Player player = Bukkit.getPlayerExact(args[next]);
                if (player == null) throw new IllegalArgumentException("giocatore non in linea: " + args[next]);
                next++;
                values[i] = kind == Player.class ? player : player.getInventory().getItemInMainHand();
            } else {
                values[i] = args[next++];
            }
        }
        return values;
    }

    // === Events ===

    @EventHandler(priority = EventPriority.MONITOR)
    public void on(Event event) throws ReflectiveOperationException {
        if (!event.getClass().getName().startsWith(API + "event.")) return;
        StringBuilder line = new StringBuilder("Event ").append(event.getEventName()).append(' ')
                .append(read(event, "mobType")).append(' ').append(read(read(event, "position"), "describe")).append(' ')
                .append(read(event, "player") instanceof Player player ? player.getName() : "-");
        for (Field field : event.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            line.append(' ').append(field.getName()).append('=').append(field.get(event));
        }
        getLogger().info(line.toString());
    }

    private static Object read(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }
}
