/*
 * Loads the combat skeleton and motion contract from JSON at class load. On common setup it
 * registers a rig whose profiles are checked against the skeleton's bone names and fingerprint and
 * then have their attack contacts cached. It turns model-space bone matrices into combat poses,
 * from which hurt volumes and per-part boxes are taken.
 */
package dev.mhr.creature.khezu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.RigPoseLibrary;
import dev.mhr.combat.rig.CombatRigPose;
import dev.mhr.combat.rig.CombatRigProfile;
import dev.mhr.combat.rig.CombatRigs;
import dev.mhr.combat.rig.ConfiguredCombatBody;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid="mhr",bus=Mod.EventBusSubscriber.Bus.MOD)
public final class KhezuCombatRig {
    public static final ResourceLocation ID=new ResourceLocation("mhr","khezu");
    public static final Skeleton SKELETON;
    public static final float BLEND_TICKS;
    private static final String FINGERPRINT;
    static {
        // Both streams close together, and any read or parse failure stops class loading.
        try(InputStream joints=KhezuCombatRig.class.getResourceAsStream("/data/mhr/khezu/combat_skeleton.json");InputStream motions=KhezuCombatRig.class.getResourceAsStream("/data/mhr/khezu/motion_contract.json")){
            SKELETON=Skeleton.read(new InputStreamReader(joints,StandardCharsets.UTF_8));
            JsonObject root=JsonParser.parseReader(new InputStreamReader(motions,StandardCharsets.UTF_8)).getAsJsonObject();
            BLEND_TICKS=root.get("blend_ticks").getAsFloat();FINGERPRINT=root.get("geometry_fingerprint").getAsString();
        } catch(Exception e){throw new IllegalStateException("Khezu collision/motion contract",e);}
    }
    /**
     * Profiles are validated before KhezuAttackPlan builds volumes for them.
     */
    @SubscribeEvent public static void setup(FMLCommonSetupEvent event){CombatRigs.register(ID,p->{p.validateBones(SKELETON.names(),FINGERPRINT);KhezuAttackPlan.prepare(p);});}
    public static CombatRigPose pose(Matrix4f[] pose,Vec3 position,float yaw,float angle){
        // Matrices beyond the skeleton's bone count are dropped, and shorter arrays are kept as
        // they are.
        if(pose.length>SKELETON.size())pose=Arrays.copyOf(pose,SKELETON.size());
        Quaternionf[] rotations=new Quaternionf[pose.length];
        // Degenerate (zero-scale) matrices get an identity rotation.
        for(int i=0;i<rotations.length;i++)rotations[i]=Math.abs(pose[i].determinant3x3())<1.0E-12F?new Quaternionf():pose[i].getUnnormalizedRotation(new Quaternionf()).normalize();
        // The world matrix carries only yaw and surface angle, and the position is passed
        // separately.
        return new CombatRigPose(position,RigPoseLibrary.worldMatrix(Vec3.f_82478_,yaw,angle),SkeletonPose.WorldPose.fromMatrices(SKELETON,pose,rotations));
    }
    /**
     * A negative part keeps every hurt volume. Otherwise only volumes whose profile part index
     * matches are kept.
     */
    public static List<CombatVolume> volumes(CombatRigProfile profile,Matrix4f[] pose,Vec3 position,float yaw,float angle,int part){return pose(pose,position,yaw,angle).volumes(profile,CombatRigProfile.Role.HURT,id->part<0||profile.part(id).index()==part);}
    /**
     * Same as volumes, except the body volume is always kept.
     */
    public static List<CombatVolume> meleeVolumes(CombatRigProfile profile,Matrix4f[] pose,Vec3 position,float yaw,float angle,int part){return pose(pose,position,yaw,angle).volumes(profile,CombatRigProfile.Role.HURT,id->part<0||id.equals("body")||profile.part(id).index()==part);}
    /**
     * A zero-size box at the position is passed as the fallback.
     */
    public static AABB meleeBounds(CombatRigProfile profile,Matrix4f[] pose,Vec3 position,float yaw,float angle,int part){return ConfiguredCombatBody.bounds(meleeVolumes(profile,pose,position,yaw,angle,part),new AABB(position,position));}
    /**
     * There are 8 slots indexed by part, so part indices must lie in 0 to 7. Volumes of one part
     * are unioned, and empty parts become zero-size boxes at the fallback.
     */
    public static AABB[] bounds(List<CombatVolume> volumes,Vec3 fallback){AABB[] result=new AABB[8];for(CombatVolume volume:volumes){int i=volume.part();result[i]=result[i]==null?volume.bounds():result[i].m_82367_(volume.bounds());}for(int i=0;i<result.length;i++)if(result[i]==null)result[i]=new AABB(fallback,fallback);return result;}
    private KhezuCombatRig(){}
}
