/*
 * Draws the client-side visuals for a dragon energy beam. During charge-up frames, a small mesh
 * and two spinning arc layers appear at the laser origin. The fired beam is drawn as a stretched
 * body mesh, a tip mesh, four arc layers and, for narrow beams only, three strands of
 * camera-facing lightning quads. Meshes and displacement images are loaded once, when the class
 * initialises, and vertex offsets are computed on the CPU. Both public methods first offer the
 * work to EffectShaderCompatibility.defer, which receives a lambda that calls the same method
 * again. The shared VERTICES scratch array means drawBody must not run twice at once.
 */
package dev.mhr.creature.valstrax.assault.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;
import dev.mhr.creature.valstrax.assault.ValstraxScale;
import dev.mhr.creature.valstrax.combat.ValstraxDragonEnergy;
import dev.mhr.creature.valstrax.combat.ValstraxEffectMesh;
import dev.mhr.creature.valstrax.combat.ValstraxLaserTiming;
import dev.mhr.creature.valstrax.combat.ValstraxMoves;
import dev.mhr.vfx.client.EffectShaderCompatibility;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ValstraxBeamEffects {
	/**
	 * Converts source units to world units; every size, diameter and arc radius below is
	 * multiplied by it.
	 */
	private static final float SCALE = ValstraxScale.SOURCE_TO_WORLD;
	/**
	 * Loaded during class initialisation, so a missing or unreadable mesh throws from mesh() and
	 * the class fails to initialise.
	 */
	private static final ValstraxEffectMesh BODY = mesh("2135");
	private static final ValstraxEffectMesh TIP = mesh("2136");
	private static final ValstraxEffectMesh ARC = mesh("2004");
	private static final ValstraxEffectMesh CHARGE = mesh("1000");
	private static final net.minecraft.resources.ResourceLocation ARC_TEXTURE =
			texture("beam/tex_0004_cm_05_0004_alba.png");
	private static final net.minecraft.resources.ResourceLocation LIGHTNING =
			texture("beam/tex_0004_cm_07_2000_iam.png");
	/**
	 * DISPLACEMENT is sampled bilinearly for body and tip vertices, while ARC_DISPLACEMENT is read
	 * as nearest texel for the arc layers.
	 */
	private static final BufferedImage DISPLACEMENT = displacement();
	private static final BufferedImage ARC_DISPLACEMENT = loadImage("tex_0004_cm_05_0001_alba.png");
	/**
	 * Sized to the largest vertex count of BODY, TIP and CHARGE, the three meshes drawBody caches
	 * into it; ARC is transformed per index in arc() and never uses this array.
	 */
	private static final float[][] VERTICES = new float[Math.max(BODY.positions().length,
			Math.max(TIP.positions().length, CHARGE.positions().length))][3];

	private static net.minecraft.resources.ResourceLocation texture(String name) {
		return ValstraxPixelTextures.resolve(new net.minecraft.resources.ResourceLocation(
				"mhr", "textures/effect/valstrax/" + name));
	}

	/**
	 * requireNonNull turns an absent resource into an exception that is caught and rethrown with
	 * the mesh name attached.
	 */
	private static ValstraxEffectMesh mesh(String name) {
		try (InputStream in = ValstraxBeamEffects.class.getResourceAsStream(
				"/assets/mhr/effects/valstrax/beam/" + name + ".json")) {
			return ValstraxEffectMesh.read(new InputStreamReader(Objects.requireNonNull(in),
					StandardCharsets.UTF_8));
		} catch (Exception ex) {
			throw new IllegalStateException("Missing beam mesh " + name, ex);
		}
	}

	private static BufferedImage displacement() {
		return loadImage("tex_0004_cm_10_2011_alb.png");
	}

	/**
	 * ImageIO.read returns null when no reader can decode the stream, so the outer requireNonNull
	 * makes that a load failure as well.
	 */
	private static BufferedImage loadImage(String name) {
		try (InputStream in = ValstraxBeamEffects.class.getResourceAsStream(
				"/assets/mhr/textures/effect/valstrax/beam/" + name)) {
			return Objects.requireNonNull(ImageIO.read(Objects.requireNonNull(in)));
		} catch (Exception ex) {
			throw new IllegalStateException("Missing native beam displacement map", ex);
		}
	}

	public static void charge(ValstraxAssaultEntity dragon, float partial,
			PoseStack stack, MultiBufferSource buffers) {
		ValstraxMoves.Phase phase = dragon.movePhase();
		// Only the two laser charge-up moves draw the charge effect.
		if (phase == null || dragon.moveId() != 74
				&& dragon.moveId() != 75) {
			return;
		}
		// Converts active seconds to 60-per-second frames, so 0.5 s becomes frame 30.
		float frame = dragon.activeSeconds(partial) * 60f;
		if (!ValstraxLaserTiming.charging(phase.source(), frame)) {
			return;
		}
		// When the compatibility layer accepts the work, it later calls back with its own pose and
		// sink, so returning here avoids drawing the effect twice.
		if (EffectShaderCompatibility.defer(stack,
				(pose, sink) -> charge(dragon, partial, pose, sink))) {
			return;
		}
		// The effect is placed at the laser origin measured from the geometry origin, then rotated
		// so its +Z axis points along the laser.
		Vec3 origin = dragon.laserOrigin(partial)
				.m_82546_(dragon.geometryOrigin(partial));
		Vec3 direction = dragon.laserDirection(partial);
		Matrix4f base = new Matrix4f()
				.translation((float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_)
				.rotate(orientation(direction));
		// Age counts in steps of three frames, offset by source: at frame 40, a source ending in
		// 02361 gives (40 - 25) / 3 = 5, and any other gives (40 + 18) / 3 ≈ 19.3.
		float age = (phase.source().endsWith("02361") ? frame - 25f : frame + 18f) / 3f;
		// Displacement 0 disables vertex offsets, and the charge flag sets the blue colour channel
		// to 1 for the shader.
		drawBody(stack, buffers, CHARGE, new Matrix4f(base).scale(2f * SCALE),
				age, 1f, 0.3f, 0f, true);
		// Arcs start at z 0 and are clamped to 2 * SCALE along the axis, keeping them close to the
		// origin.
		arc(stack, buffers, base, 4f * SCALE, age, 0, 0f, 2f * SCALE);
		arc(stack, buffers, base, 7f * SCALE, age, 1, 0f, 2f * SCALE);
	}

	public static void beam(ValstraxDragonEnergy energy, float partial,
			PoseStack stack, MultiBufferSource buffers) {
		if (EffectShaderCompatibility.defer(stack,
				(pose, sink) -> beam(energy, partial, pose, sink))) {
			return;
		}
		// Zero-length beams are skipped because orientation() normalises this vector, which cannot
		// be done for a zero direction.
		Vec3 delta = energy.end().m_82546_(energy.m_20182_());
		float length = (float) delta.m_82553_();
		if (length < 1e-3f) {
			return;
		}
		float age = energy.effectAge(partial);
		// Fade only affects the lightning: for a beam that does not follow, age 10 gives 1, age 12
		// gives 0.5, and age 14 or more gives 0.
		float fade = energy.followsBeam() ? 1f
				: Math.max(0f, Math.min(1f, (14f - age) / 4f));
		boolean wide = energy.wideBeam();
		float diameter = (wide ? 6 : 3) * SCALE;
		Matrix4f base = new Matrix4f().rotate(orientation(delta));
		// The tip takes half the diameter and the body the rest; with diameter 3 * SCALE and a
		// length below 1.5 * SCALE, the tip takes the whole length and the body is skipped.
		float tipLength = Math.min(diameter * 0.5f, length);
		float bodyLength = length - tipLength;
		float sourceLength = length / SCALE;
		if (bodyLength > 1e-3f) {
			drawBody(stack, buffers, BODY,
					new Matrix4f(base).scale(diameter, diameter, bodyLength), age,
					sourceLength, wide ? 0.5f : 0.2f, wide ? 2f : 7f, false);
		}
		// The tip starts where the body ends and is stretched along z by twice tipLength.
		drawBody(stack, buffers, TIP,
				new Matrix4f(base).translate(0f, 0f, bodyLength)
						.scale(diameter, diameter, tipLength * 2f), age,
				sourceLength, wide ? 0.5f : 0.2f, wide ? 2f : 7f, false);
		// Layers 0 and 1 sit at the start, layer 2 at the end and layer 3 at the middle; each is
		// clamped to the range 0 to length along the axis.
		arc(stack, buffers, base, (wide ? 12 : 9) * SCALE, age, 0,
				0f, length);
		arc(stack, buffers, base, (wide ? 8 : 6) * SCALE, age, 1,
				0f, length);
		arc(stack, buffers, base, (wide ? 12 : 9) * SCALE, age, 2,
				length, length);
		arc(stack, buffers, base, (wide ? 10 : 7) * SCALE, age, 3,
				length * 0.5f, length);
		if (!wide) {
			lightning(stack, buffers, energy, partial, delta, diameter, fade);
		}
	}

	/**
	 * Returns the rotation that maps +Z onto d, so meshes modelled along +Z point along the beam;
	 * d must not be zero.
	 */
	private static Quaternionf orientation(Vec3 d) {
		return new Quaternionf().rotationTo(new Vector3f(0f, 0f, 1f),
				new Vector3f((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).normalize());
	}

	/**
	 * Two passes: each mesh vertex is displaced and transformed once into VERTICES, then the index
	 * list emits the vertices. The colour carries shader parameters: red is strength, green is
	 * sourceLength / 65 capped at 1, blue is the charge flag. The overlay slot packs the second UV
	 * scaled by 32766 and the time as seconds * 256, capped at Short.MAX_VALUE. 0x00f000f0 is full
	 * block and sky light.
	 */
	private static void drawBody(PoseStack stack, MultiBufferSource buffers,
			ValstraxEffectMesh mesh, Matrix4f transform, float age,
			float sourceLength, float strength, float displacement,
			boolean charge) {
		VertexConsumer out = buffers.m_6299_(ValstraxBeamMaterial.TYPE);
		Vector3f p = new Vector3f();
		Vector3f n = new Vector3f();
		Matrix3f normals = new Matrix3f();
		transform.normal(normals);
		float seconds = age / 20f;
		float[][] positions = VERTICES;
		for (int v = 0; v < mesh.positions().length; v++) {
			p.set(mesh.positions()[v]);
			float[] uv = mesh.uv()[v];
			float[] normal = mesh.normals()[v];
			float[] color = mesh.colors()[v];
			// Offsets x and y along the vertex normal, weighted by the vertex's red and green
			// colour and by the matching map channel (shift 16, then 8). The map scrolls over time
			// and repeats 0.02 * sourceLength times along v, so a beam 100 source units long shows
			// 2 repeats.
			if (displacement > 0f) {
				float u = uv[0] * 2f + seconds;
				float w = uv[1] * (0.02f * sourceLength) + seconds * 4.33f;
				p.x += 0.1f * normal[0] * color[0] * sample(u, w, 16)
						* displacement;
				p.y += 0.1f * normal[1] * color[1] * sample(u, w, 8)
						* displacement;
			}
			// Displacement is applied before the transform, so the offset is in mesh space and
			// scales with the beam.
			transform.transformPosition(p);
			positions[v][0] = p.x;
			positions[v][1] = p.y;
			positions[v][2] = p.z;
		}
		// Each triangle is emitted as a quad with its last vertex repeated.
		for (int i = 0; i < mesh.indices().length; i += 3) {
			// For j from 0 to 3, this reads indices i, i+1, i+2, i+2.
			for (int j = 0; j < 4; j++) {
				int v = mesh.indices()[i + Math.min(j, 2)];
				p.set(positions[v]);
				// Normals go through the transform's normal matrix and are renormalised, because
				// the diameter and length scales are not equal.
				normals.transform(n.set(mesh.normals()[v])).normalize();
				float[] uv = mesh.uv()[v];
				out.m_252986_(stack.m_85850_().m_252922_(), p.x, p.y, p.z)
						.m_85950_(strength, Math.min(1f, sourceLength / 65f),
								charge ? 1f : 0f, 1f)
						.m_7421_(uv[0], uv[1])
						.m_7122_(Math.round(mesh.uv1()[v][0] * 32766f),
								Math.min(Short.MAX_VALUE, Math.round(seconds * 256f)))
						.m_85969_(0x00f000f0)
						.m_252939_(stack.m_85850_().m_252943_(), n.x, n.y, n.z).m_5752_();
			}
		}
	}

	/**
	 * Bilinear sample with wraparound that returns a value from 0 to 1; the -0.5 centres texels.
	 * For width 64 and u 0.5, x is 31.5, which mixes texels 31 and 32 equally.
	 */
	private static float sample(float u, float v, int shift) {
		float x = (u - (float) Math.floor(u)) * DISPLACEMENT.getWidth() - 0.5f;
		float y = (v - (float) Math.floor(v)) * DISPLACEMENT.getHeight() - 0.5f;
		int ix = (int) Math.floor(x);
		int iy = (int) Math.floor(y);
		float tx = x - ix;
		float ty = y - iy;
		return mix(mix(pixel(ix, iy, shift), pixel(ix + 1, iy, shift), tx),
				mix(pixel(ix, iy + 1, shift), pixel(ix + 1, iy + 1, shift),
						tx), ty);
	}

	/**
	 * floorMod wraps negative and overflowing coordinates, so -1 becomes width - 1, and shift
	 * selects one 8-bit channel.
	 */
	private static float pixel(int x, int y, int shift) {
		return ((DISPLACEMENT.getRGB(
				Math.floorMod(x, DISPLACEMENT.getWidth()),
				Math.floorMod(y, DISPLACEMENT.getHeight()))) >> shift & 255)
				/ 255f;
	}

	private static float mix(float a, float b, float t) {
		return a + (b - a) * t;
	}

	private static void arc(PoseStack stack, MultiBufferSource buffers, Matrix4f base,
			float size, float age, int layer, float z, float length) {
		// Each layer gets a fixed X and Y tilt and a Z spin that grows by 0.12 rad per age unit,
		// plus a layer offset.
		Matrix4f transform = new Matrix4f(base).translate(0f, 0f, z)
				.rotateXYZ(layer * 0.7f, layer * 0.9f, age * 0.12f + layer)
				.scale(size);
		// Maps points back into the beam frame, where z runs along the axis, so they can be
		// clamped.
		Matrix4f inverse = new Matrix4f(base).invert();
		Vector3f p = new Vector3f();
		Vector3f local = new Vector3f();
		VertexConsumer out = buffers.m_6299_(ValstraxBeamMaterial.ARC);
		Matrix3f normalMatrix = new Matrix3f();
		transform.normal(normalMatrix);
		Vector3f normal = new Vector3f();
		for (int i = 0; i < ARC.indices().length; i += 3) {
			for (int j = 0; j < 4; j++) {
				int v = ARC.indices()[i + Math.min(j, 2)];
				float[] uv = ARC.uv()[v];
				p.set(ARC.positions()[v]);
				// Nearest-texel lookup that scrolls u by age / 20 and v three times as fast,
				// wrapped with floorMod.
				int tx = Math.floorMod((int) Math.floor(
						(uv[0] + age / 20f) * ARC_DISPLACEMENT.getWidth()),
						ARC_DISPLACEMENT.getWidth());
				int ty = Math.floorMod((int) Math.floor(
						(uv[1] + age * 3f / 20f) * ARC_DISPLACEMENT.getHeight()),
						ARC_DISPLACEMENT.getHeight());
				int color = ARC_DISPLACEMENT.getRGB(tx, ty);
				// Layer 3 is displaced half as far as the other layers.
				float rate = layer == 3 ? 1f : 2f;
				p.add(0.1f * ARC.normals()[v][0] * ((color >> 16) & 255) / 255f * rate,
						0.1f * ARC.normals()[v][1] * ((color >> 8) & 255) / 255f * rate,
						0.1f * ARC.normals()[v][2] * (color & 255) / 255f * rate);
				transform.transformPosition(p);
				// Clamp the arc along the beam axis so it never extends past either end.
				inverse.transformPosition(p, local);
				// With length 10, a local z of 11 becomes 10 and a local z of -0.5 becomes 0,
				// which flattens the arc against the end cap.
				local.z = Math.max(0f, Math.min(length, local.z));
				base.transformPosition(local, p);
				normalMatrix.transform(normal.set(ARC.normals()[v])).normalize();
				// The colour is a fixed tint with alpha taken from the mesh colour; overlay u is 0
				// and v carries the time as in drawBody.
				out.m_252986_(stack.m_85850_().m_252922_(), p.x, p.y, p.z)
						.m_85950_(0.8f, 41f / 255f, 41f / 255f,
								ARC.colors()[v][3])
						.m_7421_(uv[0], uv[1]).m_7122_(0,
								Math.min(Short.MAX_VALUE,
										Math.round(age / 20f * 256f)))
						.m_85969_(0x00f000f0)
						.m_252939_(stack.m_85850_().m_252943_(), normal.x, normal.y, normal.z).m_5752_();
			}
		}
	}

	private static void lightning(PoseStack stack, MultiBufferSource buffers,
			ValstraxDragonEnergy e, float partial, Vec3 delta, float diameter,
			float fade) {
		Vec3 axis = delta.m_82541_();
		// Builds a frame around the axis; when the axis is near vertical, X is crossed instead of
		// Y so the cross product does not vanish.
		Vec3 right = axis.m_82537_(Math.abs(axis.f_82480_) > 0.95
				? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
		Vec3 up = axis.m_82537_(right);
		// Camera position, taken relative to the entity, in the same frame as the segment points.
		Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
				.m_82546_(e.m_20318_(partial));
		VertexConsumer out = buffers.m_6299_(ValstraxEffectRenderTypes.glow(LIGHTNING));
		double length = delta.m_82553_();
		// One segment per 6 source units, with at least 1: a length of 20 source units gives
		// ceil(20 / 6) = 4.
		int cells = Math.max(1, (int) Math.ceil(length / (6f * SCALE)));
		// Epoch is an integer, so the strands jump to new angles in steps instead of turning
		// smoothly.
		int epoch = (int) (e.effectAge(partial) * 1.5f);
		for (int strand = 0; strand < 3; strand++) {
			for (int cell = 0; cell < cells; cell++) {
				// Strands sit a third of a turn apart; each cell adds 0.173 turn and each epoch
				// 0.113 turn. The radius of diameter * 1.12 places them just outside the beam.
				double angle = ((strand / 3.0 + cell * 0.173 + epoch * 0.113)
						* Math.PI * 2.0);
				Vec3 radial = right.m_82490_(Math.cos(angle))
						.m_82549_(up.m_82490_(Math.sin(angle))).m_82490_(diameter * 1.12);
				double start = length * cell / cells;
				double end = length * (cell + 1) / cells;
				Vec3 a = axis.m_82490_(start).m_82549_(radial);
				Vec3 b = axis.m_82490_(end).m_82549_(radial);
				// Billboard each segment sideways towards the camera.
				Vec3 side = axis.m_82537_(camera.m_82546_(a.m_165921_(b, 0.5)))
						.m_82541_();
				// The cross product vanishes when the camera looks straight along the axis, so
				// right is used instead.
				if (side.m_82556_() < 1e-8) {
					side = right;
				}
				// Half-width of 1.1 * SCALE; the corners run a-w, a+w, b+w, b-w, with u 0 on the
				// -w side and v 0 at a.
				Vec3 w = side.m_82490_(1.1 * SCALE);
				Vec3[] q = {a.m_82546_(w), a.m_82549_(w), b.m_82549_(w), b.m_82546_(w)};
				for (int i = 0; i < 4; i++) {
					vertex(out, stack, q[i], i == 0 || i == 3 ? 0f : 1f,
							i < 2 ? 0f : 1f, 1f, 0.55f, 0.6f, fade);
				}
			}
		}
	}

	/**
	 * Emits one lightning vertex with overlay 0, full light and a fixed upward normal.
	 */
	private static void vertex(VertexConsumer out, PoseStack stack, Vec3 p,
			float u, float v, float r, float g, float b, float a) {
		out.m_252986_(stack.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
				.m_85950_(r, g, b, a).m_7421_(u, v).m_86008_(0)
				.m_85969_(0x00f000f0)
				.m_252939_(stack.m_85850_().m_252943_(), 0f, 1f, 0f).m_5752_();
	}

	private ValstraxBeamEffects() {}
}
