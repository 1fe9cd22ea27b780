// Stand-in for the Fabric API (not served by any registry here): command registration.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>();

    /** registryAccess and environment are not modelled (the mod does not read them). */
    void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);
}
