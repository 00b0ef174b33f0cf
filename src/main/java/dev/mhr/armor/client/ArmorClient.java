/*
 * Supplies the client side of hunter armor: a humanoid armor model built from per-series JSON face
 * lists, a GUI preview that draws all four armor slots of a series, a packet handler for the red
 * recoverable-health value, and a HUD strip that draws that value after the vanilla health bar.
 * Built models live in one shared cache keyed by series and slot. The item extension and the
 * preview fill it lazily, and it is emptied on every client resource reload. Before each worn
 * render, the extension copies the wearer's model state and limb bends onto the cached model, and
 * its render method then reads them to place and bend each face.
 */
package dev.mhr.armor.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mhr.animation.RigidJointMesh;
import dev.mhr.armor.ArmorNetwork;
import dev.mhr.armor.ArmorSkills;
import dev.mhr.armor.HunterArmor;
import dev.mhr.client.LimbBend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

public final class ArmorClient {
    /**
     * Cache of built models. Worn keys look like "series/SLOT" and preview keys like
     * "preview/seriesSLOT", so a preview never shares an instance whose state was copied from a
     * wearer.
     */
    private static final Map<String, Model> MODELS = new HashMap<>();

    private ArmorClient() {
    }

    public static class Extension implements IClientItemExtensions {
        @Override
        @SuppressWarnings("unchecked")
        public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
            // The stack's item is cast to HunterArmor, so any other item reaching this extension
            // throws ClassCastException.
            var armor = (HunterArmor) stack.m_41720_();
            var key = armor.entry().series() + "/" + slot;
            var model = MODELS.computeIfAbsent(key, ignored -> new Model(armor.entry().series(), slot));
            ((HumanoidModel<LivingEntity>) original).m_102872_(model);
            // This is the same order as Model.parts, so index i pairs matching limbs and each
            // LimbBend lands on the part the render method looks up.
            var source = new ModelPart[]{original.f_102808_, original.f_102810_, original.f_102812_, original.f_102811_, original.f_102814_, original.f_102813_};
            for (var i = 0; i < 6; i++) LimbBend.copy(model.parts[i], source[i]);
            return model;
        }
    }

    /**
     * Applies the value only when a local player and level exist, the packet names this player's
     * UUID and the level's dimension matches; otherwise the packet is dropped.
     */
    public static void receive(ArmorNetwork.RedHealth packet) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91073_ != null && minecraft.f_91074_.m_20148_().equals(packet.player())
                && minecraft.f_91073_.m_46472_().m_135782_().equals(packet.dimension()))
            ArmorSkills.setRecoverable(minecraft.f_91074_, packet.value());
    }

    public static void preview(GuiGraphics graphics, HunterArmor armor, int x, int y, int width, int height, float yaw, float pitch, float zoom) {
        var stack = graphics.m_280168_();
        stack.m_85836_();
        stack.m_252880_(x + width / 2.0F, y + height / 2.0F, 160.0F);
        // Fits 24 model units across the width and 39 down the height, whichever is tighter, times
        // 16 to undo the render's division: width 48, height 78, zoom 1 gives min(2, 2) * 16 = 32.
        var scale = Math.min(width / 24.0F, height / 39.0F) * zoom * 16.0F;
        stack.m_85841_(scale, scale, -scale);
        stack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        stack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        // Because this shift comes after the rotations, the model turns about the point half a
        // block (8 model units) along +y from its origin, which is the point placed at the box
        // center.
        stack.m_85837_(0.0, -0.5, 0.0);
        var series = armor.entry().series();
        var texture = new ResourceLocation("mhr", "textures/armor/" + series + ".png");
        for (var slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            // Preview models are cached apart from worn ones, and this class never copies poses or
            // limb bends onto them.
            var model = MODELS.computeIfAbsent("preview/" + series + slot,
                    ignored -> new Model(series, slot));
            model.m_7695_(stack, graphics.m_280091_().m_6299_(RenderType.m_110458_(texture)),
                    15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        graphics.m_280262_();
        stack.m_85849_();
    }

    /**
     * Draws only after the vanilla health overlay, and skips when there is no player, when m_5833_
     * or the option f_92062_ is true, or when nothing is recoverable.
     */
    @SubscribeEvent
    public static void health(RenderGuiOverlayEvent.Post event) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91074_.m_5833_() || minecraft.f_91066_.f_92062_
                || !event.getOverlay().id().equals(VanillaGuiOverlay.PLAYER_HEALTH.id()))
            return;
        var recoverable = ArmorSkills.recoverable(minecraft.f_91074_);
        if (recoverable <= 0.0F) return;
        var left = event.getWindow().m_85445_() / 2 - 91;
        var top = event.getWindow().m_85446_() - 29;
        // Both ends are fractions of an 80-pixel bar. With health 10 of 20 and 4 recoverable,
        // filled is 40 and red is 56, so a 16 by 2 pixel strip starts where current health ends.
        var filled = Math.round(80.0F * minecraft.f_91074_.m_21223_() / minecraft.f_91074_.m_21233_());
        var red = Math.round(80.0F * (minecraft.f_91074_.m_21223_() + recoverable) / minecraft.f_91074_.m_21233_());
        event.getGuiGraphics().m_280509_(left + filled, top, left + red, top + 2, 0xffcc4949);
    }

    public static class Setup {
        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Emptying the cache forces every model to be rebuilt from the reloaded JSON on next
            // use.
            event.registerReloadListener((ResourceManagerReloadListener) ignored -> MODELS.clear());
        }
    }

    /**
     * Holds the faces of one JSON entry: part indexes Model.parts, and vertices holds 4 vertices
     * per face at 8 floats each (position xyz, texture uv, normal xyz).
     */
    private record Mesh(int part, float[] vertices) {
    }

    public static final class Model extends HumanoidModel<LivingEntity> {
        /**
         * Any entry key outside these six names makes INDEX.get return null, and the unboxing in
         * the constructor then throws.
         */
        private static final Map<String, Integer> INDEX = Map.of("head", 0, "body", 1, "left_arm", 2,
                "right_arm", 3, "left_leg", 4, "right_leg", 5);
        private final List<Mesh> meshes = new ArrayList<>();
        private final ModelPart[] parts;

        /**
         * Builds meshes from mhr:armor/<series>.json, reading only this slot's groups: helm for
         * HEAD, body and arm for CHEST, wst for LEGS, leg for FEET. Other slots get no meshes and
         * draw nothing.
         */
        Model(String series, EquipmentSlot slot) {
            super(LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0), 64, 32).m_171564_());
            f_102610_ = false;
            parts = new ModelPart[]{f_102808_, f_102810_, f_102812_, f_102811_, f_102814_, f_102813_};
            try (var reader = Minecraft.m_91087_().m_91098_()
                    .m_215597_(new ResourceLocation("mhr", "armor/" + series + ".json"))) {
                var data = JsonParser.parseReader(reader).getAsJsonObject();
                var atlas = data.getAsJsonArray("atlas");
                var atlasWidth = atlas.get(0).getAsFloat();
                var atlasHeight = atlas.get(1).getAsFloat();
                var uvLayout = data.has("uvLayout") && "cube".equals(data.get("uvLayout").getAsString());
                for (var part : switch (slot) {
                    case HEAD -> List.of("helm");
                    case CHEST -> List.of("body", "arm");
                    case LEGS -> List.of("wst");
                    case FEET -> List.of("leg");
                    default -> List.<String>of();
                }) for (var entry : data.getAsJsonObject("parts").getAsJsonObject(part).entrySet()) {
                    var boxes = entry.getValue().getAsJsonArray();
                    var value = new float[boxes.size() * 4 * 8];
                    var cursor = 0;
                    for (var element : boxes) {
                        var face = element.getAsJsonArray();
                        var axis = face.get(0).getAsInt();
                        var direction = face.get(1).getAsInt();
                        // The in-plane axes follow the face axis cyclically, so axis 0 spans y and
                        // z. Along its own axis the face stays at start.
                        var du = (axis + 1) % 3;
                        var dv = (axis + 2) % 3;
                        var start = new float[]{face.get(2).getAsFloat(), face.get(3).getAsFloat(), face.get(4).getAsFloat()};
                        var end = new float[]{face.get(5).getAsFloat(), face.get(6).getAsFloat(), face.get(7).getAsFloat()};
                        // Reversing the corner order for negative faces flips the winding to match
                        // the side the face points to.
                        var corners = direction > 0 ? new int[]{0, 1, 2, 3} : new int[]{3, 2, 1, 0};
                        for (var i : corners) {
                            var u = i == 1 || i == 2 ? 1 : 0;
                            var v = i >= 2 ? 1 : 0;
                            var point = start.clone();
                            point[du] = u == 1 ? end[du] : start[du];
                            point[dv] = v == 1 ? end[dv] : start[dv];
                            var columnCube = u;
                            var rowCube = v;
                            // Cube layout remaps texture corners per axis and direction. For
                            // example, an x face with positive direction takes column 1 - v and
                            // row u.
                            if (uvLayout) {
                                if (axis == 0) { // x primary, z col, y row
                                    columnCube = direction > 0 ? 1 - v : v;
                                    rowCube = u;
                                } else if (axis == 1) { // y primary, x col, z rev
                                    columnCube = v;
                                    rowCube = direction > 0 ? 1 - u : u;
                                } else { // z primary, x rev, y row
                                    columnCube = direction < 0 ? 1 - u : u;
                                    rowCube = v;
                                }
                            }
                            value[cursor++] = point[0];
                            value[cursor++] = point[1];
                            value[cursor++] = point[2];
                            // The texture corner is offset by the width or height, then normalized
                            // by the atlas size: u 16, width 8, atlas 64 and column 1 give (16 +
                            // 8) / 64 = 0.375.
                            value[cursor++] = (face.get(8).getAsFloat() + columnCube * face.get(10).getAsFloat()) / atlasWidth;
                            value[cursor++] = (face.get(9).getAsFloat() + rowCube * face.get(11).getAsFloat()) / atlasHeight;
                            for (var n = 0; n < 3; n++) value[cursor++] = n == axis ? direction : 0.0F;
                        }
                    }
                    meshes.add(new Mesh(INDEX.get(entry.getKey()), value));
                }
            } catch (IOException exception) {
                // The failure propagates out of computeIfAbsent, so nothing is cached for that key
                // and the next use retries.
                throw new UncheckedIOException("Hunter armor " + series, exception);
            }
        }

        /**
         * Draws each mesh inside its part's transform and converts model units to blocks by
         * dividing positions by 16 after any bending.
         */
        @Override
        public void m_7695_(PoseStack stack, VertexConsumer buffer, int packedLight, int overlay,
                                   float red, float green, float blue, float alpha) {
            stack.m_85836_();
            if (f_102610_) {
                stack.m_85841_(0.5F, 0.5F, 0.5F);
                stack.m_85837_(0.0, 1.5, 0.0);
            }
            var position = new Vector3f();
            var normal = new Vector3f();
            for (var mesh : meshes) {
                var part = parts[mesh.part];
                stack.m_85836_();
                part.m_104299_(stack);
                var transform = stack.m_85850_();
                var bend = LimbBend.get(part);
                var value = mesh.vertices;
                for (var start = 0; start < value.length; start += 32) {
                    var center = (value[start + 1] + value[start + 9] + value[start + 17] + value[start + 25]) * 0.25F;
                    // A face bends as a whole, never per vertex. It moves when its center lies
                    // past the hinge in +y, or sits on the hinge within 0.0001 with a normal
                    // toward -y, so only the joint cap facing -y follows the moving segment.
                    var moving = bend != null && (center > bend.hinge()
                            || Math.abs(center - bend.hinge()) < 0.0001F && value[start + 6] < 0.0F);
                    for (var index = start; index < start + 32; index += 8) {
                        position.set(value[index], value[index + 1], value[index + 2]);
                        normal.set(value[index + 5], value[index + 6], value[index + 7]);
                        if (moving) {
                            // The normal gets the same rotation as the position so lighting
                            // follows the bent face.
                            RigidJointMesh.transform(position, bend.hinge(), bend.rotation(), true);
                            normal.rotate(bend.rotation());
                        }
                        buffer.m_252986_(transform.m_252922_(), position.x / 16.0F, position.y / 16.0F, position.z / 16.0F)
                                .m_85950_(red, green, blue, alpha).m_7421_(value[index + 3], value[index + 4])
                                .m_86008_(overlay).m_85969_(packedLight).m_252939_(transform.m_252943_(), normal.x, normal.y, normal.z)
                                .m_5752_();
                    }
                }
                stack.m_85849_();
            }
            stack.m_85849_();
        }
    }
}
