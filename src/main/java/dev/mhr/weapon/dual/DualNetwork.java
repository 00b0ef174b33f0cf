/*
 * Sets up the dual blade network channel with two messages. Request carries a client action and
 * movement input to the server, which passes it to DualBlades.request. Snapshot carries a player's
 * entity id, UUID, dimension and saved DualState to clients, which hand it to DualClient. register
 * must run before sync or syncTo send anything.
 */
package dev.mhr.weapon.dual;

import dev.mhr.weapon.dual.client.DualClient;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class DualNetwork {
  /**
   * Both sides accept only the exact version string "1", so a peer without this channel or with
   * another version is refused.
   */
  public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("mhr","dual_blades"),()->"1",version->"1".equals(version),version->"1".equals(version));
  public record Request(int action,float forward,float side) {}
  public record Snapshot(int entity,UUID uuid,ResourceLocation dimension,CompoundTag state) {}

  /**
   * In each message, the decoder must read fields in the same order and format the encoder writes
   * them.
   */
  public static void register() {
    CHANNEL.messageBuilder(Request.class,0,NetworkDirection.PLAY_TO_SERVER).encoder((m,b)->{b.m_130130_(m.action);b.writeFloat(m.forward);b.writeFloat(m.side);})
      .decoder(b->new Request(b.m_130242_(),b.readFloat(),b.readFloat())).consumerMainThread((m,c)->{ServerPlayer p=c.get().getSender();if(p!=null)DualBlades.request(p,m.action,m.forward,m.side);c.get().setPacketHandled(true);}).add();
    CHANNEL.messageBuilder(Snapshot.class,1,NetworkDirection.PLAY_TO_CLIENT)
      .encoder((m,b)->{b.m_130130_(m.entity);b.m_130077_(m.uuid);b.m_130085_(m.dimension);b.m_130079_(m.state);})
      .decoder(b->new Snapshot(b.m_130242_(),b.m_130259_(),b.m_130281_(),b.m_130260_()))
      .consumerMainThread((m,c)->{DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->DualClient.receive(m));c.get().setPacketHandled(true);}).add();
  }

  private static Snapshot snapshot(ServerPlayer p){return new Snapshot(p.m_19879_(),p.m_20148_(),p.m_9236_().m_46472_().m_135782_(),DualBlades.state(p).save());}
  /**
   * sync reaches the player and everyone tracking them, while syncTo sends one actor's state to a
   * single viewer.
   */
  public static void sync(ServerPlayer p){CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()->p),snapshot(p));}
  public static void syncTo(ServerPlayer viewer,ServerPlayer actor){CHANNEL.send(PacketDistributor.PLAYER.with(()->viewer),snapshot(actor));}
  private DualNetwork(){}
}
