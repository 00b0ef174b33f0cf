/*
 * Carries ground-impact cells from server to clients. `register` sets up the channel, which must
 * happen before any `send`. `send` splits a cell list into packets of up to 128 cells, all sharing
 * the seed, centre, radius, power, dimension and game time. It targets players within 128 plus the
 * radius of the centre. On receipt the packet is decoded and validated, then handed to the
 * client-side receiver on the main thread.
 */
package dev.mhr.vfx.ground;

import dev.mhr.vfx.ground.client.GroundImpactClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class GroundImpactNetwork {
    public record Cell(BlockPos pos, BlockState state) {}
    public record Impact(ResourceLocation dimension, long time, long seed, Vec3 center,
                         float radius, float power, List<Cell> cells) {
        /**
         * Copies the list, so the sublist views passed by `send` become independent of the source
         * list.
         */
        public Impact { cells = List.copyOf(cells); }
        /**
         * Field order here must match `decode` exactly.
         */
        static void encode(Impact p, FriendlyByteBuf b) {
            b.m_130085_(p.dimension); b.writeLong(p.time); b.writeLong(p.seed);
            b.writeDouble(p.center.f_82479_); b.writeDouble(p.center.f_82480_); b.writeDouble(p.center.f_82481_);
            b.writeFloat(p.radius); b.writeFloat(p.power); b.m_130130_(p.cells.size());
            // Each state is written as an integer id and turned back into a state in `decode`.
            for (Cell c : p.cells) { b.m_130064_(c.pos); b.m_130130_(Block.m_49956_(c.state)); }
        }
        static Impact decode(FriendlyByteBuf b) {
            ResourceLocation d = b.m_130281_(); long t = b.readLong(), s = b.readLong();
            Vec3 c = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
            float r = b.readFloat(), p = b.readFloat(); int n = b.m_130242_();
            // Checks the count, centre, radius (0, 96] and power (0, 2]; throwing rejects the
            // packet.
            if (n < 0 || n > MAX_PACKET_CELLS || !Double.isFinite(c.m_82556_()) || !Float.isFinite(r)
                    || r <= 0 || r > 96 || !Float.isFinite(p) || p <= 0 || p > 2) throw new IllegalArgumentException("Invalid ground impact");
            List<Cell> cells = new ArrayList<>(n);
            // Cells are read only after the count is bounded, so the list holds at most 128
            // entries.
            for (int i = 0; i < n; i++) cells.add(new Cell(b.m_130135_(), Block.m_49803_(b.m_130242_())));
            return new Impact(d, t, s, c, r, p, cells);
        }
        static void handle(Impact impact, Supplier<NetworkEvent.Context> context) {
            // The nested supplier keeps the client class from being referenced except on the
            // client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GroundImpactClient.receive(impact));
            context.get().setPacketHandled(true);
        }
    }

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("mhr", "ground_impact"),
            () -> "1", v -> "1".equals(v), v -> "1".equals(v));
    public static final int MAX_PACKET_CELLS = 128;
    public static void register() { CHANNEL.messageBuilder(Impact.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(Impact::encode).decoder(Impact::decode).consumerMainThread(Impact::handle).add(); }
    public static void send(ServerLevel level, long seed, Vec3 center, float power, List<Cell> cells) {
        if (cells.isEmpty()) return;
        // Radius is the largest cell distance from the centre, at least 0.5. It is taken over all
        // cells, so every chunk carries the same radius.
        float radius = 0.5f; for (Cell c : cells) radius = Math.max(radius, (float) Math.sqrt(c.pos.m_252807_().m_82546_(center).m_165925_()));
        // Example: 300 cells go out as three packets of 128, 128 and 44.
        for (int i = 0; i < cells.size(); i += MAX_PACKET_CELLS) {
            Impact packet = new Impact(level.m_46472_().m_135782_(), level.m_46467_(), seed, center, radius, power,
                    cells.subList(i, Math.min(cells.size(), i + MAX_PACKET_CELLS)));
            CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(center.f_82479_,
                    center.f_82480_, center.f_82481_, 128 + packet.radius, level.m_46472_())), packet);
        }
    }
    private GroundImpactNetwork() {}
}
