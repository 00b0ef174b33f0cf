/*
 * Keeps an entity held as prey from acting or being hit. host scans entities inside the
 * passenger's box grown by 48 for a Khezu whose restrained prey id equals the passenger's id. The
 * event handlers cancel whenever such a host exists, and hidden also requires the host to report
 * hidden prey.
 */
package dev.mhr.creature.khezu;

import dev.mhr.entity.KhezuEntity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="mhr")
public final class KhezuCaptivity {
    /**
     * A null passenger gives null, and the first match wins. The scan runs again on every call.
     */
    public static KhezuEntity host(Entity passenger){if(passenger==null)return null;return passenger.m_9236_().m_6443_(KhezuEntity.class,passenger.m_20191_().m_82400_(48),e->e.m_6084_()&&e.restrainedPreyId()==passenger.m_19879_()).stream().findFirst().orElse(null);}
    public static boolean hidden(Entity passenger){KhezuEntity host=host(passenger);return host!=null&&host.preyHidden();}
    @SubscribeEvent public static void attack(AttackEntityEvent event){if(host(event.getEntity())!=null)event.setCanceled(true);}
    /**
     * Only cancelable interact events are touched, since Forge rejects cancelling the others.
     */
    @SubscribeEvent public static void interact(PlayerInteractEvent event){if(event.isCancelable()&&host(event.getEntity())!=null)event.setCanceled(true);}
    /**
     * The check uses the damage source's causing entity, so it stops attacks made by held prey.
     */
    @SubscribeEvent public static void damage(LivingAttackEvent event){if(host(event.getSource().m_7639_())!=null)event.setCanceled(true);}
    private KhezuCaptivity(){}
}
