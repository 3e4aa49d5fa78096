package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's ServerTickEvents. */
public final class ServerTickEvents {
    public static final Event<StartTick> START_SERVER_TICK = Event.create(listeners -> server -> listeners.forEach(listener -> listener.onStartTick(server)));
    public static final Event<EndTick> END_SERVER_TICK = Event.create(listeners -> server -> listeners.forEach(listener -> listener.onEndTick(server)));
    public static final Event<StartWorldTick> START_WORLD_TICK = Event.create(listeners -> world -> listeners.forEach(listener -> listener.onStartTick(world)));
    public static final Event<EndWorldTick> END_WORLD_TICK = Event.create(listeners -> world -> listeners.forEach(listener -> listener.onEndTick(world)));

    private ServerTickEvents() {
    }

    public interface StartTick {
        void onStartTick(MinecraftServer server);
    }

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    public interface StartWorldTick {
        void onStartTick(class_3218 world);
    }

    public interface EndWorldTick {
        void onEndTick(class_3218 world);
    }
}
