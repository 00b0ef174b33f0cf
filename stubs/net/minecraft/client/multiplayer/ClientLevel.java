// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel: the client's copies of the server's entities; its blocks are read through from the server's level, as the chunks sent to it would hold them.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.entity.PartEntity;

public class ClientLevel extends Level {
    private final Level chunks;

    public ClientLevel(Level chunks) {
        super(chunks.m_46472_(), true, 0L, chunks.m_9598_());
        this.chunks = chunks;
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Player p : super.m_6907_()) {
            if (p instanceof AbstractClientPlayer c) players.add(c);
        }
        return players;
    }

    /** The entities to draw: all but the parts of multipart entities, which draw with their whole. */
    public Iterable<Entity> m_104735_() {
        return m_6249_(null, new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7), e -> !(e instanceof PartEntity));
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return chunks.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return chunks.m_7702_(pos);
    }

    @Override
    public boolean m_45527_(BlockPos pos) {
        return chunks.m_45527_(pos);
    }

    @Override
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return chunks.m_5452_(type, pos);
    }

    /** The recipes the server sent when the player joined, as the update-recipes packet gives them. */
    @Override
    public RecipeManager m_7465_() {
        return chunks.m_7465_();
    }

    @Override
    public boolean m_46855_(AABB box) {
        return chunks.m_46855_(box);
    }

    @Override
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        return chunks.m_186434_(entity, box);
    }

    /** A sound the local player makes itself plays at once; others come from the server. */
    @Override
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (player == Minecraft.m_91087_().f_91074_) m_7785_(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }

    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.m_91087_().f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }
}
