/*
 * Client-to-server request packets for the forging menu. Each carries the container id, an
 * operation, a recipe id and a slot. apply checks that the sender has the matching SmithyMenu open
 * and in range, resolves the recipe id to its index in the sorted recipe list, and translates the
 * operation into one of the menu's numeric button ids. Both sides must report protocol version
 * "2".
 */
package dev.mhr.smithy;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SmithyNetwork {
    public enum Operation { SELECT, FORGE, UPGRADE, INSERT, RETURN, TOGGLE }

    public record Request(int container, Operation operation, ResourceLocation recipe, int slot) {
        public static void encode(Request request, FriendlyByteBuf buf) {
            // decode must read the fields in this same order: container, operation, recipe, slot.
            buf.m_130130_(request.container); buf.m_130068_(request.operation);
            buf.m_130085_(request.recipe); buf.m_130130_(request.slot);
        }
        public static Request decode(FriendlyByteBuf buf) {
            return new Request(buf.m_130242_(), buf.m_130066_(Operation.class),
                    buf.m_130281_(), buf.m_130242_());
        }
        public static void handle(Request request, Supplier<NetworkEvent.Context> context) {
            // Runs on the main thread, and the packet is marked handled whether or not apply
            // accepts it.
            NetworkEvent.Context ctx = context.get(); apply(ctx.getSender(), request); ctx.setPacketHandled(true);
        }
    }

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mhr", "smithy"), () -> "2", version -> "2".equals(version), version -> "2".equals(version));

    public static boolean apply(ServerPlayer player, Request request) {
        // Rejects a null sender, a player for whom m_5833_ holds, an open menu that is not a
        // SmithyMenu, a container id that differs from the request, or a failed m_6875_ check.
        if (player == null || player.m_5833_() || !(player.f_36096_ instanceof SmithyMenu menu)
                || menu.f_38840_ != request.container || !menu.m_6875_(player)) {
            return false;
        }
        List<SmithyRecipe> recipes = menu.recipes(); int index = -1;
        for (int i = 0; i < recipes.size(); i++) {
            if (recipes.get(i).id().equals(request.recipe)) { index = i; break; }
        }
        if (index < 0) return false; // unknown recipe id
        // For SELECT, the position in the sorted list becomes the button id, which the menu reads
        // as a selection index.
        if (request.operation == Operation.SELECT) return menu.m_6366_(player, index);
        // Non-selection operations are accepted only for the server-selected
        // recipe that the player currently has open.
        if (menu.selected() == null || !menu.selected().id().equals(request.recipe)) return false;
        return switch (request.operation) {
            case FORGE -> menu.m_6366_(player, 1001);
            case UPGRADE -> menu.m_6366_(player, 1002);
            case TOGGLE -> menu.m_6366_(player, 1100);
            // The slot is range-checked here and then offset; for example, INSERT with slot 5
            // becomes id 2005, which picks inventory slot 5.
            case INSERT -> request.slot >= 0 && request.slot < 36
                    && menu.m_6366_(player, 2000 + request.slot);
            // RETURN slot 1 becomes id 3001, which empties input slot 1.
            case RETURN -> request.slot >= 0 && request.slot < 2
                    && menu.m_6366_(player, 3000 + request.slot);
            default -> false;
        };
    }

    public static void register() {
        CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Request::encode).decoder(Request::decode).consumerMainThread(Request::handle).add();
    }
    private SmithyNetwork() {}
}
