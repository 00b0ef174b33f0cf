package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.mhr.combat.status.StatusEngine;
import dev.mhr.creature.felyne.FelyneEntity;
import dev.mhr.entity.KhezuEntity;
import dev.mhr.equipment.client.QuickInventoryPanel;
import dev.mhr.equipment.client.QuickItemClient;
import dev.mhr.hunter.HunterStamina;
import dev.mhr.hunting.RideController;
import dev.mhr.hunting.RideControllers;
import dev.mhr.smithy.SmithyMenu;
import dev.mhr.weapon.action.client.ActionPose;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** The client's jobs through the client start, in a JVM of their own (the mixins apply on the client side there). */
class ClientTest {
    private static final List<String> CREATURES = List.of("khezu", "arzuros", "barroth", "pukei_pukei", "aknosom", "tigrex",
            "zinogre", "valstrax", "primordial_malzeno", "ibushi_model", "felyne", "hinoa");
    private static ClientHost client;
    private static Throwable failed;

    @BeforeAll
    static void start() {
        try {
            client = new ClientHost();
            // The player lands on the floor.
            client.tick();
            client.tick();
        } catch (RuntimeException | Error e) {
            failed = e;
        }
    }

    /** A start that failed, on a missing client resource or anything else, fails every test here. */
    @BeforeEach
    void started() {
        assertNotNull(client, () -> ClientHost.causes(failed));
    }

    /** Each creature near the player, and the player seen from behind, is drawn by its renderer in a frame that does not fail. */
    @Test
    void renderersBuildAndDrawEveryCreatureAndThePlayer() {
        client.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        for (int i = 0; i < CREATURES.size(); i++) client.run("/summon mhr:" + CREATURES.get(i) + " " + (i * 8 - 44) + " 64 10");
        // The hit-zone view outlines each monster of parts as it is drawn.
        client.run("/mhr_hitboxes on");
        client.tick();
        List<String> outlined = client.minecraft.f_91060_.outlined;
        client.run("/mhr_hitboxes off");
        Vec3 camera = client.minecraft.f_91063_.m_109153_().m_90583_();
        Set<ResourceLocation> drawn = new HashSet<>();
        for (Entity e : client.minecraft.f_91073_.m_104735_()) {
            if (client.minecraft.m_91290_().m_114397_(e, new Frustum(), camera.f_82479_, camera.f_82480_, camera.f_82481_)) {
                drawn.add(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()));
            }
        }
        client.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        for (String creature : CREATURES) assertTrue(drawn.contains(new ResourceLocation("mhr", creature)), creature + " " + drawn);
        assertTrue(drawn.contains(new ResourceLocation("minecraft", "player")), drawn::toString);
        assertTrue(outlined.stream().anyMatch(e -> e.startsWith("mhr:khezu #")), outlined::toString);
    }

    /** The HUD's overlays draw each frame; the dialogue overlay shows the line the player's tamed Felyne speaks, in English. */
    @Test
    void theHudOverlaysDrawEachFrame() {
        Set<ResourceLocation> overlays = new HashSet<>();
        MinecraftForge.EVENT_BUS.addListener((RenderGuiOverlayEvent.Post e) -> overlays.add(e.getOverlay().id()));
        BlockPos at = clear();
        client.run("/summon mhr:felyne " + at.m_123341_() + " " + at.m_123342_() + " " + (at.m_123343_() + 2));
        FelyneEntity cat = client.onServer(() -> client.server.level.m_45976_(FelyneEntity.class, new AABB(at).m_82400_(4)).get(0));
        client.run("/give minecraft:cod 64");
        for (int i = 0; i < 64 && !cat.m_21824_(); i++) client.run("/interact @e[type=mhr:felyne,limit=1]");
        client.run("/give minecraft:air");
        client.onServer(() -> {
            cat.speak("skill.vase");
            return null;
        });
        client.run("/tick 12");
        client.onServer(() -> {
            cat.m_146870_();
            return null;
        });
        assertTrue(overlays.containsAll(Set.of(new ResourceLocation("mhr", "equipment"), new ResourceLocation("mhr", "felyne_dialogue"))),
                overlays::toString);
        assertTrue(client.minecraft.f_91063_.gui().drawn.texts.contains("Cure Vase, meow!"), client.minecraft.f_91063_.gui().drawn.texts::toString);
    }

    @Test
    void theRollKeyReachesTheServerAsThePlayer() {
        float before = client.onServer(() -> HunterStamina.value(client.server.player));
        client.run("/key key.mhr.hunter_roll");
        assertEquals(before - 15F, client.onServer(() -> HunterStamina.value(client.server.player)), 1.0F);
    }

    /**
     * Riding a Khezu readied by the puppet spider, the main camera frames the mount's anchor from the ride's distance, and the
     * dismount key's keyboard key, held for a tick, lets the rider off, the camera back at the eyes.
     */
    @Test
    void theDismountKeyLetsTheRiderOffAKhezu() {
        BlockPos at = clear();
        // A creative player is no monster's prey, so the Khezu stays put.
        client.onServer(() -> client.server.player.m_143403_(GameType.CREATIVE));
        client.run("/look 0 0");
        client.run("/summon mhr:khezu " + at.m_123341_() + " " + at.m_123342_() + " " + (at.m_123343_() + 5));
        client.run("/tick 2");
        client.run("/give mhr:puppet_spider");
        client.run("/use");
        client.run("/tick 5");
        client.run("/give minecraft:air");
        client.run("/interact @e[type=mhr:khezu,limit=1]");
        // Boarding takes 36 ticks.
        client.run("/tick 40");
        Entity ridden = client.minecraft.f_91074_.m_20202_();
        RideController ride = RideControllers.of(ridden);
        Vec3 framed = ridden.m_20182_().m_82520_(0, ride.cameraHeight(), 0)
                .m_82549_(client.minecraft.f_91074_.m_20154_().m_82490_(-ride.cameraDistance()));
        Vec3 riding = client.minecraft.f_91063_.m_109153_().m_90583_();
        client.run("/key key.mhr.ride_dismount");
        client.run("/tick 20");
        Entity after = client.minecraft.f_91074_.m_20202_();
        Vec3 eyes = client.minecraft.f_91074_.m_20299_(1.0F);
        Vec3 off = client.minecraft.f_91063_.m_109153_().m_90583_();
        // The Khezu goes before the player is prey again.
        clear();
        client.onServer(() -> client.server.player.m_143403_(GameType.SURVIVAL));
        assertNotNull(ridden);
        assertEquals(0, riding.m_82554_(framed), 1e-3, riding + " framing " + framed);
        assertNull(after);
        assertEquals(0, off.m_82554_(eyes), 1e-3, off + " at the eyes " + eyes);
    }

    /** The attack key with an empty hand, the crosshair on a frozen Khezu, hits it: the client's own attack finds its damage type in the registries the server sent. */
    @Test
    void aBareHandedAttackKeyHitsAKhezu() {
        BlockPos at = clear();
        client.run("/look 0 0");
        client.run("/summon mhr:khezu " + at.m_123341_() + " " + at.m_123342_() + " " + (at.m_123343_() + 4));
        client.run("/khezu freeze @e[type=mhr:khezu,limit=1] idle 0");
        client.run("/tick 2");
        client.run("/give minecraft:air");
        client.run("/key key.attack");
        KhezuEntity khezu = client.onServer(() -> client.server.level.m_45976_(KhezuEntity.class, new AABB(at).m_82400_(8)).get(0));
        float health = client.onServer(khezu::m_21223_);
        clear();
        assertTrue(health < khezu.m_21233_(), () -> "health " + health);
    }

    /**
     * Lets a roll of another test end and removes every other entity and the player's statuses, so none stuns it, and puts the
     * pouch back on its first slot, so its use key (the inventory's) opens the inventory; returns where it stands.
     */
    private static BlockPos clear() {
        QuickItemClient.select(0);
        client.run("/tick 30");
        return client.onServer(() -> {
            for (Entity e : client.server.level.m_6249_(null, new AABB(-1e4, -64, -1e4, 1e4, 320, 1e4), e -> !(e instanceof Player))) e.m_146870_();
            StatusEngine.clear(client.server.player);
            for (MobEffectInstance effect : List.copyOf(client.server.player.m_21220_())) client.server.player.m_21195_(effect.m_19544_());
            return client.server.player.m_20183_();
        });
    }

    /** The README's client start, in a JVM of its own, applies the client mixins before the player loads: its roll moves the player. */
    @Test
    void theClientStartAppliesTheMixinsARollMovesBy() throws IOException {
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "host.MixinHost", "client").redirectErrorStream(true).start();
        try (OutputStream in = start.getOutputStream()) {
            in.write("/tick 2\n/key key.mhr.hunter_roll\n/tick 10\n/show @s\n".getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher at = Pattern.compile("player #\\d+ at \\S+ \\S+ (\\S+)").matcher(out);
        assertTrue(at.find() && Double.parseDouble(at.group(1)) > 1.5, out);
    }

    /** A menu the server opened shows the server's data on the client: a recipe chosen at the smithy is the one its screen's menu holds. */
    @Test
    void aMenuOpenedByTheServerShowsItsDataOnTheClient() {
        BlockPos floor = clear().m_7918_(2, -1, 2);
        client.run("/give mhr:smithy");
        client.run("/useon " + floor.m_123341_() + " " + floor.m_123342_() + " " + floor.m_123343_() + " up");
        client.run("/give minecraft:air");
        client.run("/useon " + floor.m_123341_() + " " + (floor.m_123342_() + 1) + " " + floor.m_123343_() + " up");
        assertTrue(client.onServer(() -> client.server.player.f_36096_.m_6366_(client.server.player, 2)));
        client.tick();
        SmithyMenu menu = assertInstanceOf(SmithyMenu.class, client.minecraft.f_91074_.f_36096_);
        assertEquals(2, menu.selection());
        // The client's recipes are the server's, so the index names the same recipe on both sides.
        assertEquals(client.onServer(() -> ((SmithyMenu) client.server.player.f_36096_).selected()).id(), menu.selected().id());
        client.run("/key key.inventory");
    }

    /**
     * A potion picked from the inventory screen's hotbar slot and clicked onto the pouch panel beside it is filed in the
     * pouch; its key then drinks it, and the client, following the use, does not release it when the use key is up.
     */
    @Test
    void aPotionFiledInThePouchByAClickHealsOnItsKey() {
        clear();
        client.onServer(() -> {
            client.server.player.m_21153_(4F);
            return null;
        });
        client.run("/key key.inventory");
        file("mhr:potion 3", 1);
        client.run("/key key.inventory");
        client.run("/key key.mhr.quick_use");
        client.run("/tick 60");
        assertEquals(11F, client.onServer(() -> client.server.player.m_21223_()), 0.01F);
        assertEquals(2, QuickItemClient.ITEMS[1].m_41613_());
    }

    /** A pouch cycle during a use cancels the use and leaves the pouch, and so the next use, on the new slot. */
    @Test
    void aPouchCycleDuringAUseLeavesTheNextUseOnTheNewSlot() {
        clear();
        client.run("/key key.inventory");
        file("mhr:herbal_medicine 3", 3);
        file("mhr:antidote 3", 2);
        client.run("/key key.inventory");
        client.run("/key key.mhr.quick_use");
        client.run("/key key.mhr.quick_bar key.mhr.quick_next");
        client.run("/tick 60");
        client.run("/key key.mhr.quick_use");
        client.run("/tick 60");
        assertEquals(2, QuickItemClient.ITEMS[3].m_41613_());
    }

    /** With the inventory screen open, gives a stack to the hand, picks it from the screen's hotbar slot and clicks it onto the pouch panel's slot. */
    private static void file(String given, int pouchSlot) {
        client.run("/give " + given);
        InventoryScreen screen = assertInstanceOf(InventoryScreen.class, client.minecraft.f_91080_);
        Slot held = screen.m_6262_().f_38839_.stream().filter(s -> s.f_40218_ == client.minecraft.f_91074_.m_150109_()
                && s.m_150661_() == client.minecraft.f_91074_.m_150109_().f_35977_).findFirst().orElseThrow();
        client.run("/click " + (screen.getGuiLeft() + held.f_40220_ + 8) + " " + (screen.getGuiTop() + held.f_40221_ + 8));
        // The first point of the pouch panel that its own hit test gives to the pouch's slot.
        int left = QuickInventoryPanel.x(screen), top = QuickInventoryPanel.y(screen), width = QuickInventoryPanel.WIDTH, at = 0;
        while (at < width * 200 && QuickInventoryPanel.slotAt(screen, left + at % width, top + at / width) != pouchSlot) at++;
        client.run("/click " + (left + at % width) + " " + (top + at / width));
        // The server files it as it runs the click, on the next tick.
        client.tick();
    }

    /**
     * Every mixin of both configurations, client ones included, applies on the client side: each injector it declares is
     * called from a class it targets, as the classes loaded (the Better Combat ones from the client player, which carries
     * Better Combat's members).
     */
    @Test
    void everyMixinInjectsIntoItsTargets() throws IOException, ReflectiveOperationException, UnmodifiableClassException {
        Map<Class<?>, List<String>> injectors = new HashMap<>();
        for (String config : List.of("/mhr.mixins.json", "/mhr.bettercombat.mixins.json")) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(ClientTest.class.getResourceAsStream(config), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (String side : List.of("mixins", "client")) for (JsonElement name : json.getAsJsonArray(side)) {
                ClassNode mixin = new ClassNode();
                try (InputStream in = ClientTest.class.getResourceAsStream(
                        "/" + (json.get("package").getAsString() + "." + name.getAsString()).replace('.', '/') + ".class")) {
                    new ClassReader(in).accept(mixin, ClassReader.SKIP_CODE);
                }
                for (AnnotationNode a : mixin.invisibleAnnotations) if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    for (Object type : (List<?>) a.values.get(a.values.indexOf("value") + 1)) {
                        List<String> handlers = injectors.computeIfAbsent(Class.forName(((Type) type).getClassName()), t -> new ArrayList<>());
                        for (MethodNode m : mixin.methods) if (m.visibleAnnotations != null && m.visibleAnnotations.stream()
                                .anyMatch(h -> h.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/"))) handlers.add("$" + m.name);
                    }
                }
            }
        }
        // The classes as they loaded, transformed, are what a retransformation starts from.
        Set<String> called = new HashSet<>();
        ClassFileTransformer read = new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> type, ProtectionDomain domain, byte[] bytes) {
                ClassNode loaded = new ClassNode();
                new ClassReader(bytes).accept(loaded, 0);
                for (MethodNode m : loaded.methods) for (AbstractInsnNode insn : m.instructions) {
                    if (insn instanceof MethodInsnNode call && call.owner.equals(name)) called.add(call.name);
                }
                return null;
            }
        };
        Instrumentation agent = ByteBuddyAgent.install();
        agent.addTransformer(read, true);
        try {
            agent.retransformClasses(injectors.keySet().toArray(Class<?>[]::new));
        } finally {
            agent.removeTransformer(read);
        }
        assertEquals(70, injectors.values().stream().mapToInt(List::size).sum());
        injectors.forEach((target, handlers) -> handlers.forEach(handler ->
                assertTrue(called.stream().anyMatch(c -> c.endsWith(handler)), handler + " into " + target.getName())));
    }

    /**
     * With Player Animator and Better Combat installed: the hunter's layer on the player's animation stack takes the pose
     * while a Great Sword attack poses the player, and the weapon's hold on Better Combat cuts its attack cadence; the
     * drawn sword, dropped, is sheathed first.
     */
    @Test
    void thePlayerAnimatorLayerPosesAHunterActionAndBetterCombatIsGated() throws ReflectiveOperationException {
        LocalPlayer player = client.minecraft.f_91074_;
        AnimationStack stack = PlayerAnimationAccess.getPlayerAnimLayer(player);
        Field lastAttacked = Minecraft.class.getDeclaredField("lastAttacked");
        lastAttacked.setAccessible(true);
        // Any earlier action ends; then Better Combat has just attacked with an empty hand, which nothing blocks.
        client.run("/tick 40");
        lastAttacked.setInt(client.minecraft, 0);
        client.tick();
        assertFalse(stack.isActive());
        assertEquals(0, lastAttacked.getInt(client.minecraft));
        client.run("/give mhr:khezu_greatsword");
        client.minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        client.run("/key key.attack");
        client.run("/tick 3");
        client.minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        PlayerModel<?> model = (PlayerModel<?>) ((LivingEntityRenderer<?, ?>) client.minecraft.m_91290_().m_114382_(player)).m_7200_();
        assertNotNull(ActionPose.appliedRig(model));
        assertTrue(stack.isActive());
        assertEquals(1000, lastAttacked.getInt(client.minecraft));
        // A drop of the drawn sword is only sent: the client keeps it, and the server sheathes it before it drops it.
        ItemStack sword = player.m_21205_();
        assertFalse(player.m_108700_(false));
        assertEquals(1, sword.m_41613_());
        client.tick();
        assertEquals(1, client.onServer(() -> client.server.player.m_21205_().m_41613_()));
        client.run("/tick 40");
        assertTrue(client.onServer(() -> client.server.level.m_45976_(ItemEntity.class, new AABB(-1e4, -64, -1e4, 1e4, 320, 1e4))
                .stream().anyMatch(e -> e.m_32055_().m_150930_(sword.m_41720_()))));
        assertTrue(player.m_21205_().m_41619_());
    }
}
