/*
 * Draws the Aknosom by posing a bone-rigged quad mesh, loaded once from JSON, and adding skinned
 * wing faces through one reusable EntityVertexBatch. MESH.pages picks one of two paths that never
 * mix. When pages exist, quads are split over eight page textures and the wing comes from
 * AknosomApprovedWingSkin. Otherwise all quads share one texture and the wing comes from
 * AknosomWingSkin. Each frame the world pose becomes per-bone position and normal matrices, which
 * both quad drawing and skin sampling read.
 */
package dev.mhr.creature.aknosom.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.mhr.animation.Skeleton;
import dev.mhr.animation.SkeletonPose;
import dev.mhr.client.EntityVertexBatch;
import dev.mhr.creature.aknosom.AknosomAssets;
import dev.mhr.creature.aknosom.AknosomEntity;
import dev.mhr.creature.aknosom.AknosomModule;

import java.io.Reader;
import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "mhr", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AknosomRenderer extends EntityRenderer<AknosomEntity> {
  private static final ResourceLocation TEXTURE =
      new ResourceLocation("mhr", "textures/entity/aknosom/aknosom.png");

  /**
   * One mesh face: four vertices in its bone's local space, a uv pair for each, and one face
   * normal. element lets a wing skin suppress the face, and bone indexes the skeleton as well as
   * the positions and normals arrays.
   */
  private record Quad(String element, int bone, float[][] vertices, float[][] uv, float[] normal) {}
  /**
   * quads holds the single-texture layout and pages the per-texture layout; a null pages selects
   * the single-texture path everywhere in this class.
   */
  private record Mesh(Quad[] quads, Quad[][] pages) {}

  private static final Mesh MESH;
  /**
   * Filled by the static block with aknosom-00-128.png through aknosom-07-128.png; its length is
   * the page count the mesh must match.
   */
  private static final ResourceLocation[] PAGES = new ResourceLocation[8];

  static {
    try (Reader r = AknosomAssets.reader("/assets/mhr/geo/aknosom/mesh.json")) {
      MESH = new Gson().fromJson(r, Mesh.class);
      for (int page = 0; page < PAGES.length; page++) {
        PAGES[page] = new ResourceLocation(
            "mhr", String.format(Locale.ROOT, "textures/entity/aknosom/aknosom-%02d-128.png", page));
      }
      // Any failure here, including read or parse errors, is rethrown as IllegalStateException, so
      // class initialization fails and no renderer can be built.
      if (MESH.pages != null && MESH.pages.length != PAGES.length) {
        throw new IllegalStateException("Aknosom must have eight texture pages");
      }
    } catch (Exception exception) {
      throw new IllegalStateException(exception);
    }
  }

  private final EntityVertexBatch vertices = new EntityVertexBatch();
  /**
   * Exactly one of the two skins is created, matching the path MESH.pages selects; the other stays
   * null and the render path that would use it is never reached.
   */
  private final AknosomWingSkin featherSkin = MESH.pages == null ? new AknosomWingSkin() : null;
  private final AknosomApprovedWingSkin approvedWingSkin =
      MESH.pages == null ? null : AknosomApprovedWingSkin.load();
  /**
   * One matrix per skeleton bone, allocated in the constructor and overwritten every frame; with
   * the scratch vectors below, rendering allocates nothing, but calls on one instance must not
   * overlap.
   */
  private final Matrix4f[] positions = new Matrix4f[AknosomAssets.SKELETON.size()];
  private final Matrix3f[] normals = new Matrix3f[AknosomAssets.SKELETON.size()];
  private final Matrix4f base = new Matrix4f();
  private final Matrix4f boneMatrix = new Matrix4f();
  private final Vector3f point = new Vector3f();
  private final Vector3f normal = new Vector3f();
  private final Vector3f edge = new Vector3f();

  public AknosomRenderer(EntityRendererProvider.Context context) {
    super(context);
    // Shadow radius.
    this.f_114477_ = 1.8028486f;
    for (int i = 0; i < positions.length; i++) { positions[i] = new Matrix4f(); normals[i] = new Matrix3f(); }
  }

  @SubscribeEvent
  public static void register(EntityRenderersEvent.RegisterRenderers event) {
    AknosomNodeEffects.register();
    event.registerEntityRenderer(AknosomModule.ENTITY.get(), AknosomRenderer::new);
    event.registerEntityRenderer(AknosomModule.FIREBALL.get(), AknosomFireballRenderer::new);
  }

  @Override
  public ResourceLocation m_5478_(AknosomEntity entity) {
    // With pages, the first page texture stands for the whole entity.
    return MESH.pages == null ? TEXTURE : PAGES[0];
  }

  /**
   * Both the distance check and the frustum test must pass; the box grows by about 6.93 blocks on
   * each side.
   */
  @Override
  public boolean m_5523_(AknosomEntity entity, Frustum frustum, double x, double y, double z) {
    // The mesh reaches far past the entity's bounding box, so cull against an inflated box.
    return entity.m_6783_(entity.m_20275_(x, y, z))
        && frustum.m_113029_(entity.m_20191_().m_82400_(6.934032917022705d));
  }

  @Override
  public void m_7392_(AknosomEntity entity, float yaw, float partial, PoseStack pose,
                      MultiBufferSource buffers, int light) {
    // Mouth effects are drawn first, from the pose stack as passed in, before any bone matrices
    // are built.
    AknosomEffects.mouth(entity, partial, pose, buffers);
    SkeletonPose.WorldPose world = entity.worldPose(partial);
    Skeleton skeleton = AknosomAssets.SKELETON;
    // base is the current pose-stack matrix times the entity's model-to-entity transform, so each
    // bone's world-pose matrix lands in render space once multiplied on the right.
    base.set(pose.m_85850_().m_252922_()).mul(entity.modelToEntity(partial));
    for (int i = 0; i < skeleton.size(); i++) {
      world.matrix(skeleton.bone(i).name(), boneMatrix);
      // normals[i] is the normal matrix of the same product, so quad normals stay perpendicular
      // under non-uniform scale.
      positions[i].set(base).mul(boneMatrix);
      positions[i].normal(normals[i]);
    }
    if (MESH.pages != null) {
      // Paged texture path: mesh quads not replaced by the wing skin, then the wing skin faces.
      int overlay = OverlayTexture.m_118090_(0f, entity.f_20916_ > 0);
      // Sampled once before the page loop because wing faces on every page index the same skin
      // array.
      Vector3f[] skin = approvedWingSkin.sample(positions);
      for (int page = 0; page < MESH.pages.length; page++) {
        AknosomApprovedWingSkin.Face[] faces = approvedWingSkin.faces(page);
        RenderType type = RenderType.m_110452_(PAGES[page]);
        // The reserved count is an upper bound, since replaced quads and degenerate faces are
        // skipped; for example 100 quads and 20 faces reserve 480 vertices.
        vertices.begin(buffers.m_6299_(type), type, (MESH.pages[page].length + faces.length) * 4);
        for (Quad quad : MESH.pages[page]) {
          if (approvedWingSkin.replaces(quad.element)) continue;
          // Mesh quads are rigid: the normal goes through the bone's normal matrix and each vertex
          // through its position matrix.
          normals[quad.bone].transform(normal.set(quad.normal)).normalize();
          vertices.face(1f, 1f, 1f, 1f, overlay, light, normal.x, normal.y, normal.z);
          for (int v = 0; v < 4; v++) {
            positions[quad.bone].transformPosition(point.set(quad.vertices[v]));
            vertices.point(point.x, point.y, point.z, quad.uv[v][0], quad.uv[v][1]);
          }
        }
        for (AknosomApprovedWingSkin.Face face : faces) {
          // The face normal is (v1 − v0) × (v3 − v0); faces with collapsed or parallel edges,
          // squared length under 1e-12, are dropped instead of normalizing a near-zero vector.
          Vector3f origin = skin[face.controls()[0]];
          normal.set(skin[face.controls()[1]]).sub(origin);
          edge.set(skin[face.controls()[3]]).sub(origin);
          normal.cross(edge);
          if (normal.lengthSquared() < 1.0e-12f) continue;
          normal.normalize();
          vertices.face(1f, 1f, 1f, 1f, overlay, light, normal.x, normal.y, normal.z);
          for (int v = 0; v < 4; v++) {
            Vector3f coordinate = skin[face.controls()[v]];
            vertices.point(coordinate.x, coordinate.y, coordinate.z, face.uv()[v][0], face.uv()[v][1]);
          }
        }
        vertices.end();
      }
      // Both paths finish their batches before calling the base class render.
      super.m_7392_(entity, yaw, partial, pose, buffers, light);
      return;
    }
    // The single-texture path uses a different RenderType factory than the paged path.
    RenderType type = RenderType.m_110458_(TEXTURE);
    vertices.begin(buffers.m_6299_(type), type,
        (MESH.quads.length + AknosomWingSkin.faces().length) * 4);
    int overlay = OverlayTexture.m_118090_(0f, entity.f_20916_ > 0);
    for (Quad quad : MESH.quads) {
      if (AknosomWingSkin.replaces(quad.element)) continue;
      normals[quad.bone].transform(normal.set(quad.normal)).normalize();
      vertices.face(1f, 1f, 1f, 1f, overlay, light,
          normal.x, normal.y, normal.z);
      for (int v = 0; v < 4; v++) {
        positions[quad.bone].transformPosition(point.set(quad.vertices[v]));
        vertices.point(point.x, point.y, point.z, quad.uv[v][0], quad.uv[v][1]);
      }
    }
    // The shader pipeline uses cached per-entity sampling with face selection; otherwise the skin
    // is sampled from the bone matrices above.
    if (EntityVertexBatch.shaderVertexPipeline()) {
      // Cached per-entity sampling with a selected subset of faces.
      Vector3f[] skin = featherSkin.samplePass(entity, world, base);
      AknosomWingSkin.Face[] selected = featherSkin.passFaces();
      for (int i = 0; i < featherSkin.passFaceCount(); i++) {
        AknosomWingSkin.Face face = selected[i];
        Vector3f origin = skin[face.vertices()[0]];
        normal.set(skin[face.vertices()[1]]).sub(origin);
        edge.set(skin[face.vertices()[3]]).sub(origin);
        normal.cross(edge);
        if (normal.lengthSquared() < 1.0e-12f) continue;
        normal.normalize();
        vertices.face(1f, 1f, 1f, 1f, overlay, light, normal.x, normal.y, normal.z);
        for (int v = 0; v < 4; v++) {
          Vector3f coordinate = skin[face.vertices()[v]];
          vertices.point(coordinate.x, coordinate.y, coordinate.z, face.uv()[v][0], face.uv()[v][1]);
        }
      }
    } else {
      // Samples from the current bone matrices and draws every face.
      Vector3f[] skin = featherSkin.sample(positions);
      AknosomWingSkin.Face[] faces = AknosomWingSkin.faces();
      for (AknosomWingSkin.Face face : faces) {
        Vector3f origin = skin[face.vertices()[0]];
        normal.set(skin[face.vertices()[1]]).sub(origin);
        edge.set(skin[face.vertices()[3]]).sub(origin);
        normal.cross(edge);
        if (normal.lengthSquared() < 1.0e-12f) continue;
        normal.normalize();
        vertices.face(1f, 1f, 1f, 1f, overlay, light, normal.x, normal.y, normal.z);
        for (int v = 0; v < 4; v++) {
          Vector3f coordinate = skin[face.vertices()[v]];
          vertices.point(coordinate.x, coordinate.y, coordinate.z, face.uv()[v][0], face.uv()[v][1]);
        }
      }
    }
    // A single batch covers mesh quads and wing faces, so one end closes both.
    vertices.end();
    super.m_7392_(entity, yaw, partial, pose, buffers, light);
  }
}
