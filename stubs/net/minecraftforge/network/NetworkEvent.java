// Stand-in for the host's net.minecraftforge.network.NetworkEvent.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.loading.FMLEnvironment;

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

        /**
         * Runs the work on the receiving side's main thread: a player's message on the server's, a message to the client on the
         * client's, at once when already there; a dedicated server, which has no client, runs a client's message at once.
         */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            Executor receiver = sender != null ? sender.f_8924_ : FMLEnvironment.dist == Dist.CLIENT ? Minecraft.m_91087_() : Runnable::run;
            CompletableFuture<Void> done = new CompletableFuture<>();
            receiver.execute(() -> {
                runnable.run();
                done.complete(null);
            });
            return done;
        }
    }
}
