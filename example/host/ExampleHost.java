// The example host: does a dedicated server's part for the mod on the stand-in of stubs/, then runs typed commands.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.mhr.Mhr;
import dev.mhr.weapon.action.ActionNetwork;
import dev.mhr.weapon.action.HunterActions;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.util.thread.SidedThreadGroups;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * All four fields are set once by the constructor. run, stop and the commands then work on them
 * from whatever thread calls them, with no locking of their own; ClientHost makes that calls go
 * through its single server thread.
 */
public final class ExampleHost {
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    /**
     * Holds the host's own commands first, then whatever mods add through RegisterCommandsEvent.
     * run parses every typed line against it.
     */
    public final CommandDispatcher<CommandSourceStack> dispatcher;

    /** Loads the mod as Forge does on a dedicated server and opens a world with one op player. */
    public ExampleHost() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Mhr is constructed before any event is posted, so whatever its constructor subscribes on
        // the mod bus already sees the registration events below. The next line then adds the
        // class's automatic subscribers for the same mod id.
        new Mhr();
        AutomaticEventSubscriber.inject(Mhr.class, Mhr.ID);
        // Posts one RegisterEvent per registry before the attribute, spawn placement and setup
        // events. Handlers of those later events can then refer to entries that are already
        // registered.
        for (var registry : ForgeRegistries.all()) modBus.post(new RegisterEvent(registry));
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new EntityAttributeModificationEvent(DefaultAttributes.types()));
        modBus.post(new SpawnPlacementRegisterEvent());
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        // Posting the setup event only collects the work that handlers queue on it. runWork then
        // runs that work after every handler has seen the event.
        setup.runWork();

        server = new MinecraftServer();
        level = server.m_129783_();
        // A flat stone floor at y 63 around the spawn, as a superflat world would give, wide enough for the guild's
        // quarry, which spawns up to 128 blocks from the board.
        for (int x = -160; x <= 160; x++) {
            // Covers x and z from -160 to 160: 321 × 321 = 103,041 placements, leaving 32 blocks
            // beyond the 128 the quarry may reach. The flag passed is 3.
            for (int z = -160; z <= 160; z++) level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        }
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        ProfilerFiller profiler = new ProfilerFiller() {};
        // The server's own reload listeners run first, then those mods added through
        // AddReloadListenerEvent. completedFuture as the barrier and Runnable::run as both
        // executors keep each reload on this thread. join makes each listener finish before the
        // next one starts.
        for (var listener : Stream.concat(server.reloadListeners().stream(), reload.getListeners().stream()).toList()) {
            listener.m_5540_(CompletableFuture::completedFuture, server.m_177941_(), profiler, profiler, Runnable::run, Runnable::run).join();
        }
        dispatcher = new CommandDispatcher<>();
        // Host commands go in before RegisterCommandsEvent, so mods add their nodes to the same
        // dispatcher. A mod literal with a name already used here merges its children into the
        // existing node rather than replacing it.
        hostCommands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // The three start events are posted in the server's order, after commands and reload data
        // exist. Their handlers can therefore use both.
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        // The player named "Hunter" is built only after the start events. Handlers of those events
        // therefore see a server without players.
        player = new ServerPlayer(server, level, "Hunter", 4);
        // The coordinates 0.5, 64, 0.5 are the middle of column 0 0, one block above the stone
        // floor laid at y 63.
        player.m_6034_(0.5, 64, 0.5);
        // The player is placed in the player list before the logged-in event is posted, so
        // handlers looking it up there find it.
        server.m_6846_().placeNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The few vanilla commands the examples need. */
    private void hostCommands() {
        // Without coordinates the entity goes to the player's exact position. With them, each
        // integer must be at least -30000000 and has no upper bound.
        dispatcher.register(Commands.m_82127_("summon")
                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                        .executes(c -> summon(c, player.m_20182_().f_82479_, player.m_20182_().f_82480_, player.m_20182_().f_82481_))
                        .then(Commands.m_82129_("x", IntegerArgumentType.integer(-30000000))
                                .then(Commands.m_82129_("y", IntegerArgumentType.integer(-30000000))
                                        .then(Commands.m_82129_("z", IntegerArgumentType.integer(-30000000))
                                                .executes(c -> summon(c, IntegerArgumentType.getInteger(c, "x"),
                                                        IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"))))))));
        // count defaults to 1 and must be at least 1; no upper bound is set here.
        dispatcher.register(Commands.m_82127_("give")
                .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                        .executes(c -> give(c, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"))))));
        dispatcher.register(Commands.m_82127_("use").executes(c -> {
            ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
            // The stack's text is taken before the use because the use may change or empty the
            // stack. The message then shows what was used, not what is left.
            String before = held.toString();
            var result = player.f_8941_.m_6261_(player, level, held, InteractionHand.MAIN_HAND);
            c.getSource().m_288197_(() -> Component.m_237113_("Used " + before + ": " + result), false);
            return 1;
        }));
        dispatcher.register(Commands.m_82127_("attack").then(Commands.m_82129_("target", EntityArgument.m_91449_())
                .executes(c -> {
                    Entity target = EntityArgument.m_91452_(c, "target");
                    // The player is turned first so that the attack comes from a look ray that
                    // meets the target, as a client's crosshair would.
                    aim(target);
                    player.m_5706_(target);
                    c.getSource().m_288197_(() -> Component.m_237113_("Attacked " + describe(target)), false);
                    return 1;
                })));
        dispatcher.register(Commands.m_82127_("interact").then(Commands.m_82129_("target", EntityArgument.m_91449_())
                .executes(c -> {
                    Entity target = EntityArgument.m_91452_(c, "target");
                    InteractionResult result = interact(target);
                    c.getSource().m_288197_(() -> Component.m_237113_("Interacted with " + describe(target) + ": " + result), false);
                    return 1;
                })));
        // The face word defaults to "up" when left out; useOn checks it and reports an unknown
        // word.
        dispatcher.register(Commands.m_82127_("useon")
                .then(Commands.m_82129_("x", IntegerArgumentType.integer(-30000000))
                        .then(Commands.m_82129_("y", IntegerArgumentType.integer(-30000000))
                                .then(Commands.m_82129_("z", IntegerArgumentType.integer(-30000000))
                                        .executes(c -> useOn(c, "up"))
                                        .then(Commands.m_82129_("face", StringArgumentType.word())
                                                .executes(c -> useOn(c, StringArgumentType.getString(c, "face"))))))));
        // Yaw is limited to -360..360 and pitch to -90..90 by the argument types themselves, so
        // values outside these fail as syntax errors before look runs.
        dispatcher.register(Commands.m_82127_("look")
                .then(Commands.m_82129_("yaw", FloatArgumentType.floatArg(-360.0F, 360.0F))
                        .then(Commands.m_82129_("pitch", FloatArgumentType.floatArg(-90.0F, 90.0F)).executes(c -> {
                            float yaw = FloatArgumentType.getFloat(c, "yaw"), pitch = FloatArgumentType.getFloat(c, "pitch");
                            look(yaw, pitch);
                            c.getSource().m_288197_(() -> Component.m_237113_(String.format("Looking at yaw %.1f pitch %.1f", yaw, pitch)), false);
                            return 1;
                        }))));
        dispatcher.register(Commands.m_82127_("button").then(Commands.m_82129_("id", IntegerArgumentType.integer(0))
                .executes(c -> {
                    // As the server does on a button packet: the open menu handles the click, then sends its changes.
                    int id = IntegerArgumentType.getInteger(c, "id");
                    AbstractContainerMenu menu = player.f_36096_;
                    boolean handled = !player.m_5833_() && menu.m_6366_(player, id);
                    // The menu's m_38946_ runs only when the click was handled, so an unknown id
                    // or a refused click sends nothing, and the command returns 0.
                    if (handled) menu.m_38946_();
                    c.getSource().m_288197_(() -> Component.m_237113_("Button " + id + " of " + menu.getClass().getSimpleName() + ": " + handled), false);
                    return handled ? 1 : 0;
                })));
        // The server start has no client to press the weapon keys, so this sends what the key handler sends for one
        // (the client start presses the keys themselves with /key).
        dispatcher.register(Commands.m_82127_("press").then(Commands.m_82129_("action", IntegerArgumentType.integer(HunterActions.X, HunterActions.SPECIAL_SHEATHE))
                .executes(c -> {
                    int action = IntegerArgumentType.getInteger(c, "action");
                    ActionNetwork.CHANNEL.sendToServer(new ActionNetwork.Request(action, 0, 0));
                    // The move is read right after sending, so the message shows the player's
                    // action state as it is at that moment.
                    c.getSource().m_288197_(() -> Component.m_237113_("Pressed weapon action " + action + ": "
                            + HunterActions.state(player).move), false);
                    return 1;
                })));
        // Ticks only the server. Nothing is received or drawn here, unlike a full game tick on the
        // client.
        dispatcher.register(Commands.m_82127_("tick")
                .executes(c -> tick(c, 1))
                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(1))
                        .executes(c -> tick(c, IntegerArgumentType.getInteger(c, "ticks")))));
        dispatcher.register(Commands.m_82127_("show").then(Commands.m_82129_("target", EntityArgument.m_91449_())
                .executes(c -> {
                    Entity target = EntityArgument.m_91452_(c, "target");
                    // A monster's own state (its parts' damage and breaks ...) is in what it saves, as /data shows it.
                    CompoundTag saved = new CompoundTag();
                    // Players are not saved into the tag; describe already lists their inventory,
                    // advancements and boss bars. For a player the tag stays empty and only the
                    // description prints.
                    if (!(target instanceof Player)) target.m_20086_(saved);
                    c.getSource().m_288197_(() -> Component.m_237113_(describe(target) + (saved.isEmpty() ? "" : " saved " + saved)), false);
                    return 1;
                })));
    }

    /**
     * Shared by /look and by aim. The yaw passed is applied through both m_146922_ and m_5616_,
     * alongside the pitch.
     */
    private void look(float yaw, float pitch) {
        player.m_146922_(yaw);
        player.m_146926_(pitch);
        player.m_5616_(yaw);
    }

    /**
     * A client attacks the entity under its crosshair, a multipart one through one of its parts: when the look ray,
     * within reach, meets neither the target's box nor its parts', the player turns to the centre of the nearest part
     * (of the box, without parts).
     */
    private void aim(Entity target) {
        // Part boxes are gathered only for a multipart entity whose getParts is not null, and only
        // from parts that pass m_6087_. Otherwise the list is empty and the target's own box
        // stands alone.
        List<AABB> parts = target.isMultipartEntity() && target.getParts() != null
                ? Arrays.stream(target.getParts()).filter(Entity::m_6087_).map(Entity::m_20191_).toList() : List.of();
        // The reach point is the eye moved along m_20154_ scaled by getEntityReach(). The segment
        // from eye to reach is the look ray tested next.
        Vec3 eye = player.m_146892_(), reach = eye.m_82549_(player.m_20154_().m_82490_(player.getEntityReach()));
        // No turn is needed when the eye is already inside a box or the eye-to-reach segment clips
        // any box. The player then keeps its rotation.
        if (Stream.concat(Stream.of(target.m_20191_()), parts.stream())
                .anyMatch(box -> box.m_82390_(eye) || box.m_82371_(eye, reach).isPresent())) return;
        // The nearest centre is picked by squared distance from the eye. orElseThrow cannot fire,
        // because an empty part list falls back to the target's own box.
        Vec3 to = (parts.isEmpty() ? List.of(target.m_20191_()) : parts).stream().map(AABB::m_82399_)
                .min(Comparator.comparingDouble(eye::m_82557_)).orElseThrow().m_82546_(eye);
        // Yaw is atan2(-dx, dz) and pitch is minus the angle above the horizontal. For example, to
        // = (1, 0, 0) gives yaw -90 and pitch 0, while to = (0, -1, 1) gives yaw 0 and pitch 45, a
        // look downward.
        look((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)),
                (float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.hypot(to.f_82479_, to.f_82481_))));
    }

    private int summon(CommandContext<CommandSourceStack> c, double x, double y, double z) throws CommandSyntaxException {
        // Both failures below report an error and return 0 without throwing. Only the argument
        // lookup itself can throw a syntax exception.
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "entity");
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) {
            c.getSource().m_81352_(Component.m_237113_("Unknown entity: " + id));
            return 0;
        }
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            c.getSource().m_81352_(Component.m_237113_("Unable to summon entity: " + id));
            return 0;
        }
        // Position is set before the spawn step, so the value passed from m_6436_ is read at the
        // block where the mob will stand.
        entity.m_6034_(x, y, z);
        // As the host's summon does for an entity given no data, a mob finishes its spawn as a command's.
        if (entity instanceof Mob mob) mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.COMMAND, null, null);
        level.m_7967_(entity);
        // summon and give pass true as the second argument to m_288197_; every other command here
        // passes false.
        c.getSource().m_288197_(() -> Component.m_237113_("Summoned " + describe(entity)), true);
        return 1;
    }

    /** A right click on an entity, in the client's order: at the clicked point first, then on the entity. */
    private InteractionResult interact(Entity target) {
        // The clicked point is relative to the entity. An entity at 0 64 0 with a box from -0.5 64
        // -0.5 to 0.5 66 0.5 gives 0 1 0, the middle of the box.
        Vec3 point = target.m_20191_().m_82399_().m_82546_(target.m_20182_());
        PlayerInteractEvent.EntityInteractSpecific at = new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.MAIN_HAND, target);
        // When a handler cancels the event, its cancellation result stands in for the entity's own
        // answer to the click.
        InteractionResult result = MinecraftForge.EVENT_BUS.post(at) ? at.getCancellationResult()
                : target.m_7111_(player, point, InteractionHand.MAIN_HAND);
        // When the first result's m_19077_ is false, the player's own interaction with the target
        // is tried. That second result is returned as is.
        return result.m_19077_() ? result : player.m_36157_(target, InteractionHand.MAIN_HAND);
    }

    /** The held item used on a block face, at the face's centre, through the server's use-on path. */
    private int useOn(CommandContext<CommandSourceStack> c, String faceName) {
        // The face name matches the enum name ignoring case, so "UP" and "up" both work. Anything
        // else, such as "top", gives the error listing the six names and returns 0.
        Direction face = Arrays.stream(Direction.values()).filter(d -> d.name().equalsIgnoreCase(faceName)).findFirst().orElse(null);
        if (face == null) {
            c.getSource().m_81352_(Component.m_237113_("Unknown face: " + faceName + " (down, up, north, south, west, east)"));
            return 0;
        }
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"));
        // Following the doc comment's face centre, block 0 63 0 with face up gives a hit at 0.5 64
        // 0.5, the middle of that block's top side.
        Vec3 hit = Vec3.m_82512_(pos).m_82549_(Vec3.m_82528_(face.m_122436_()).m_82490_(0.5));
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        String before = held.toString();
        InteractionResult result = player.f_8941_.m_7179_(player, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false));
        // The block is looked up after the use, so the message shows what stands there now. Its
        // registry key is used when there is one, otherwise the state's own text.
        String block = Objects.toString(ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()), level.m_8055_(pos).toString());
        c.getSource().m_288197_(() -> Component.m_237113_("Used " + before + " on " + block + " at "
                + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " " + face.name().toLowerCase() + ": " + result), false);
        return 1;
    }

    private int give(CommandContext<CommandSourceStack> c, int count) {
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "item");
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            c.getSource().m_81352_(Component.m_237113_("Unknown item: " + id));
            return 0;
        }
        // The stack held before moves into the pack, as a player's own items are kept by the host's /give.
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        ItemStack given = new ItemStack(item, count);
        // Moved while it still fills the hand's slot, so it lands in another: given air then leaves the hand empty.
        if (!held.m_41619_()) player.m_150109_().m_36054_(held);
        player.m_21008_(InteractionHand.MAIN_HAND, given);
        c.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " " + id), true);
        return 1;
    }

    private int tick(CommandContext<CommandSourceStack> c, int ticks) {
        // Each server tick gets a time check that always answers true, so every requested tick
        // runs in full, one after another.
        for (int i = 0; i < ticks; i++) server.m_5705_(() -> true);
        c.getSource().m_288197_(() -> Component.m_237113_("Ticked " + ticks + " times"), false);
        return ticks;
    }

    /**
     * Lists the registry key of the type, falling back to the class's simple name, then the id and
     * position to two decimals. Only the parts that apply are added after that.
     */
    static String describe(Entity e) {
        StringBuilder s = new StringBuilder(Objects.toString(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()), e.getClass().getSimpleName()) + " #" + e.m_19879_()
                + String.format(" at %.2f %.2f %.2f", e.m_20185_(), e.m_20186_(), e.m_20189_()));
        // The vehicle is shown by its type key and id only, not by a full description.
        if (e.m_20202_() != null) s.append(" riding ").append(ForgeRegistries.ENTITY_TYPES.getKey(e.m_20202_().m_6095_())).append(" #").append(e.m_20202_().m_19879_());
        if (e instanceof LivingEntity living) {
            s.append(String.format(" health %.1f/%.1f", living.m_21223_(), living.m_21233_()))
                    .append(" holding ").append(living.m_21205_())
                    .append(" effects ").append(living.m_21220_().stream().map(i -> ForgeRegistries.MOB_EFFECTS.getKey(i.m_19544_())
                            + " " + i.m_19564_() + " for " + i.m_19557_()).toList());
        }
        if (e instanceof Player p) {
            Inventory inventory = p.m_150109_();
            List<String> slots = new ArrayList<>();
            // Only non-empty slots are listed, each with its slot index. An empty inventory prints
            // as [].
            for (int i = 0; i < inventory.m_6643_(); i++) {
                if (!inventory.m_8020_(i).m_41619_()) slots.add(i + ": " + inventory.m_8020_(i));
            }
            s.append(" selected ").append(inventory.f_35977_).append(" inventory ").append(slots);
            // Advancements filtered by the player's m_8960_ via isDone, and boss bars, are only
            // added for a ServerPlayer.
            if (p instanceof ServerPlayer sp) s.append(" advancements ").append(sp.f_8924_.m_129889_().m_136028_().stream()
                    .filter(sp.m_8960_()::isDone).map(Advancement::m_138327_).toList())
                    .append(" boss bars ").append(sp.bossBars);
        }
        // Forge's persistent data is appended for every entity, even when empty.
        return s.append(" data ").append(e.getPersistentData()).toString();
    }

    /** Runs one typed line as the player, printing what comes back. */
    public void run(String line) {
        try {
            // Strips the first character, so the line must start with "/" as main ensures.
            // Commands run with the player's source, so selectors such as @e resolve from the
            // player.
            dispatcher.execute(line.substring(1), player.m_20203_());
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught and printed. An Error escapes to the caller.
            System.out.println("Command failed: " + e);
        }
    }

    /** Logs the player out and stops the server, as at the end of a session. */
    public void stop() {
        // Stop events follow the server's order: the player logs out, then stopping, the level
        // unloads, then stopped.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** The server's work runs on a thread of the server group, as on a dedicated server. */
    public static void main(String[] args) throws Exception {
        // A thread in the SERVER group named "Server thread" makes code that checks the sided
        // thread group treat the work as the server's. Everything, construction included, happens
        // on it.
        Thread server = new Thread(SidedThreadGroups.SERVER, () -> {
            ExampleHost host = new ExampleHost();
            System.out.println("mhr loaded; type commands (/summon mhr:khezu 0 64 5, /tick 40, /show @e[type=mhr:khezu,limit=1] ...)");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                // Reads until end of input. Lines not starting with "/" are skipped, and the rest
                // are trimmed before running.
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("/")) host.run(line.trim());
                }
            } catch (IOException e) {
                // The Runnable cannot throw a checked exception, so a read failure is rethrown
                // unchecked. In that case stop is never reached.
                throw new UncheckedIOException(e);
            }
            host.stop();
        }, "Server thread");
        server.start();
        // main waits here until the server thread ends, which happens once input ends and stop has
        // run.
        server.join();
    }
}
