/*
 * Computes an aim point that leads a target along its velocity, and a yaw-rotated scatter offset
 * scaled to the target's width.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.creature.valstrax.assault.ValstraxScale;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ValstraxProjectileAim {
    public static Vec3 point(Vec3 origin, LivingEntity target, Vec3 velocity, boolean lofted) {
        Vec3 center=target.m_20191_().m_82399_();
        // A squared speed above 2.25 drops the lead entirely. A grounded target loses its vertical
        // velocity, and speed is then capped at 0.65.
        if(velocity.m_82556_()>1.5*1.5) velocity=Vec3.f_82478_;
        if(target.m_20096_()) velocity=velocity.m_82542_(1,0,1);
        if(velocity.m_82553_()>0.65) velocity=velocity.m_82541_().m_82490_(0.65);
        double time=lofted ? ValstraxDragonEnergy.loftedTravelTicks(origin,center)
                : origin.m_82554_(center)/ValstraxScale.sourceSpeed(40.0);
        // For direct shots, the travel time is refined three times as the distance to the
        // predicted point divided by sourceSpeed(40).
        for(int i=0;i<3 && !lofted;i++) time=origin.m_82554_(center.m_82549_(velocity.m_82490_(time)))/ValstraxScale.sourceSpeed(40.0);
        // Time is capped at 24 (lofted 40) and the lead length at 6 (lofted 10): velocity 0.5 over
        // time 30 gives 12, cut to 6.
        Vec3 lead=velocity.m_82490_(Math.min(lofted ? 40.0 : 24.0,time));
        double maximum=lofted ? 10.0 : 6.0;
        if(lead.m_82553_()>maximum) lead=lead.m_82541_().m_82490_(maximum);
        return center.m_82549_(lead);
    }

    public static Vec3 spread(double x,double y,double z,float yaw,LivingEntity target) {
        Vec3 offset=new Vec3(x,y,z);
        double length=Math.max(1.0,offset.m_82553_());
        double radius=Math.min(2.0,Math.max(0.15,target.m_20205_()*0.35));
        // radius is 0.35 times m_20205_, kept within 0.15–2. Offsets up to 10 long are scaled by
        // radius / 10: length 5 with radius 0.7 becomes 0.35.
        offset=offset.m_82490_(radius / Math.max(10.0,length));
        double r=Math.toRadians(yaw);
        // Rotates the horizontal components by yaw degrees about the vertical axis; y is
        // unchanged.
        return new Vec3(offset.f_82479_*Math.cos(r)-offset.f_82481_*Math.sin(r),
                offset.f_82480_,offset.f_82479_*Math.sin(r)+offset.f_82481_*Math.cos(r));
    }

    private ValstraxProjectileAim() {}
}
