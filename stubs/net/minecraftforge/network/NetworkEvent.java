// Stand-in for the host's net.minecraftforge.network.NetworkEvent.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player that sent a PLAY_TO_SERVER message; null for messages to the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Nothing in the single-process host waits on the flag. */
        public void setPacketHandled(boolean handled) {
        }

        /** The single-process host delivers on its main thread, so the work runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
