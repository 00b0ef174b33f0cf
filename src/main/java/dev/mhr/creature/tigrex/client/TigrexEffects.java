/*
 * Draws a mesh around a Tigrex's head during ROAR and RUSH_ROAR, scaling it up and fading it over
 * a window of source frames. The mesh is read once at class load. Each of its triangles is written
 * as a quad with a flat normal under the entity texture render type.
 */
package dev.mhr.creature.tigrex.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.tigrex.TigrexEntity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

final class TigrexEffects{
	private static final ResourceLocation TEXTURE=new ResourceLocation("mhr", "textures/effect/tigrex/roar-pixel.png");
	private static final Mesh MESH=load();

	private record Mesh(float[][] positions, float[][] uv, int[] indices){}

	private static Mesh load(){
		// A missing or unparsable resource throws IllegalStateException, which fails class
		// initialisation.
		try(var r=new InputStreamReader(TigrexEffects.class.getResourceAsStream("/assets/mhr/effects/tigrex/roar.json"), StandardCharsets.UTF_8)){
			return new Gson().fromJson(r, Mesh.class);
		}catch(Exception e){
			throw new IllegalStateException("Tigrex original roar", e);
		}
	}

	static void render(TigrexEntity e, float partial, PoseStack stack, MultiBufferSource buffers){
		if(e.action()!=TigrexEntity.Action.ROAR&&e.action()!=TigrexEntity.Action.RUSH_ROAR)return;
		// Action time is scaled to 60 source frames per unit, so the window covers frames 31 to 60
		// of the action.
		var source=e.actionTime(partial)*60F-31F;
		if(source<0F||source>29F)return;
		var age=Math.min(source, 25F);
		// Traced: age 0 gives raw -0.8, so alpha is 0 and nothing draws. Age 1 gives alpha 0.4.
		// From about age 1.1 to 11.1, alpha is capped at 0.45. Age 15 gives 0.3, and from age 20
		// on alpha is 0 and render returns.
		var raw=age<2F?-0.8F+0.4F*age:age<15F?-(age-2F)*0.5F/13F:age<20F?-0.5F-(age-15F)*0.3F/5F:-0.8F;
		var alpha=Math.max(0F, Math.min(0.45F, raw+0.8F));
		if(alpha<=0F)return;
		// About 10.85 at age 0, rising to about 14.5 at age 10.
		var scale=(11D+0.4D*(1D-Math.pow(0.98D, age))/0.02D)*0.9861735307569086D;
		// The head point, offset by (0,0,-3), is taken relative to m_20318_(partial) before it is
		// used as the translation.
		var center=e.bonePoint("head", new Vector3f(0, 0, -3), partial).m_82546_(e.m_20318_(partial));
		stack.m_85836_();
		stack.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
		stack.m_85841_((float)scale, (float)scale, (float)scale);
		VertexConsumer out=buffers.m_6299_(RenderType.m_110473_(TEXTURE));
		for(int i=0;i<MESH.indices.length;i+=3){
			var p0=new Vector3f(MESH.positions[MESH.indices[i]]);
			var p1=new Vector3f(MESH.positions[MESH.indices[i+1]]);
			var p2=new Vector3f(MESH.positions[MESH.indices[i+2]]);
			var normal=p1.sub(p0).cross(p2.sub(p0));
			// Degenerate triangles are skipped because their normal cannot be normalised.
			if(normal.lengthSquared()<1.0E-12D)continue;
			normal.normalize();
			// Each triangle is emitted as a quad with its last corner repeated.
			for(int j=0;j<4;j++){
				int index=MESH.indices[i+Math.min(j, 2)];
				var position=MESH.positions[index];
				var uv=MESH.uv[index];
				// The v coordinate is stretched threefold, and every vertex shares one grey tint
				// and the light at m_20183_().
				out.m_252986_(stack.m_85850_().m_252922_(), position[0], position[1], position[2])
					.m_85950_(0.345F, 0.345F, 0.345F, alpha)
					.m_7421_(uv[0], uv[1]*3F)
					.m_86008_(OverlayTexture.f_118083_)
					.m_85969_(LevelRenderer.m_109541_(e.m_9236_(), e.m_20183_()))
					.m_252939_(stack.m_85850_().m_252943_(), normal.x, normal.y, normal.z)
					.m_5752_();
			}
		}
		// Pops the pose pushed above so the translation and scale do not reach later rendering.
		stack.m_85849_();
	}
}
