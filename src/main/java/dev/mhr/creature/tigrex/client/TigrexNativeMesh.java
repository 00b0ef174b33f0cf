/*
 * Skins the Tigrex mesh on the CPU and writes it as quads, with one buffer per texture page. For
 * each enabled bone, render multiplies the global matrix by its inverse reference to get a
 * pose-space position matrix and a normal matrix. Membrane faces, marked by panel>=0, are instead
 * placed by barycentric blends of control points that sampleMembranes builds from bone transforms.
 * An instance's arrays are scratch state rewritten on every render call.
 */
package dev.mhr.creature.tigrex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.client.EntityVertexBatch;
import dev.mhr.creature.tigrex.TigrexNativeRig;
import dev.mhr.creature.tigrex.TigrexRenderGeometry;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntPredicate;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class TigrexNativeMesh{
	/**
	 * One inverse reference matrix per bone. Its length sizes every per-bone array, so the globals
	 * passed to render must not be longer.
	 */
	private static final Matrix4f[] INVERSES=Arrays.stream(TigrexNativeRig.CONTRACT.referenceInverse()).map(values->new Matrix4f().set(values)).toArray(Matrix4f[]::new);
	/**
	 * There are 18 pages, so texture(page) accepts only 0 to 17.
	 */
	private static final ResourceLocation[] TEXTURES=new ResourceLocation[18];
	private static final RenderType[] OPAQUE=new RenderType[18];
	private static final RenderType[] FADING=new RenderType[18];
	private static final RenderType[] ENRAGED=new RenderType[18];
	private static final RenderType[] ENRAGED_FADING=new RenderType[18];
	static{
		for(int page=0;page<TEXTURES.length;page++){
			TEXTURES[page]=new ResourceLocation("mhr", String.format(Locale.ROOT, "textures/entity/tigrex/page-%02d-128.png", page));
			OPAQUE[page]=RenderType.m_110452_(TEXTURES[page]);
			FADING[page]=RenderType.m_110470_(TEXTURES[page]);
			// The same pages taken from the rage texture folder feed ENRAGED and ENRAGED_FADING.
			var rage=new ResourceLocation("mhr", String.format(Locale.ROOT, "textures/entity/tigrex/rage/page-%02d-128.png", page));
			ENRAGED[page]=RenderType.m_110452_(rage);
			ENRAGED_FADING[page]=RenderType.m_110470_(rage);
		}
	}
	private final EntityVertexBatch output=new EntityVertexBatch();
	private final Matrix4f[] screen=new Matrix4f[INVERSES.length];
	private final Matrix3f[] normals=new Matrix3f[INVERSES.length];
	private final boolean[] visible=new boolean[INVERSES.length];
	private final boolean[] solidVisible=new boolean[INVERSES.length];
	private final Vector3f[] controls=new Vector3f[TigrexNativeRig.CONTRACT.controls().length];
	private final Vector3f[] panelNormals=new Vector3f[TigrexNativeRig.CONTRACT.panels().length];
	private final Matrix4f skin=new Matrix4f();
	private final Vector4f weighted=new Vector4f();
	private final Vector3f point=new Vector3f(), normal=new Vector3f(), edge=new Vector3f();

	public TigrexNativeMesh(){
		Arrays.setAll(screen, index->new Matrix4f());
		Arrays.setAll(normals, index->new Matrix3f());
		Arrays.setAll(controls, index->new Vector3f());
		Arrays.setAll(panelNormals, index->new Vector3f());
	}

	public static ResourceLocation texture(int page){
		return TEXTURES[page];
	}

	public void render(Matrix4f[] globals, IntPredicate enabled, PoseStack pose, MultiBufferSource buffers, int light, int overlay, float alpha){
		// Draws with the normal textures, not the rage ones.
		render(globals, enabled, pose, buffers, light, overlay, alpha, false);
	}

	public void render(Matrix4f[] globals, IntPredicate enabled, PoseStack pose, MultiBufferSource buffers, int light, int overlay, float alpha, boolean enraged){
		for(int bone=0;bone<globals.length;bone++){
			visible[bone]=false;
			solidVisible[bone]=false;
			if(enabled.test(bone)){
				visible[bone]=true;
				// Resolve "matrix times inverse reference" exactly once per frame.
				skin.set(globals[bone]).mul(INVERSES[bone]);
				// A bone whose 3x3 part has collapsed, for example one scaled to zero, stays
				// visible for its membranes but drops its solid faces. Its screen and normal
				// matrices keep their old values.
				if(Math.abs(skin.determinant3x3())<1.0E-12F)continue;
				solidVisible[bone]=true;
				screen[bone].set(pose.m_85850_().m_252922_()).mul(skin);
				skin.normal(normals[bone]);
				normals[bone].mulLocal(pose.m_85850_().m_252943_());
			}
		}
		boolean membranesVisible=false;
		// Control points are sampled only when at least one membrane face sits on a visible bone.
		// Otherwise no membrane face passes faceEnabled, so the old controls are never read.
		for(var page: TigrexRenderGeometry.PAGES) for(var face: page.faces()) if(face.panel()>=0&&visible[face.bone()]){membranesVisible=true;break;}
		if(membranesVisible) sampleMembranes(globals, pose);
		for(var page: TigrexRenderGeometry.PAGES){
			var batch=page.batch();
			boolean pageVisible=false;
			for(var face: page.faces()) if(faceEnabled(face)){pageVisible=true;break;}
			// A page with no enabled face opens no buffer.
			if(!pageVisible) continue;
			// Any alpha below 1 switches to the m_110470_ type of the same texture.
			var type=enraged
				?alpha<1F?ENRAGED_FADING[batch.texture()]:ENRAGED[batch.texture()]
				:alpha<1F?FADING[batch.texture()]:OPAQUE[batch.texture()];
			// Capacity is four vertices per face of the page, counting disabled faces too.
			output.begin(buffers.m_6299_(type), type, page.faces().length*4);
			for(var face: page.faces()){
				if(!faceEnabled(face)) continue;
				int v0=face.vertices()[0];
				if(face.panel()<0){
					// Solid faces are lit flat, using the normal of their first vertex through the
					// bone's normal matrix. Membranes use their panel normal times normalSign.
					normals[face.bone()].transform(normal.set(batch.normals()[v0*3], batch.normals()[v0*3+1], batch.normals()[v0*3+2])).normalize();
				}else{
					normal.set(panelNormals[face.panel()]).mul(face.normalSign());
				}
				output.face(1F, 1F, 1F, alpha, overlay, light, normal.x, normal.y, normal.z);
				for(int i=0;i<4;i++){
					int v=face.vertices()[i];
					if(face.panel()<0){
						screen[face.bone()].transformPosition(point.set(batch.positions()[v*3], batch.positions()[v*3+1], batch.positions()[v*3+2]));
					}else{
						// The fourth corner reuses the third binding. Each corner is the
						// bary-weighted sum of the panel's three control points, which are already
						// in pose space.
						var binding=face.membrane()[Math.min(i,2)];
						int[] cells=TigrexNativeRig.CONTRACT.panels()[face.panel()].controls();
						point.zero();
						for(int j=0;j<3;j++) point.fma(binding.bary()[j], controls[cells[j]]);
					}
					// The v coordinate is flipped.
					output.point(point.x, point.y, point.z, batch.uv()[v*2], 1F-batch.uv()[v*2+1]);
				}
			}
			output.end();
		}
	}

	private boolean faceEnabled(TigrexRenderGeometry.Face face){
		// A membrane face needs only an enabled bone, while a solid face also needs a bone that
		// has not collapsed.
		return face.panel()>=0?visible[face.bone()]:solidVisible[face.bone()];
	}

	/** Samples membrane control points and panel normals into view space. */
	private void sampleMembranes(Matrix4f[] globals, PoseStack pose){
		var contract=TigrexNativeRig.CONTRACT;
		for(int i=0;i<controls.length;i++){
			var sum=controls[i].zero();
			for(var term: contract.controls()[i].terms()){
				var c=term.p();
				// Each control is the sum of its terms' four-component points taken through their
				// bones' global matrices.
				globals[term.b()].transform(weighted.set(c[0], c[1], c[2], c[3]));
				sum.add(weighted.x, weighted.y, weighted.z);
			}
		}
		for(int i=0;i<panelNormals.length;i++){
			var triangle=contract.panels()[i].controls();
			// Panel normals come from the model-space controls, so this must run before the
			// positions are moved into pose space below. A zero-area panel falls back to (0,1,0).
			var value=panelNormals[i].set(controls[triangle[1]]).sub(controls[triangle[0]]).cross(edge.set(controls[triangle[2]]).sub(controls[triangle[0]]));
			if(value.lengthSquared()<1.0E-12F) value.set(0,1,0); else value.normalize();
			pose.m_85850_().m_252943_().transform(value).normalize();
		}
		// Positions move into pose space last, through the pose matrix.
		for(var value:controls) pose.m_85850_().m_252922_().transformPosition(value);
	}
}
