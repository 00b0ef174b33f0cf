// Stand-in for the host's net.minecraft.client.Minecraft (the client: its tick, key handling and work queue; drawing is the plain GameRenderer's).
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.bettercombat.api.MinecraftClient_BetterCombat;
import net.bettercombat.logic.AnimatedHand;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft implements Executor, MinecraftClient_BetterCombat {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance = new Minecraft();

    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final LevelRenderer f_91060_ = new LevelRenderer(this);
    public final Options f_91066_ = new Options();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public MultiPlayerGameMode f_91072_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Entity f_91076_;
    public HitResult f_91077_;
    public Screen f_91080_;
    private Entity cameraEntity;
    private ClientPacketListener connection;
    private ResourceManager resourceManager;
    private boolean paused;
    private float frameTime;
    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final ModelManager modelManager = new ModelManager();
    private final TextureManager textureManager = new TextureManager();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread renderThread = Thread.currentThread();
    // Better Combat's attack cadence, which its mixin gives the client: the upswing left before an attack, ticks since the last.
    private int upswingTicks;
    private int lastAttacked;

    /** The client made on the thread that runs it, as the host's main thread makes it; it is the instance from then on. */
    public Minecraft() {
        instance = this;
    }

    /** Better Combat's: the pending upswing is dropped. */
    @Override
    public void cancelUpswing() {
        upswingTicks = 0;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Runs the work on the render thread: at once when called there, else at the start of the next tick or frame. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == renderThread) task.run();
        else tasks.add(task);
    }

    /** Runs the work other threads queued (the server's messages to this client), in order. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** The client's world: its level, the local player, the connection to the server and the player's game mode. */
    public void setLevel(ClientLevel level, LocalPlayer player, ClientPacketListener connection, ResourceManager resources) {
        f_91073_ = level;
        f_91074_ = player;
        this.connection = connection;
        this.resourceManager = resources;
        f_91072_ = new MultiPlayerGameMode(this, connection);
        level.m_7967_(player);
    }

    public boolean m_91104_() {
        return paused;
    }

    public boolean m_91302_() {
        return true;
    }

    public float m_91296_() {
        return frameTime;
    }

    /** The partial tick of the frame being drawn, set by the renderer. */
    public void setFrameTime(float partial) {
        frameTime = partial;
    }

    /** Opens the screen (null closes it): the opening event may replace or refuse it; a new screen is sized and initialised. */
    public void m_91152_(Screen screen) {
        if (screen != null) {
            net.minecraftforge.client.event.ScreenEvent.Opening opening = new net.minecraftforge.client.event.ScreenEvent.Opening(f_91080_, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (f_91080_ != null && screen != f_91080_) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** One client tick: the tick events around the game mode, the open screen or else the keys, the level, its particles and sounds. */
    public void m_91398_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        f_91063_.m_109087_(1.0F);
        if (f_91072_ != null) f_91072_.m_105287_();
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91080_ == null && f_91074_ != null) handleKeybinds();
        if (f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, f_91073_));
            f_91073_.tickEntities();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, f_91073_));
            f_91061_.m_107388_();
        }
        soundManager.tick(paused);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void handleKeybinds() {
        while (f_91066_.keyTogglePerspective.m_90859_()) f_91066_.m_92157_(f_91066_.m_92176_().cycle());
        for (int i = 0; i < 9; i++) {
            while (f_91066_.keyHotbarSlots[i].m_90859_()) f_91074_.m_150109_().f_35977_ = i;
        }
        while (f_91066_.f_92092_.m_90859_()) m_91152_(new InventoryScreen(f_91074_));
        while (f_91066_.f_92094_.m_90859_()) f_91074_.m_108700_(false);
        if (f_91074_.m_6117_()) {
            if (!f_91066_.f_92095_.m_90857_()) f_91072_.m_105277_(f_91074_);
            while (f_91066_.f_92096_.m_90859_()) {
            }
            while (f_91066_.f_92095_.m_90859_()) {
            }
        } else {
            while (f_91066_.f_92096_.m_90859_()) m_91277_();
            while (f_91066_.f_92095_.m_90859_()) startUseItem();
        }
        m_91386_(f_91080_ == null && f_91066_.f_92096_.m_90857_());
    }

    /**
     * An attack press: the interaction event first, then the attack on the entity the player looks at, and the swing, which
     * Better Combat plays as its attack animation over the swing's six ticks.
     */
    private boolean m_91277_() {
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND);
        if (!MinecraftForge.EVENT_BUS.post(event) && f_91077_ instanceof EntityHitResult hit) f_91072_.m_105223_(f_91074_, hit.m_82443_());
        if (event.shouldSwingHand()) {
            f_91074_.m_21011_(InteractionHand.MAIN_HAND, false);
            f_91074_.playAttackAnimation("swing", AnimatedHand.MAIN_HAND, 6.0F, 0.5F);
        }
        return f_91077_ instanceof EntityHitResult;
    }

    /** A use press: for each hand until one acts, the interaction event, then the use of the held item. */
    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, hand);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.shouldSwingHand()) f_91074_.m_21011_(hand, false);
                return;
            }
            if (f_91072_.m_233721_(f_91074_, hand) != InteractionResult.PASS) return;
        }
    }

    /** Held attack: the stand-in breaks no blocks, so a released attack only stops any breaking. */
    private void m_91386_(boolean held) {
        if (!held) f_91072_.m_105276_();
    }

    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public Window m_91268_() {
        return window;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public BlockColors m_91298_() {
        return blockColors;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public MobEffectTextureManager m_91306_() {
        return mobEffectTextures;
    }

    public LanguageManager languageManager() {
        return languageManager;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }
}
