/*
 * Client side of the hunter roll. The ROLL key is registered through the nested Setup listener and
 * polled at the start of each client tick. Each press goes to request, which either hands the
 * dodge to a weapon action or starts a roll locally and sends the yaw to the server. Server
 * snapshots come back through receive, which starts the roll on the matching player. While a roll
 * is active, this class zeroes movement input, cancels interaction keys and hides the first-person
 * hand.
 */
package dev.mhr.dodge.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mhr.compat.bettercombat.HunterCombatClient;
import dev.mhr.dodge.HunterRoll;
import dev.mhr.dodge.RollNetwork;
import dev.mhr.weapon.WeaponCarry;
import dev.mhr.weapon.action.HunterActions;
import dev.mhr.weapon.action.client.ActionClient;
import dev.mhr.weapon.dual.DualBlades;
import dev.mhr.weapon.dual.DualMove;
import dev.mhr.weapon.dual.client.DualClient;
import dev.mhr.wirebug.client.WirebugClient;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class RollClient {
  /**
   * Uses the default keysym code given here and is only active in the in-game conflict context.
   */
  public static final KeyMapping ROLL=new KeyMapping("key.mhr.hunter_roll",KeyConflictContext.IN_GAME,InputConstants.Type.KEYSYM,342,"key.categories.mhr");
  private RollClient(){}
  /**
   * Drops snapshots when no level is loaded or the snapshot's dimension differs. The UUID check
   * keeps a reused entity id from starting a roll on another player. Only the local player's
   * current roll state is passed to localState; other players get null.
   */
  public static void receive(RollNetwork.Snapshot m){Minecraft c=Minecraft.m_91087_();if(c.f_91073_==null||!c.f_91073_.m_46472_().m_135782_().equals(m.dimension()))return;if(c.f_91073_.m_6815_(m.entity())instanceof Player p&&p.m_20148_().equals(m.uuid()))HunterRoll.begin(p,m.localState(p.f_19797_,p==c.f_91074_?HunterRoll.state(p):null));}
  // Weapon-specific dodges take precedence; otherwise roll in the held movement direction relative to the view yaw.
  public static void request(){Minecraft c=Minecraft.m_91087_();LocalPlayer p=c.f_91074_;if(p==null||WirebugClient.aiming())return;if(HunterActions.equipped(p)&&!WeaponCarry.sheathed(p)){ActionClient.send(6);return;}if(DualBlades.equipped(p)&&DualBlades.state(p).drawn){DualClient.send(5);return;}if(p==null||!HunterRoll.canStart(p)||WirebugClient.aiming())return;int dz=(c.f_91066_.f_92085_.m_90857_()?1:0)-(c.f_91066_.f_92087_.m_90857_()?1:0),dx=(c.f_91066_.f_92086_.m_90857_()?1:0)-(c.f_91066_.f_92088_.m_90857_()?1:0);float yaw=p.m_146908_();if(dz!=0||dx!=0)yaw+=(float)Math.toDegrees(Math.atan2(-dx,dz));var s=new HunterRoll.State(p.f_19797_,yaw,HunterRoll.variant(p,yaw));HunterRoll.begin(p,s);HunterCombatClient.interrupt();RollNetwork.CHANNEL.sendToServer(new RollNetwork.Request(yaw));}
  /**
   * The while loop drains every queued click. Presses made with no player, with a screen open,
   * while paused or when the final client check fails are consumed and dropped rather than firing
   * later.
   */
  @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e){if(e.phase!=TickEvent.Phase.START)return;var c=Minecraft.m_91087_();while(ROLL.m_90859_())if(c.f_91074_!=null&&c.f_91080_==null&&!c.m_91104_()&&c.m_91302_())request();}
  /**
   * HIGHEST priority zeroes both impulses and clears both boolean flags before other listeners
   * read the input.
   */
  @SubscribeEvent(priority=EventPriority.HIGHEST) public static void movement(MovementInputUpdateEvent e){if(HunterRoll.active(e.getEntity())){Input i=e.getInput();i.f_108566_=i.f_108567_=0;i.f_108573_=i.f_108572_=false;}}
  /**
   * Cancels attack, use and pick key actions during a roll and suppresses the hand swing they
   * would trigger.
   */
  @SubscribeEvent(priority=EventPriority.HIGHEST) public static void click(InputEvent.InteractionKeyMappingTriggered e){LocalPlayer p=Minecraft.m_91087_().f_91074_;if(p!=null&&HunterRoll.active(p)){e.setCanceled(true);e.setSwingHand(false);}}
  /**
   * Hides the first-person hand during a roll and also during the dual-blade ROLL and ROLL_BACK
   * moves.
   */
  @SubscribeEvent public static void hand(RenderHandEvent e){LocalPlayer p=Minecraft.m_91087_().f_91074_;if(p!=null&&(HunterRoll.active(p)||DualBlades.equipped(p)&&(DualBlades.state(p).move==DualMove.ROLL||DualBlades.state(p).move==DualMove.ROLL_BACK)))e.setCanceled(true);}
  /**
   * RegisterKeyMappingsEvent fires on the mod bus, so this listener is kept apart from the
   * game-bus listeners above.
   */
  public static final class Setup{@SubscribeEvent public static void keys(RegisterKeyMappingsEvent e){e.register(ROLL);}}
}
