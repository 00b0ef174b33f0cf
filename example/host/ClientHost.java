// The example's client start: a single-player game, ExampleHost's integrated server plus the client, on the stand-in's plain renderer.
package host;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.mhr.Mhr;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.util.thread.SidedThreadGroups;

/**
 * The client runs on the thread that makes it (the render thread), the integrated server on its own server thread; the two
 * take turns, so a game tick is the client's tick (its keys send their requests), the server's tick (which handles them), then
 * what the server sent reaching the client and a frame drawn. Typed lines run as the client's commands when it has them, else
 * on the server, as chat commands do.
 */
public final class ClientHost {
    private final ExecutorService serverThread =
            Executors.newSingleThreadExecutor(r -> new Thread(SidedThreadGroups.SERVER, r, "Server thread"));
    public final ExampleHost server;
    public final Minecraft minecraft;
    private final ClientPacketListener connection;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private Screen shownScreen;

    /** Loads the mod as Forge does on a client, opens the integrated server's world and joins it; the client mixins must be applied. */
    public ClientHost() {
        FMLEnvironment.dist = Dist.CLIENT;
        // The plain window has no GLFW handle (0); GLFW, not initialised, answers input queries on it with "released", but
        // LWJGL's own checks would refuse the null handle first.
        System.setProperty("org.lwjgl.util.NoChecks", "true");
        minecraft = new Minecraft();
        server = onServer(ExampleHost::new);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterKeyMappingsEvent(minecraft.f_91066_));
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(minecraft.m_91290_().modelSet()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterParticleProvidersEvent(minecraft.f_91061_));
        modBus.post(new RegisterGuiOverlaysEvent(Mhr.ID, minecraft.f_91063_.gui().overlays()));
        RegisterClientReloadListenersEvent listeners = new RegisterClientReloadListenersEvent();
        modBus.post(listeners);
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.runWork();
        ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
        reload(modBus, resources, listeners);

        ServerPlayer serverPlayer = server.player;
        onServer(() -> serverPlayer.f_8906_ = new ServerGamePacketListenerImpl(server.server, serverPlayer));
        connection = new ClientPacketListener(minecraft, serverPlayer.f_8906_);
        ClientLevel level = new ClientLevel(server.level);
        LocalPlayer player = new LocalPlayer(level, connection, serverPlayer.m_7755_().getString());
        player.m_20234_(serverPlayer.m_19879_());
        player.m_20084_(serverPlayer.m_20148_());
        player.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), serverPlayer.m_146908_(), serverPlayer.m_146909_());
        minecraft.setLevel(level, player, connection, resources);
        clientCommands();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        receive();
    }

    /**
     * The client's resource reload, in the host's order: the language, models (with those mods ask for), entity renderers
     * and their layers, shaders, particle descriptions, then the reload listeners; each reads assets/ of the class path, and
     * a missing shader or particle file, or a renderer that cannot be built, stops the start.
     */
    private void reload(IEventBus modBus, ResourceManager resources, RegisterClientReloadListenersEvent listeners) {
        minecraft.languageManager().reload(resources);
        ModelEvent.RegisterAdditional additional = new ModelEvent.RegisterAdditional();
        modBus.post(additional);
        minecraft.m_91304_().reload(resources, additional.getModels());
        minecraft.m_91290_().reload(resources, minecraft.m_91291_(), minecraft.f_91063_.itemInHandRenderer());
        modBus.post(new RegisterShadersEvent(resources));
        try {
            minecraft.f_91061_.reload(resources);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ProfilerFiller profiler = new ProfilerFiller() {};
        for (var listener : listeners.getListeners()) {
            listener.m_5540_(CompletableFuture::completedFuture, resources, profiler, profiler, Runnable::run, minecraft).join();
        }
    }

    /** The start's own client commands: game ticks, a key pressed for a tick, a click on the open screen (a widget or a position), the held item's tooltip, the HUD's texts, a wheel step with keys held. */
    private void clientCommands() {
        commands.register(Commands.m_82127_("tick").executes(c -> ticks(c, 1))
                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(1)).executes(c -> ticks(c, IntegerArgumentType.getInteger(c, "ticks")))));
        commands.register(Commands.m_82127_("key").then(Commands.m_82129_("names", StringArgumentType.greedyString())
                .executes(c -> key(c, StringArgumentType.getString(c, "names")))));
        commands.register(Commands.m_82127_("click").then(Commands.m_82129_("widget", IntegerArgumentType.integer(0))
                .executes(c -> click(c, IntegerArgumentType.getInteger(c, "widget")))
                .then(Commands.m_82129_("y", IntegerArgumentType.integer(0))
                        .executes(c -> click(c, IntegerArgumentType.getInteger(c, "widget"), IntegerArgumentType.getInteger(c, "y"))))));
        commands.register(Commands.m_82127_("tooltip").executes(c -> {
            ItemStack held = minecraft.f_91074_.m_21205_();
            for (Component line : held.m_41651_(minecraft.f_91074_, () -> false)) c.getSource().m_288197_(() -> line, false);
            return 1;
        }));
        commands.register(Commands.m_82127_("hud").executes(c -> {
            c.getSource().m_288197_(() -> Component.m_237113_("HUD: " + String.join(" | ", new java.util.LinkedHashSet<>(minecraft.f_91063_.gui().drawn.texts))), false);
            return 1;
        }));
        commands.register(Commands.m_82127_("scroll").then(Commands.m_82129_("delta", FloatArgumentType.floatArg(-10.0F, 10.0F))
                .executes(c -> scroll(c, ""))
                .then(Commands.m_82129_("names", StringArgumentType.greedyString()).executes(c -> scroll(c, StringArgumentType.getString(c, "names"))))));
    }

    /** A wheel step with the named mappings held (the quick bar's key scrolls the pouch): Forge's scroll event, then the hotbar. */
    private int scroll(CommandContext<CommandSourceStack> c, String names) {
        List<KeyMapping> keys = names.isEmpty() ? List.of() : mappings(c, names);
        if (keys == null) return 0;
        double delta = FloatArgumentType.getFloat(c, "delta");
        hold(keys, () -> {
            if (!MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta))) minecraft.f_91074_.m_150109_().m_35988_(delta);
        });
        c.getSource().m_288197_(() -> Component.m_237113_("Selected slot " + minecraft.f_91074_.m_150109_().f_35977_), false);
        return 1;
    }

    private int ticks(CommandContext<CommandSourceStack> c, int ticks) {
        for (int i = 0; i < ticks; i++) tick();
        c.getSource().m_288197_(() -> Component.m_237113_("Ticked " + ticks + " times"), false);
        return ticks;
    }

    /** The named mappings pressed together for a tick (a chord, such as the wirebug's aim with use). */
    private int key(CommandContext<CommandSourceStack> c, String names) {
        List<KeyMapping> keys = mappings(c, names);
        if (keys == null) return 0;
        hold(keys, this::tick);
        c.getSource().m_288197_(() -> Component.m_237113_("Pressed " + names.trim() + " for a tick"), false);
        return 1;
    }

    /** The mappings named, or null when a name is unknown, after listing the known ones. */
    private List<KeyMapping> mappings(CommandContext<CommandSourceStack> c, String names) {
        List<KeyMapping> keys = new ArrayList<>();
        for (String name : names.trim().split(" +")) {
            KeyMapping key = minecraft.f_91066_.keyMappings.stream().filter(k -> k.getName().equals(name)).findFirst().orElse(null);
            if (key == null) {
                c.getSource().m_81352_(Component.m_237113_("Unknown key mapping: " + name + " (known: "
                        + minecraft.f_91066_.keyMappings.stream().map(KeyMapping::getName).toList() + ")"));
                return null;
            }
            keys.add(key);
        }
        return keys;
    }

    /** The mappings pressed while the work runs, then let go. */
    private void hold(List<KeyMapping> keys, Runnable work) {
        // As the keyboard handler: an open screen takes the key; else the mapping is held and clicked.
        for (KeyMapping key : keys) {
            if (minecraft.f_91080_ != null) minecraft.f_91080_.m_7933_(key.getKey().m_84873_(), 0, 0);
            else key.press();
            if (key.getKey().m_84868_() == InputConstants.Type.KEYSYM) InputConstants.HELD.add(key.getKey().m_84873_());
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key.getKey().m_84873_(), 0, 1));
        }
        try {
            work.run();
        } finally {
            for (KeyMapping key : keys) {
                key.release();
                InputConstants.HELD.remove(key.getKey().m_84873_());
                MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key.getKey().m_84873_(), 0, 0));
            }
        }
    }

    /** A left click at the centre of the open screen's widget, between Forge's mouse events. */
    private int click(CommandContext<CommandSourceStack> c, int index) {
        Screen screen = minecraft.f_91080_;
        List<? extends GuiEventListener> widgets = screen == null ? List.of() : screen.m_6702_();
        if (index >= widgets.size() || !(widgets.get(index) instanceof AbstractWidget widget)) {
            c.getSource().m_81352_(Component.m_237113_("No widget " + index + " on " + (screen == null ? "the game (no screen is open)" : describe(screen))));
            return 0;
        }
        press(screen, widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0);
        c.getSource().m_288197_(() -> Component.m_237113_("Clicked " + widget.m_6035_().getString()), false);
        return 1;
    }

    /** A left click at a position of the open screen (its menu's slots, a panel a mod draws beside it), between Forge's mouse events. */
    private int click(CommandContext<CommandSourceStack> c, int x, int y) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            c.getSource().m_81352_(Component.m_237113_("No screen is open"));
            return 0;
        }
        boolean taken = press(screen, x, y);
        c.getSource().m_288197_(() -> Component.m_237113_("Clicked " + x + " " + y + (taken ? "" : ": nothing there")), false);
        return taken ? 1 : 0;
    }

    /** Forge's pressed event, else the screen's own mouseClicked, then the same for the release; whether the press was taken. */
    private static boolean press(Screen screen, double x, double y) {
        boolean taken = MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 0)) || screen.m_6375_(x, y, 0);
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, 0))) screen.m_6348_(x, y, 0);
        return taken;
    }

    private static String describe(Screen screen) {
        List<String> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.m_6702_()) {
            widgets.add(widgets.size() + ": " + (child instanceof AbstractWidget w ? w.m_6035_().getString() : child.getClass().getSimpleName()));
        }
        return screen.getClass().getSimpleName() + " " + widgets;
    }

    /** One game tick: the client's, the server's, then what the server sent and a frame. */
    public void tick() {
        minecraft.m_91398_();
        onServer(() -> {
            server.server.m_5705_(() -> true);
            return null;
        });
        receive();
    }

    /** What the server sent reaches the client, then a frame is drawn; a screen that opened is told. */
    private void receive() {
        connection.receive();
        minecraft.runAllTasks();
        minecraft.f_91063_.m_109093_(1.0F, System.nanoTime(), true);
        if (minecraft.f_91080_ != shownScreen) {
            shownScreen = minecraft.f_91080_;
            System.out.println(shownScreen == null ? "Screen closed" : "Screen " + describe(shownScreen));
        }
    }

    /** Runs one typed line: as a client command when the client has it, else on the server. */
    public void run(String line) {
        String command = line.substring(1);
        String root = command.split(" ", 2)[0];
        CommandSourceStack source = new CommandSourceStack(null, minecraft.f_91074_.m_20182_(), null, 4, minecraft.f_91074_);
        try {
            if (commands.getRoot().getChild(root) != null) {
                commands.execute(command, source);
            } else {
                onServer(() -> {
                    server.run(line);
                    return null;
                });
            }
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException | Error e) {
            System.out.println("Command failed: " + e);
        }
        receive();
    }

    /** Runs the work on the server thread and waits for it. */
    public <T> T onServer(Callable<T> work) {
        try {
            return serverThread.submit(work).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** The client start, once {@link MixinHost#main} has applied the mixins on the client side; the render thread reads typed commands until end of file. */
    public static void main(String[] args) throws IOException {
        Thread.currentThread().setName("Render thread");
        ClientHost host;
        try {
            host = new ClientHost();
        } catch (RuntimeException | Error e) {
            System.out.println("Client start failed: " + causes(e));
            System.exit(1);
            return;
        }
        System.out.println("mhr client loaded; type commands (/summon mhr:khezu 0 64 5, /tick 20, /key key.mhr.hunter_roll ...)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("/")) host.run(line.trim());
        }
        host.stop();
    }

    /** Leaves the world, as the client does when it disconnects, then stops the integrated server. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91074_));
        onServer(() -> {
            server.stop();
            return null;
        });
        serverThread.shutdown();
    }

    /** The failure and its causes, each once (a wrapper that only repeats its cause is left out). */
    static String causes(Throwable e) {
        List<String> chain = new ArrayList<>();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getCause() == null || !String.valueOf(t.getMessage()).equals(t.getCause().toString())) chain.add(t.toString());
        }
        return String.join(" <- ", chain);
    }
}
