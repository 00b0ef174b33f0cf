/*
 * Turns one effect layer per call into quads in the render buffers, choosing among four paths by
 * layer kind: mesh triangles, one flat polygon quad, a chain of lightning prisms, or a single
 * ribbon prism. render builds a pose from the source matrix and the toe offset and picks a
 * RenderType. It records that type in the caller's materials set and charges each batch of
 * vertices to a shared Budget, dropping geometry the budget can't cover. Both the mesh path and
 * the other paths wrap their work between m_85836_ and m_85849_ on the pose stack. The prism,
 * vertex and meshVertex helpers reuse per-thread scratch vectors, so each call overwrites the
 * previous call's results.
 */
package dev.mhr.vfx.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.vfx.LightningGeometry;
import dev.mhr.vfx.NodeEffectProfile;
import dev.mhr.vfx.NodeEmitterMath;

import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NodeGeometryRenderer {
    /**
     * Six quads over the eight corners built in prism: indices 0-3 ring the start cross-section
     * and 4-7 the end one, so the first four faces are sides and the last two cap each end.
     */
    private static final int[][] PRISM_FACES = {
        {0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6},
        {3, 0, 4, 7}, {3, 2, 1, 0}, {4, 5, 6, 7}
    };
    /**
     * Reusable vectors and a matrix so per-vertex math allocates nothing; corners holds the eight
     * prism corners.
     */
    private static final class Scratch {
        final Vector3f tangent=new Vector3f(), side=new Vector3f(), up=new Vector3f(),
            axis=new Vector3f(), point=new Vector3f(), normal=new Vector3f(),
            input=new Vector3f();
        final Matrix3f normalMatrix=new Matrix3f();
        final Vector3f[] corners=new Vector3f[8];
        Scratch(){for(int i=0;i<corners.length;i++)corners[i]=new Vector3f();}
    }
    /**
     * One Scratch per thread, so threads never share intermediate vectors.
     */
    private static final ThreadLocal<Scratch> SCRATCH=ThreadLocal.withInitial(Scratch::new);

    /**
     * Vertex allowance starting at 65536. A failed take counts one skip and leaves the allowance
     * untouched: with 20 left, take(24) fails and skipped becomes 1, yet take(4) then succeeds and
     * leaves 16.
     */
    public static final class Budget {
        private int vertices=65536,skipped;
        public boolean take(int count){if(count>vertices){skipped++;return false;}vertices-=count;return true;}
        public int skipped(){return skipped;}
    }

    public static Vector3f emitter(NodeEffectProfile.Emitter emitter, long seed){
        return NodeEmitterMath.sample(emitter,seed);
    }
    public static void render(NodeEffectProfile.Layer layer, NodeEffectProfile.Frame frame,
            Matrix4f source, Vector3f target, Vector3f toe, float time, long seed,
            float alpha, PoseStack poses, MultiBufferSource buffers,
            Set<RenderType> materials, Budget budget){
        // A null appearance turns off every appearance-driven material, UV motion, roll and
        // scaling below.
        render(layer,frame,source,target,toe,time,seed,alpha,poses,buffers,materials,budget,null);
    }
    public static void render(NodeEffectProfile.Layer layer, NodeEffectProfile.Frame frame,
            Matrix4f source, Vector3f target, Vector3f toe, float time, long seed,
            float alpha, PoseStack poses, MultiBufferSource buffers,
            Set<RenderType> materials, Budget budget,
            NodeEffectProfile.Appearance appearance){
        // Mesh layers set up their own pose and return early; the other kinds share the material
        // choice further down.
        if(layer.kind().equals("mesh")){
            float[] r=layer.mesh().rotation();
            // The rotation array is read as quaternion x, y, z, w, applied after the toe
            // translation.
            Matrix4f pose=new Matrix4f(source).translate(toe)
                .rotate(new Quaternionf(r[0],r[1],r[2],r[3]));
            if(appearance!=null){
                float[] avel=appearance.angular_velocity();
                // Angular velocity times time gives an absolute angle that grows linearly;
                // meshScale then scales each axis for the same time.
                pose.rotateXYZ(avel[0]*time,avel[1]*time,avel[2]*time);
                pose.scale(appearance.meshScale(0,time),appearance.meshScale(1,time),
                    appearance.meshScale(2,time));
            }
            poses.m_85836_(); poses.m_252931_(pose);
            for(NodeEffectProfile.MeshGroup group:layer.mesh().groups()){
                boolean source_core = appearance != null && "electric_core".equals(appearance.material());
                boolean source_discharge = appearance != null
                    && "electric_discharge".equals(appearance.material());
                boolean source_transform = appearance != null
                    && "transform_discharge".equals(appearance.material());
                // With mesh_frames the animated frame texture replaces the group's own texture.
                String mesh_texture = appearance != null && appearance.mesh_frames()
                    ? frame.texture() : group.texture();
                // The electric core is checked first and always uses the group texture plus the
                // mask. After it come discharge, transform, distortion and finally the plain layer
                // material.
                RenderType type = source_core
                    ? SourceMeshMaterials.electricCore(group.texture(),appearance.mask_texture())
                    : source_discharge
                    ? SourceMeshMaterials.electricDischarge(mesh_texture)
                    : source_transform
                    ? SourceMeshMaterials.transformDischarge(mesh_texture)
                    : appearance != null && appearance.distortion() != null
                    ? SourceDistortion.material(mesh_texture, appearance.distortion())
                    : material(mesh_texture,layer);
                materials.add(type); VertexConsumer buffer=buffers.m_6299_(type);
                // Each index triple becomes a quad by repeating the third vertex: corners 0-3 read
                // indices i, i+1, i+2, i+2. Once take(4) fails, fewer than 4 vertices remain, so
                // every later triangle and group is skipped too.
                for(int i=0;i<group.indices().length && budget.take(4);i+=3)for(int corner=0;corner<4;corner++){
                    int v=group.indices()[i+Math.min(2,corner)];
                    float[] p=group.positions()[v], t=group.uv()[v];
                    float u=t[0], verticalCoordinate=t[1];
                    // Core meshes keep raw UVs. Others scroll and tile: with t=(0.5,0.25),
                    // uv_motion=(0.1,0,2,1) and time 3, u = 0.5*2+0.1*3 = 1.3.
                    if(appearance != null && !source_core){
                        float[] m=appearance.uv_motion();
                        u=t[0]*m[2]+m[0]*time;
                        verticalCoordinate=t[1]*m[3]+m[1]*time;
                        // Wrapping to the fractional part keeps tiling inside one frame: u 1.3
                        // becomes 0.3, and a frame spanning u 0.5-0.75 maps it to 0.5+0.3*0.25 =
                        // 0.575.
                        if(appearance.mesh_frames()){
                            u -= (float) Math.floor(u);
                            verticalCoordinate -= (float) Math.floor(verticalCoordinate);
                            u=frame.uv()[0]+u*(frame.uv()[2]-frame.uv()[0]);
                            verticalCoordinate=frame.uv()[1]+verticalCoordinate
                                *(frame.uv()[3]-frame.uv()[1]);
                        }
                    }
                    // Per-vertex colors also scale alpha by their fourth component; the layer
                    // color leaves alpha as passed.
                    float[] color=group.colors()==null?layer.color():group.colors()[v];
                    meshVertex(buffer,poses,scratch().input.set(p),u,verticalCoordinate,
                        color,alpha*(group.colors() == null ? 1.0F : color[3]),
                        source_core);
                }
            }
            poses.m_85849_(); return;
        }
        // Non-mesh kinds all use the frame texture, and distortion wins over glow, which wins over
        // the plain material.
        RenderType type=appearance!=null&&appearance.distortion()!=null
            ? SourceDistortion.material(frame.texture(), appearance.distortion())
            : appearance!=null&&ZinogreGlowMaterial.accepts(appearance.material())
            ? ZinogreGlowMaterial.get(frame.texture(), appearance.material())
            : material(frame.texture(),layer); materials.add(type);
        VertexConsumer buffer=buffers.m_6299_(type); poses.m_85836_();
        if(layer.kind().equals("polygon")){
            NodeEffectProfile.Polygon polygon=layer.polygon();
            float[] r=polygon.rotation();
            poses.m_252931_(new Matrix4f(source).translate(toe).rotate(new Quaternionf(r[0],r[1],r[2],r[3])));
            // Roll is the base value plus a seeded random share of roll_range plus spin; the same
            // seed gives the same offset every frame.
            if(appearance!=null){poses.m_252781_(new Quaternionf().rotationZ(appearance.roll()
                +appearance.roll_range()*new SplittableRandom(seed).nextFloat()
                +appearance.angular_velocity()[2]*time));}
            // Size decays geometrically: size 2, growth 1, decay 0.5, time 2 gives (2+1*2)*0.25 =
            // 1, clamped to 0.001-64.
            float age=(float)Math.pow(layer.decay(),time);
            float width=Math.max(0.001f,Math.min(64,(layer.size()[0]+layer.growth()*time)*age));
            float height=Math.max(0.001f,Math.min(64,(layer.size()[1]+layer.growth()*time)*age));
            if(appearance!=null&&appearance.scale_accumulate()){
                width=Math.max(0.001f,Math.min(64,width*appearance.meshScale(0,time)));
                height=Math.max(0.001f,Math.min(64,height*appearance.meshScale(1,time)));}
            // Corners go (-w,-h), (+w,-h), (+w,+h), (-w,+h) halves at depth offset; the bottom
            // edge takes uv[3] and the top uv[1].
            if(budget.take(4)){float[] uv=frame.uv();for(int i=0;i<4;i++)vertex(buffer,poses,
                new Vector3f(i==0||i==3?-width/2:width/2,i<2?-height/2:height/2,polygon.offset()),
                i==0||i==3?uv[0]:uv[2],i<2?uv[3]:uv[1],layer.color(),alpha);}
        }else if(layer.kind().equals("lightning")){
            NodeEffectProfile.Lightning lightning=layer.lightning();
            Matrix4f scale=new Matrix4f(source).scale(lightning.scale()[0],lightning.scale()[1],lightning.scale()[2]);
            Vector3f worldTarget=new Vector3f();
            // An explicit target is mapped back through the inverted scale so it lands correctly
            // once the scaled pose is applied.
            if(target!=null)new Matrix4f(scale).invert().transformPosition(target,worldTarget);
            else if(new Vector3f(lightning.end_offset()).lengthSquared()>1e-4f)
                worldTarget.set(lightning.end_offset()).add(toe);
            else if(appearance!=null&&appearance.radial_emitter()&&layer.emitter()!=null)
                worldTarget.set(emitter(layer.emitter(),seed));
            // The radial case keeps only the direction of the sampled emitter point and stretches
            // it to the lightning length, falling back to +Y for a zero sample.
            if(appearance!=null&&appearance.radial_emitter()&&target==null
                &&new Vector3f(lightning.end_offset()).lengthSquared()<=1e-4f&&layer.emitter()!=null){
                if(worldTarget.lengthSquared()<1e-4f)worldTarget.set(0,1,0);
                worldTarget.normalize().mul(lightning.length()).add(toe);
            }else if(target==null&&new Vector3f(lightning.end_offset()).lengthSquared()<=1e-4f){
                // Otherwise the direction comes from a seed-derived random point in the unit cube,
                // so each seed keeps a stable direction; near-zero points fall back to +Z.
                SplittableRandom random=new SplittableRandom(seed^0x43584cL);
                worldTarget.set((float)(random.nextDouble()*2-1),(float)(random.nextDouble()*2-1),
                    (float)(random.nextDouble()*2-1));
                if(worldTarget.lengthSquared()<1e-4f)worldTarget.set(0,0,1);
                worldTarget.normalize().mul(lightning.length()).add(toe);
            }
            poses.m_252931_(scale);
            for(LightningGeometry.Segment segment:LightningGeometry.trace(lightning,toe,worldTarget,seed,time)){
                // Each segment costs 48 vertices, two prisms of 24. The wide edge prism draws at
                // 35% alpha, the core at 35% width and full alpha.
                if(!budget.take(48))break;
                prism(buffer,poses,segment.start(),segment.end(),segment.width(),frame.uv(),lightning.edge_color(),alpha*0.35f);
                prism(buffer,poses,segment.start(),segment.end(),segment.width()*0.35f,frame.uv(),lightning.core_color(),alpha);
            }
        }else{NodeEffectProfile.Ribbon ribbon=layer.ribbon();
            poses.m_252931_(new Matrix4f(source).scale(ribbon.scale()[0],ribbon.scale()[1],ribbon.scale()[2]));
            Vector3f end=new Vector3f(ribbon.direction()).mul(ribbon.length()).add(toe);
            // A ribbon is one 24-vertex prism from toe along direction times length.
            if(budget.take(24))prism(buffer,poses,toe,end,ribbon.width(),frame.uv(),layer.color(),alpha);}
        poses.m_85849_();
    }
    /**
     * Pixelated and additive together pick one of four materials, e.g. pixelated plus additive
     * gives PIXEL_GLOW.
     */
    private static RenderType material(String texture,NodeEffectProfile.Layer layer){
        return EffectRenderTypes.get(new ResourceLocation(texture),layer.pixelated()?
            layer.additive()?EffectRenderTypes.Material.PIXEL_GLOW:EffectRenderTypes.Material.PIXEL_SMOKE:
            layer.additive()?EffectRenderTypes.Material.SOURCE_GLOW:EffectRenderTypes.Material.SOURCE_SMOKE);
    }
    private static void prism(VertexConsumer buffer,PoseStack poses,Vector3f start,Vector3f end,float width,float[] uv,float[] color,float alpha){
        Scratch scratch=scratch();
        Vector3f tangent=scratch.tangent.set(end).sub(start);
        // Segments shorter than 0.001 draw nothing, though the caller has already charged the
        // budget.
        if(tangent.lengthSquared()<1.0e-6f)return;tangent.normalize();
        // +Y is the reference axis unless the tangent is nearly vertical, in which case +X avoids
        // a degenerate cross product. side and up end up perpendicular and half the width long.
        Vector3f side=tangent.cross(Math.abs(tangent.y)<0.9f?scratch.axis.set(0,1,0):
            scratch.axis.set(1,0,0),scratch.side).normalize().mul(width*0.5f);
        Vector3f up=tangent.cross(side,scratch.up).normalize().mul(width*0.5f);Vector3f[] corners=scratch.corners;
        // Per cross-section, corners 0-3 sit at (-side,-up), (+side,-up), (+side,+up),
        // (-side,+up).
        for(int i=0;i<8;i++)corners[i].set(i<4?start:end).fma(i%4==0||i%4==3?-1:1,side)
            .fma(i%4<2?-1:1,up);
        for(int[] face:PRISM_FACES)for(int i=0;i<4;i++)vertex(buffer,poses,corners[face[i]],
            i==0||i==3?uv[0]:uv[2],i<2?uv[3]:uv[1],color,alpha);
    }
    /**
     * Transforms the position by the current pose. The normal is a fixed +Y carried through
     * m_252943_, so all flat geometry shares one normal.
     */
    private static void vertex(VertexConsumer buffer,PoseStack poses,Vector3f position,float u,float v,float[] color,float alpha){
        Scratch scratch=scratch();
        poses.m_85850_().m_252922_().transformPosition(position,scratch.point);
        poses.m_85850_().m_252943_().transform(scratch.normal.set(0,1,0));
        buffer.m_5954_(scratch.point.x,scratch.point.y,scratch.point.z,
            color[0],color[1],color[2],alpha,u,v,OverlayTexture.f_118083_,15728880,
            scratch.normal.x,scratch.normal.y,scratch.normal.z);
    }
    /**
     * With radialNormal the normal points from the mesh origin to the vertex, falling back to +Y
     * at the origin; this is used only for the electric core.
     */
    private static void meshVertex(VertexConsumer buffer,PoseStack poses,Vector3f position,
            float horizontal,float vertical,float[] color,float alpha,boolean radialNormal){
        if(!radialNormal){vertex(buffer,poses,position,horizontal,vertical,color,alpha);return;}
        Scratch scratch=scratch();
        Vector3f normal=scratch.normal.set(position);
        if(normal.lengthSquared()<1.0e-6f)normal.set(0.0f,1.0f,0.0f);
        // JOML's normal() takes the inverse-transpose, which keeps normals perpendicular under
        // non-uniform scale.
        poses.m_85850_().m_252922_().normal(scratch.normalMatrix).transform(normal).normalize();
        poses.m_85850_().m_252922_().transformPosition(position,scratch.point);
        buffer.m_5954_(scratch.point.x,scratch.point.y,scratch.point.z,color[0],color[1],color[2],
            alpha,horizontal,vertical,OverlayTexture.f_118083_,15728880,
            normal.x,normal.y,normal.z);}
    private static Scratch scratch() { return SCRATCH.get(); }
    private NodeGeometryRenderer(){}
}
