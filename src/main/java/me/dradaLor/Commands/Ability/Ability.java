/*
 * Parses the ability command into an ability name and an optional enable or disable word, then
 * passes the player and the resulting enable and toggle flags to one of four ability handlers
 * built once in the constructor. Leaving out the second word sets toggle, and the handler then
 * picks the new state from its own record of whether the ability is on. Tab completion offers only
 * the ability names the sender has permission for, then the two action words, narrowed to the text
 * typed so far.
 */
package me.dradaLor.Commands.Ability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dradaLor.DradaLor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class Ability implements CommandExecutor, TabCompleter {

    private final DradaLor plugin;
    private final FlyAbility flyAbility;
    private final MeditationAbility meditationAbility;
    private final WalkOnWaterAbility walkOnWaterAbility;
    private final QiInfusionAbility qiInfusionAbility;

    /**
     * Each ability is built once here; the handlers register themselves as listeners in their
     * constructors, so building this class twice would register those listeners twice.
     */
    public Ability(DradaLor plugin) {
        this.plugin = plugin;
        this.flyAbility = new FlyAbility(plugin);
        this.meditationAbility = new MeditationAbility(plugin, plugin.getPlayerDataManager(), plugin.getRealmManager());
        this.walkOnWaterAbility = new WalkOnWaterAbility(plugin);
        this.qiInfusionAbility = new QiInfusionAbility(plugin);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Ensure sender is a player
        if (!(sender instanceof Player)) {
            // Only players can hold an ability, because each handler keys its state to a Player.
            sender.sendMessage(plugin.getMessageManager().getMessage("ability.player_only"));
            return true;
        }

        Player player = (Player) sender;

        // Check if the player provided an ability name
        if (args.length < 1) {
            player.sendMessage(plugin.getMessageManager().getMessage("ability.usage"));
            return true;
        }

        // Lowercased so that "Fly" or "FLY" reaches the "fly" case; permissions are checked inside
        // each handler, not here.
        String abilityName = args[0].toLowerCase();
        boolean enable = false; // Default to disable
        // With toggle set, enable stays false here; the fly, meditation and qi infusion handlers
        // replace it with the opposite of the ability's current state.
        boolean toggle = false; // Default to not toggle

        // If an additional argument is provided
        if (args.length >= 2) {
            String action = args[1].toLowerCase();
            if (action.equals("enable")) {
                enable = true;
            } else if (action.equals("disable")) {
                enable = false;
            } else {
                // Any second word other than enable or disable, in any case, is rejected before an
                // ability is looked up.
                player.sendMessage(plugin.getMessageManager().getMessage("ability.invalid_action"));
                return true;
            }
        } else {
            // If no action is provided, toggle the ability
            toggle = true;
        }

        // Handle different abilities
        switch (abilityName) {
            case "fly":
                return flyAbility.handleCommand(player, enable, toggle);
            case "meditation":
                return meditationAbility.handleCommand(player, enable, toggle);
            case "walkonwater":
                return walkOnWaterAbility.handleCommand(player, enable, toggle);
            case "qiinfusion":
                return qiInfusionAbility.handleCommand(player, enable, toggle);
            default:
                player.sendMessage(plugin.getMessageManager().getMessage("ability.unknown_ability"));
                return true;
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();

        // Names are offered only for the first argument and the action words only for the second;
        // a third or later argument gets an empty list.
        if (args.length == 1) {
            // Suggest ability names based on player's permissions
            if (sender.hasPermission("dradalor.ability.fly")) {
                completions.add("fly");
            }
            if (sender.hasPermission("dradalor.ability.meditation")) {
                completions.add("meditation");
            }
            if (sender.hasPermission("dradalor.ability.walkonwater")) {
                completions.add("walkonwater");
            }
            if (sender.hasPermission("dradalor.ability.qiinfusion")) {
                completions.add("qiinfusion");
            }
        } else if (args.length == 2) {
            // Suggest actions "enable" and "disable"
            completions.addAll(Arrays.asList("enable", "disable"));
        }

        // Keeps the suggestions whose start matches the word being typed, ignoring case: "me"
        // keeps "meditation", and an empty word keeps them all.
        String currentArg = args[args.length - 1].toLowerCase();
        completions.removeIf(s -> !s.toLowerCase().startsWith(currentArg));

        return completions;
    }
}
