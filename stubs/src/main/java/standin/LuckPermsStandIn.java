// Stand-in for the LuckPerms plug-in (the permission server; only its API, net.luckperms:api, is
// served), written for the DradaLor stand-in host in stubs/. The API's interfaces are answered with
// java.lang.reflect.Proxy, so only the members DradaLor calls are written.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.ScopedNode;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps a set of permission nodes per user, in memory for the life of the server. saveUser, and a
 * player's login, apply the user's nodes to the online player as a permission attachment.
 */
public class LuckPermsStandIn extends JavaPlugin implements Listener {
    static final PluginDescriptionFile DESCRIPTION = new PluginDescriptionFile("LuckPerms", "5.4-standin", LuckPermsStandIn.class.getName());

    /**
     * Permission nodes live only in memory here and are gone when the server stops, unlike
     * LuckPerms, which keeps them in its storage.
     */
    private final Map<UUID, Set<String>> nodes = new HashMap<>();
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();
    private LuckPerms api;

    @Override
    public void onEnable() {
        UserManager users = proxy(UserManager.class, (method, args) -> switch (method.getName()) {
            case "getUser" -> user((UUID) args[0]);
            case "saveUser" -> {
                apply(((User) args[0]).getUniqueId());
                // The future is already complete and nothing is written to storage, whereas
                // LuckPerms saves the user before its future completes.
                yield CompletableFuture.completedFuture(null);
            }
            default -> unsupported(method);
        });
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (method, args) -> method.getName().equals("forKey")
                ? proxy(NodeBuilder.class, (m, a) -> m.getName().equals("build") ? node((String) args[0]) : unsupported(m))
                : unsupported(method));
        api = proxy(LuckPerms.class, (method, args) -> switch (method.getName()) {
            case "getUserManager" -> users;
            case "getNodeBuilderRegistry" -> builders;
            default -> unsupported(method);
        });
        setProvider(api);
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregister(api);
        setProvider(null);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        apply(event.getPlayer().getUniqueId());
    }

    /**
     * The user of an online player, or of anyone who already has nodes; null otherwise.
     */
    private User user(UUID uuid) {
        // A user who holds nodes is returned even while offline, where LuckPerms's getUser gives
        // null for a user it has not loaded.
        if (getServer().getPlayer(uuid) == null && !nodes.containsKey(uuid)) {
            return null;
        }
        Set<String> held = nodes.computeIfAbsent(uuid, k -> new LinkedHashSet<>());
        NodeMap data = proxy(NodeMap.class, (method, args) -> switch (method.getName()) {
            case "add" -> held.add(((Node) args[0]).getKey()) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
            case "clear" -> {
                if (args == null) {
                    held.clear();
                } else {
                    @SuppressWarnings("unchecked")
                    java.util.function.Predicate<Object> filter = (java.util.function.Predicate<Object>) args[0];
                    held.removeIf(key -> filter.test(node(key)));
                }
                yield null;
            }
            default -> unsupported(method);
        });
        return proxy(User.class, (method, args) -> switch (method.getName()) {
            case "data" -> data;
            case "getUniqueId" -> uuid;
            default -> unsupported(method);
        });
    }

    /**
     * A node as NodeBuilder.build gives it: a ScopedNode.
     */
    private static Node node(String key) {
        return proxy(ScopedNode.class, (method, args) -> switch (method.getName()) {
            case "getKey" -> key;
            // Every node here grants its permission (value true), and the builder answers only
            // build, so the value, contexts and expiry that LuckPerms's NodeBuilder offers are not
            // available.
            case "getValue" -> true;
            default -> unsupported(method);
        });
    }

    /**
     * Replaces the player's LuckPerms attachment with one granting every node the user holds.
     */
    private void apply(UUID uuid) {
        Player player = getServer().getPlayer(uuid);
        PermissionAttachment old = attachments.remove(uuid);
        if (old != null) {
            old.remove();
        }
        if (player != null) {
            PermissionAttachment attachment = player.addAttachment(this);
            nodes.getOrDefault(uuid, Set.of()).forEach(key -> attachment.setPermission(key, true));
            attachments.put(uuid, attachment);
        }
    }

    private static void setProvider(LuckPerms instance) {
        try {
            Method method = LuckPermsProvider.class.getDeclaredMethod(instance == null ? "unregister" : "register",
                    instance == null ? new Class<?>[0] : new Class<?>[] {LuckPerms.class});
            method.setAccessible(true);
            method.invoke(null, instance == null ? new Object[0] : new Object[] {instance});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register LuckPerms with LuckPermsProvider", e);
        }
    }

    private interface Answer {
        Object answer(Method method, Object[] args) throws Throwable;
    }

    /**
     * An instance of an API interface; equals, hashCode and toString compare the answers of
     * getKey (nodes) or identity.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0] || (self instanceof Node && args[0] instanceof Node other
                            && ((Node) self).getKey().equals(other.getKey()));
                case "hashCode":
                    return self instanceof Node ? ((Node) self).getKey().hashCode() : System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + (self instanceof Node ? "(" + ((Node) self).getKey() + ")" : "");
                default:
                    return answer.answer(method, args);
            }
        });
    }

    private static Object unsupported(Method method) {
        // Any other member of the API throws here, where LuckPerms answers it.
        throw new UnsupportedOperationException("The LuckPerms stand-in does not answer " + method.getName());
    }
}
