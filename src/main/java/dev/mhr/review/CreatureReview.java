/*
 * Runs an in-world test harness for creature behaviour, driven by the mhrreview command. A player
 * picks a registered profile and one of its cases from a paged chat menu. start then creates or
 * reuses that player's Session. The Session finds an empty arena away from the player and builds
 * it while recording each block's earlier state. It spawns the actor and targets, tags them with
 * the player's UUID and a per-run token, and waits until the profile reports ready. The server
 * tick then reports damage and control changes. stop reverses all of this. The static PROFILES and
 * SESSIONS maps are shared by the command handlers, the event handlers and the join filter.
 */
package dev.mhr.review;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import dev.mhr.Mhr;
import dev.mhr.attachment.AttachmentSlot;
import dev.mhr.attachment.Attachments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every static method marked with SubscribeEvent receives its event through this registration.
 */
@Mod.EventBusSubscriber(modid = "mhr")
public final class CreatureReview {
    /**
     * Keyed by profile id. Insertion order is kept, so the bare command and the suggestions list
     * ids in registration order.
     */
    private static final Map<String, CreatureReviewProfile> PROFILES = new LinkedHashMap<>();
    /**
     * Holds one session per player UUID. The same UUID is written into spawned entities, so
     * current() can find the owning session from an entity's tag alone.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Sets how many cases fit on one chat page. With 13 cases the menu has (13 + 5) / 6 = 3 pages.
     */
    private static final int PAGE_SIZE = 6;
    /**
     * Persistent-data key that holds the UUID of the player whose session spawned the entity.
     */
    private static final String REVIEW_OWNER = "MhrCreatureReviewOwner";
    /**
     * Persistent-data key that holds the session token at spawn time. begin draws a new token, so
     * entities from an earlier run stop matching.
     */
    private static final String REVIEW_TOKEN = "MhrCreatureReviewToken";

    /**
     * Decides whether an entity may exist. An entity with no owner key passes, and so does one in
     * a level with the side flag that joined also checks. Otherwise the owning session must still
     * be registered, be in the entity's level and hold the same token the entity carries.
     */
    public static boolean current(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        if (!tag.m_128403_(REVIEW_OWNER) || entity.m_9236_().f_46443_) {
            return true;
        }

        // A missing session means the owner stopped or logged out, so every entity still tagged
        // for that owner is rejected.
        Session session = SESSIONS.get(tag.m_128342_(REVIEW_OWNER));
        return session != null
                && session.level == entity.m_9236_()
                && tag.m_128403_(REVIEW_TOKEN)
                && session.token.equals(tag.m_128342_(REVIEW_TOKEN));
    }

    /**
     * Copies the owner and token tags from a source entity to something it produced. The child is
     * added to the session's owned set only when its copied token is current, so children of stale
     * entities still carry the tags but are never tracked.
     */
    public static void inheritOwnership(Entity source, Entity child) {
        CompoundTag sourceTag = source.getPersistentData();
        if (!sourceTag.m_128403_(REVIEW_OWNER)) {
            return;
        }
        child.getPersistentData().m_128362_(REVIEW_OWNER, sourceTag.m_128342_(REVIEW_OWNER));
        if (sourceTag.m_128403_(REVIEW_TOKEN)) {
            child.getPersistentData().m_128362_(REVIEW_TOKEN, sourceTag.m_128342_(REVIEW_TOKEN));
        }
        Session session = SESSIONS.get(sourceTag.m_128342_(REVIEW_OWNER));
        if (session != null && current(child)) {
            session.owned.add(child.m_20148_());
        }
    }

    /**
     * Projectiles take their shooter's tags before the check. A projectile fired by a review actor
     * therefore joins only while that run's token is live; otherwise the join is cancelled and the
     * entity discarded.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof Projectile projectile
                && projectile.m_19749_() != null) {
            inheritOwnership(projectile.m_19749_(), entity);
        }
        if (!current(entity)) {
            event.setCanceled(true);
            entity.m_146870_();
        }
    }

    /**
     * Chunk ticket keyed by player UUID and ordered by its string form. Each add in allocate is
     * matched by a removal with the same chunk, level 5 and UUID, which keeps the arena's chunks
     * loaded only while a session uses them.
     */
    private static final TicketType<UUID> CHUNKS = TicketType.m_9462_(
            "mhr_review", Comparator.comparing(UUID::toString));

    /**
     * Registering the same instance twice is allowed. A different profile under an id already
     * present throws and leaves the first one in place.
     */
    public static void register(CreatureReviewProfile profile) {
        CreatureReviewProfile previous = PROFILES.putIfAbsent(profile.id(), profile);
        if (previous != null && previous != profile) {
            throw new IllegalArgumentException("Duplicate review profile " + profile.id());
        }
    }

    public static Session active(ServerPlayer player) {
        return SESSIONS.get(player.m_20148_());
    }

    /**
     * An unknown species id throws IllegalArgumentException, and the command turns that into a
     * failure.
     */
    private static CreatureReviewProfile profile(String id) {
        CreatureReviewProfile profile = PROFILES.get(id);
        if (profile == null) {
            throw new IllegalArgumentException("没有接入测试配置的生物：" + id);
        }
        return profile;
    }

    /**
     * Builds the command tree behind a level-2 source check. The bare command lists profile ids.
     * The creature argument shows menu page 0, with optional group and page branches. "test"
     * starts a live run with frame -1, "frame" starts a frozen run at a tick no lower than 0, and
     * "stop" ends the session and returns the player. Group.valueOf throws for an unknown group
     * name.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("mhrreview")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    context.getSource().m_288197_(
                            () -> Component.m_237113_("已接入自动测试：" + String.join(", ", PROFILES.keySet())), false);
                    return 1;
                })
                .then(Commands.m_82129_("creature", StringArgumentType.word())
                        .suggests((context, builder) ->
                                SharedSuggestionProvider.m_82970_(PROFILES.keySet(), builder))
                        .executes(context -> menu(
                                context.getSource(), StringArgumentType.getString(context, "creature"), 0))
                        .then(Commands.m_82127_("page")
                                .then(Commands.m_82129_("page", IntegerArgumentType.integer(0))
                                        .executes(context -> menu(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "creature"),
                                                IntegerArgumentType.getInteger(context, "page")))))
                        .then(Commands.m_82127_("group").then(Commands.m_82129_(
                                "group", StringArgumentType.word()).executes(context -> menu(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "creature"), 0,
                                        CreatureReviewProfile.Group.valueOf(
                                                StringArgumentType.getString(context, "group"))))
                                .then(Commands.m_82127_("page").then(Commands.m_82129_(
                                        "page", IntegerArgumentType.integer(0)).executes(context -> menu(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "creature"),
                                                IntegerArgumentType.getInteger(context, "page"),
                                                CreatureReviewProfile.Group.valueOf(
                                                        StringArgumentType.getString(context, "group"))))))))
                        .then(Commands.m_82127_("test")
                                .then(Commands.m_82129_("case", StringArgumentType.word())
                                        .executes(context -> start(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "creature"),
                                                StringArgumentType.getString(context, "case"),
                                                -1.0F))))
                        .then(Commands.m_82127_("frame")
                                .then(Commands.m_82129_("case", StringArgumentType.word())
                                        .then(Commands.m_82129_("tick", FloatArgumentType.floatArg(0))
                                                .executes(context -> start(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "creature"),
                                                        StringArgumentType.getString(context, "case"),
                                                        FloatArgumentType.getFloat(context, "tick"))))))
                        .then(Commands.m_82127_("stop")
                                .executes(context -> {
                                    // Stopping from the command always returns the player to where
                                    // the session began.
                                    stop(context.getSource().m_81375_(), true);
                                    return 1;
                                }))));
    }

    /**
     * Shows the menu with no group filter.
     */
    public static int menu(CommandSourceStack source, String species, int page)
            throws CommandSyntaxException {
        return menu(source, species, page, null);
    }

    /**
     * Lists a profile's cases for one page, optionally filtered by group. Each case line carries a
     * run button and, for freezable cases, three frame buttons. The command strings embedded in
     * those buttons lead back into this command tree.
     */
    public static int menu(CommandSourceStack source, String species, int page,
            CreatureReviewProfile.Group group) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        CreatureReviewProfile profile = profile(species);
        List<CreatureReviewProfile.Case> cases = profile.cases().stream()
                .filter(value -> group == null || profile.group(value) == group).toList();
        // Rounds up, and never gives fewer than one page: zero matching cases still produce one
        // page, so the header and paging row appear.
        int pages = Math.max(1, (cases.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Page 0 is always accepted. Any page at or past the count throws, for example page 3 when
        // there are 3 pages.
        if (page >= pages) {
            throw new IllegalArgumentException("测试页不存在");
        }

        player.m_5661_(Component.m_237113_(profile.title() + "自动测试 " + (page + 1) + "/" + pages
                + "：点击后自动准备场地、生物、目标和站位；观察切旁观，实测切生存并补满生命/饥饿，停止恢复模式、原位和测试暂存物品。候选未验收。"), false);
        String command = "/mhrreview " + species;
        // Groups come from all cases, not the filtered list, so the tabs stay visible while a
        // group is selected. The set keeps first-appearance order.
        LinkedHashSet<CreatureReviewProfile.Group> groups = new LinkedHashSet<>();
        profile.cases().forEach(value -> groups.add(profile.group(value)));
        if (groups.size() > 1) {
            MutableComponent tabs = Component.m_237119_();
            for (CreatureReviewProfile.Group item : groups) {
                tabs.m_7220_(button(item.title, command + " group " + item.name())).m_130946_(" ");
            }
            player.m_5661_(tabs, false);
        }
        // The loop covers page * 6 up to the end of the list or six entries later. With 13 cases,
        // page 2 shows only index 12.
        for (int index = page * PAGE_SIZE; index < Math.min(cases.size(), page * PAGE_SIZE + PAGE_SIZE); index++) {
            CreatureReviewProfile.Case test = cases.get(index);
            MutableComponent line = Component.m_237113_("【" + profile.group(test).title + "】"
                            + test.title() + " ")
                    .m_7220_(button(test.mode() == CreatureReviewProfile.Mode.PLAYER
                            ? "实测·生存" : "观察", command + " test " + test.id()));
            // The hover text is attached to the whole line, and only when the profile gives a
            // non-blank detail.
            if (!profile.detail(test).isBlank()) {
                line.m_130938_(style -> style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_(profile.detail(test)))));
            }
            // The three buttons freeze at tick 0, at the case's impact tick and at its duration.
            // All three pass start's range check, which allows 0 up to the duration.
            if (test.canFreeze()) {
                line.m_130946_(" ").m_7220_(button("起手", command + " frame " + test.id() + " 0"))
                        .m_130946_(" ").m_7220_(button("接触", command + " frame " + test.id() + " " + test.impact()))
                        .m_130946_(" ").m_7220_(button("末帧", command + " frame " + test.id() + " " + test.duration()));
            }
            player.m_5661_(line, false);
        }
        // Paging keeps the active group filter. Previous and next clamp to 0 and pages - 1, so on
        // the first page "previous" reissues page 0.
        String paging = command + (group == null ? "" : " group " + group.name());
        player.m_5661_(Component.m_237119_()
                .m_7220_(button("上一页", paging + " page " + Math.max(0, page - 1))).m_130946_(" ")
                .m_7220_(button("下一页", paging + " page " + Math.min(pages - 1, page + 1))).m_130946_(" ")
                .m_7220_(button("停止并回原位", command + " stop")), false);
        return 1;
    }

    /**
     * Makes an aqua, bracketed label that runs the given command when clicked.
     */
    private static MutableComponent button(String label, String command) {
        return Component.m_237113_("[" + label + "]").m_130938_(style ->
                style.m_131140_(ChatFormatting.AQUA)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    /**
     * Resolves the case and checks the frame. It reuses the player's session when the level and
     * profile still match, and otherwise replaces it. It then runs begin, and any runtime failure
     * there tears down the whole session.
     */
    public static int start(CommandSourceStack source, String species, String testId, float frame)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        CreatureReviewProfile profile = profile(species);
        CreatureReviewProfile.Case test = profile.cases().stream()
                .filter(value -> value.id().equals(testId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("测试项不存在：" + testId));
        // -1 means a live run. Non-finite values and anything below -1 are rejected. Values from 0
        // up are accepted only for freezable cases and no later than the duration. Values between
        // -1 and 0 pass and act as live runs, because later code only tests frame < 0.
        if (!Float.isFinite(frame) || frame < -1 || (frame >= 0
                && (!test.canFreeze() || frame > test.duration()))) {
            throw new IllegalArgumentException("定帧超出动作范围");
        }

        Session session = active(player);
        // A session from another level or profile is fully stopped, with the return trip, before a
        // new one starts. A matching session is kept, along with its arena, stored mode and
        // origin.
        if (session != null && (session.level != player.m_284548_() || session.profile != profile)) {
            stop(player, true);
            session = null;
        }
        if (session == null) {
            // The constructor throws before the map insert when the player is riding or held, so
            // no half-built session is ever registered.
            session = new Session(player, profile);
            SESSIONS.put(player.m_20148_(), session);
        }
        // begin may already have placed blocks, spawned entities or changed the mode, so a failure
        // runs stop to undo whatever was done.
        try {
            session.begin(test, frame);
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("Creature review preparation failed: {} / {}",
                    species, testId, exception);
            stop(player, true);
            player.m_5661_(Component.m_237113_("自动测试准备失败：" + exception.getMessage()
                    + "；已取消本轮测试，不要求你手动补场地。"), false);
            return 0;
        }
        return 1;
    }

    /**
     * Removing the session from the map first makes current() reject any entity with this owner
     * while cleanup runs. Entities are cleared before blocks are restored, then the stored hand
     * item comes back and the ticket is released. The game mode is restored in every case; the
     * teleport happens only when asked for and when the player check used in tick passes.
     */
    public static void stop(ServerPlayer player, boolean returnToOrigin) {
        Session session = SESSIONS.remove(player.m_20148_());
        if (session == null) {
            return;
        }
        session.clearActors();
        session.restoreBlocks();
        session.restoreHand();
        if (session.base != null) {
            session.level.m_7726_().m_8438_(
                    CHUNKS, new ChunkPos(session.base), 5, player.m_20148_());
        }

        player.m_143403_(session.originalMode);
        if (returnToOrigin && player.m_6084_()) {
            player.m_8999_(session.originalLevel, session.originalPosition.f_82479_,
                    session.originalPosition.f_82480_, session.originalPosition.f_82481_,
                    session.originalYaw, session.originalPitch);
        }
        player.m_5661_(Component.m_237113_("已停止本测试并恢复原模式；只清理本会话创建的实体和场地。"), false);
    }

    /**
     * Runs once per server tick, in the END phase. The value list is copied because stop removes
     * entries during the loop.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            // A player failing the state checks, removed, or no longer in the session's level is
            // stopped without being teleported. Stopping here also releases the arena.
            if (!session.player.m_6084_() || session.player.m_213877_() || session.player.m_284548_() != session.level) {
                stop(session.player, false);
                continue;
            }
            try {
                // An exception from a profile or from the readiness timeout ends that one session
                // with a message. Other sessions keep ticking.
                session.tick();
            } catch (RuntimeException exception) {
                LogUtils.getLogger().error("Creature review interrupted: {}", session.test.id(), exception);
                session.player.m_5661_(Component.m_237113_("测试中断：" + exception.getMessage()), false);
                stop(session.player, true);
            }
        }
    }

    /**
     * On logout the session is cleaned up without a teleport.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, false);
        }
    }

    /**
     * Server shutdown stops every session and sends each player back to their starting place.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            stop(session.player, true);
        }
    }

    /**
     * Holds one player's test state. This covers the original mode and position to restore, the
     * arena and every block change, the entities it owns, the current case and frame, and
     * per-target tracking for the hit reports.
     */
    public static final class Session {
        private final ServerPlayer player;
        private final ServerLevel level;
        private final ServerLevel originalLevel;
        private final CreatureReviewProfile profile;
        private final Vec3 originalPosition;
        private final float originalYaw;
        private final float originalPitch;
        private final GameType originalMode;

        /**
         * original is the state seen before this session first touched the position, and placed is
         * the last state the session wrote there.
         */
        private record Change(BlockState original, BlockState placed) {}

        /**
         * Insertion order is kept so restoreBlocks can undo the most recent placements first.
         */
        private final Map<BlockPos, Change> blocks = new LinkedHashMap<>();
        /**
         * Holds the UUIDs of the actor, the dummies and tracked children. clearActors also removes
         * projectiles whose owner is in this set.
         */
        private final Set<UUID> owned = new HashSet<>();
        /**
         * Stays null until the first successful allocate. The arena is reused across cases while
         * it stays big enough.
         */
        private BlockPos base;
        private AABB volume;
        private Mob actor;
        private LivingEntity target;
        private final List<LivingEntity> targets = new ArrayList<>();
        /**
         * Stores the health each target had at the previous tick, so the report shows per-tick
         * damage.
         */
        private final Map<UUID, Float> targetHealth = new HashMap<>();
        /**
         * Stores the control label from the previous tick. A missing entry counts as the free
         * state.
         */
        private final Map<UUID, String> targetControl = new HashMap<>();
        /**
         * Stores where a target stood when it left the free state; the displacement report is
         * measured from here.
         */
        private final Map<UUID, Vec3> reactionStart = new HashMap<>();
        private boolean repositionPlayer;
        private CreatureReviewProfile.Case test;
        private float frame;
        private float lastHealth;
        private int waiting;
        /**
         * Increases on every begin and is printed in the launch log line so runs can be told
         * apart.
         */
        private int generation;
        private int elapsed;
        private UUID token = UUID.randomUUID();
        /**
         * True from begin until launch succeeds, while the profile is still preparing attachment
         * state.
         */
        private boolean pending;
        private ItemStack storedHand = ItemStack.f_41583_;
        /**
         * -1 means no hand item is being held back for the player.
         */
        private int storedSlot = -1;

        /**
         * Refuses to start while the player is riding or is listed as an attachment occupant of
         * any living entity in the level, since the session does not release relations it did not
         * create. It then captures mode, position and facing for stop to restore.
         */
        private Session(ServerPlayer player, CreatureReviewProfile profile) {
            if (player.m_20159_() || level(player.m_284548_()).stream()
                    .filter(value -> value instanceof LivingEntity)
                    .map(value -> (LivingEntity) value)
                    .anyMatch(host -> Attachments.occupants(host).stream()
                            .anyMatch(value -> value.subject().equals(player.m_20148_())))) {
                throw new IllegalStateException("先退出非本测试的乘骑或拘束，测试不会强行释放其他实体关系");
            }
            this.player = player;
            this.level = player.m_284548_();
            this.originalLevel = level;
            this.profile = profile;
            this.originalPosition = player.m_20182_();
            this.originalYaw = player.m_146908_();
            this.originalPitch = player.m_146909_();
            this.originalMode = player.f_8941_.m_9290_();
        }

        public ServerPlayer player() { return player; }
        public ServerLevel level() { return level; }
        public Mob actor() { return actor; }
        public LivingEntity target() { return target; }
        /**
         * Returns a copy, so callers cannot add to or remove from the tracked target list.
         */
        public List<LivingEntity> targets() { return List.copyOf(targets); }
        public boolean repositioningPlayer() { return repositionPlayer; }
        public CreatureReviewProfile.Case test() { return test; }
        public Vec3 origin() { return Vec3.m_82539_(base); }
        public float frame() { return frame; }
        public boolean pending() { return pending; }
        public int generation() { return generation; }
        public int elapsed() { return elapsed; }

        public void message(String text) {
            player.m_5661_(Component.m_237113_(text), false);
        }

        public AABB volume() { return volume; }

        /**
         * Resets and rebuilds for a case in a fixed order. It tears down the previous run, draws a
         * new token and chooses or reuses the arena. Then it sets the mode, builds the scene,
         * spawns and tags the actor, and places either the player or a dummy as the target.
         * Finally it either launches or leaves the run pending for tick to poll.
         */
        private void begin(CreatureReviewProfile.Case test, float frame) {
            // 配置允许时，同一场景重播沿用测试者当前机位；切换场景才重新定位视角。
            repositionPlayer = !profile.preserveViewOnReplay()
                    || this.test == null || this.test.scene() != test.scene();
            // Teardown comes before the new token. Anything that escapes removal still carries the
            // old token and is refused by current().
            clearActors();
            restoreHand();
            restoreBlocks();
            this.test = test;
            this.frame = frame;
            generation++;
            token = UUID.randomUUID();
            waiting = 0;
            elapsed = 0;
            pending = true;
            CreatureReviewProfile.Arena arena = profile.arena(test);
            // The arena is reused only if its volume is still wide and tall enough. Width must be
            // at least 2 * radius + 1; for radius 20 that is 41. The volume is always
            // clearanceHeight + 16 tall, so a case needing more clearance forces a new allocation.
            boolean rebuild = base == null
                    || volume.m_82362_() < arena.radius() * 2 + 1
                    || volume.m_82376_() < arena.clearanceHeight() + 16;
            if (rebuild) {
                if (base != null) {
                    level.m_7726_().m_8438_(CHUNKS, new ChunkPos(base), 5, player.m_20148_());
                }
                // The radius is at least 24, so a fresh arena is 49 wide. A later case with radius
                // 20 needs only 41 and reuses it.
                allocate(Math.max(24, arena.radius()), arena.clearanceHeight());
                // A new arena sits elsewhere, so the old camera spot is meaningless and the player
                // is always placed again.
                repositionPlayer = true;
            }
            // Frozen frames and observe cases use spectator. Live player cases use survival, with
            // health and food refilled below, as the menu header promises.
            player.m_143403_(frame >= 0 || test.mode() == CreatureReviewProfile.Mode.OBSERVE
                    ? GameType.SPECTATOR : GameType.SURVIVAL);
            if (!player.m_5833_()) {
                player.m_21153_(player.m_21233_());
                player.m_36324_().m_38705_(20);
            }
            // The scene is built before the actor spawns, so the floor exists under it.
            build(arena, test.scene());
            actor = Objects.requireNonNull(profile.spawn(level));
            actor.m_146884_(origin());
            actor.m_21557_(true);
            actor.m_21530_();
            actor.m_6853_(true);
            actor.m_146922_(0); actor.f_20884_ = 0; actor.f_20883_ = 0; actor.m_5616_(0);
            // Tags are set before the entity is added to the level. The join handler then sees a
            // live token, and the projectiles the actor fires later inherit the tags.
            own(actor);
            if (!level.m_7967_(actor)) {
                throw new IllegalStateException("生物未能加入场景");
            }

            // Only a live PLAYER case makes the player the target. Frozen frames of player cases
            // use a dummy, because the player is then a spectator.
            if (frame < 0 && test.mode() == CreatureReviewProfile.Mode.PLAYER) {
                target = player;
                targets.add(player);
                // 只在需要重新定位时把测试者放到生物前方。
                if (repositionPlayer) {
                    standPlayer(origin().m_82520_(0, 0, 8));
                }
            } else {
                target = addTarget("主受击者", origin().m_82520_(0, 0, 8));
                // 观察时从侧上方看生物和受击目标。
                if (repositionPlayer) {
                    view(origin().m_82520_(16, 9, 19), origin().m_82520_(0, 4, 0));
                }
            }
            // Sets the baseline for target health. launch resets it once preparation is done.
            lastHealth = target.m_21223_();
            profile.prepare(this);
            // When the profile is not ready, pending stays true and tick polls ready() every tick
            // until launch or the 140-tick timeout.
            if (profile.ready(this)) {
                launch();
            } else {
                player.m_5661_(Component.m_237113_("正在自动准备" + test.title() + "的挂载状态；可立即点击别项取消。"), false);
            }
        }

        /**
         * Scoreboard-style tag shared by every entity this player's sessions spawn.
         */
        private String tag() { return "mhr_review:" + player.m_20148_(); }

        /**
         * Spawns a named dummy at a point that must lie inside the arena. Its max health is raised
         * to 500 when the attribute exists, then it is healed to full. It is tracked in targets
         * and targetHealth, so tick reports its hits and clearActors removes it.
         */
        public LivingEntity addTarget(String label, Vec3 position) {
            if (!volume.m_82390_(position)) {
                throw new IllegalArgumentException("受击目标超出场地");
            }
            LivingEntity dummy = Objects.requireNonNull(profile.createTarget(level, test));
            if (dummy instanceof Mob mob) {
                mob.m_21557_(true);
                mob.m_21530_();
            }
            AttributeInstance health = dummy.m_21051_(Attributes.f_22276_);
            if (health != null) {
                health.m_22100_(500.0);
            }
            dummy.m_21153_(dummy.m_21233_());
            dummy.m_146884_(position);
            dummy.m_20242_(profile.floatingTarget(test));
            dummy.m_6593_(Component.m_237113_(label));
            dummy.m_20340_(true);
            profile.configureTarget(dummy, test);
            own(dummy);
            if (!level.m_7967_(dummy)) {
                throw new IllegalStateException("受击目标未能加入场景");
            }
            targets.add(dummy);
            targetHealth.put(dummy.m_20148_(), dummy.m_21223_());
            return dummy;
        }

        /**
         * Marks an entity as belonging to the current run, so both the owned set and the entity's
         * own tags point to this player and token.
         */
        private void own(Entity entity) {
            entity.m_20049_(tag());
            owned.add(entity.m_20148_());
            entity.getPersistentData().m_128362_(REVIEW_OWNER, player.m_20148_());
            entity.getPersistentData().m_128362_(REVIEW_TOKEN, token);
        }

        /**
         * Tries up to 24 candidate centres and keeps the first whose whole box is inside the world
         * border, clear of other sessions' volumes, free of entities and entirely empty. It then
         * holds the centre's chunk with a level-5 ticket.
         */
        private void allocate(int radius, int clearanceHeight) {
            int top = level.m_151558_() - clearanceHeight - 3;
            int bottom = level.m_141937_() + 6;
            for (int attempt = 0; attempt < 24; attempt++) {
                // Candidates step east from 96 blocks past the player in strides of 2r + 16. With
                // radius 24 they sit at +96, +160 … +544, and attempts 8 and 16 restart at +96 one
                // height tier up.
                int centerX = (int) Math.floor(originalPosition.f_82479_) + 96
                        + (attempt % 8) * (radius * 2 + 16);
                int centerZ = (int) Math.floor(originalPosition.f_82481_);
                int groundHeight = bottom;
                // Takes the highest surface anywhere under the square, so the arena floor clears
                // the tallest column inside it.
                for (int x = centerX - radius; x <= centerX + radius; x++) {
                    for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                        groundHeight = Math.max(groundHeight,
                                level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z));
                    }
                }
                // The height is the higher of player y + 24 and ground + 8, plus 32 per tier,
                // clamped between bottom and top. Player y 70 with ground 80 gives max(94, 88) =
                // 94, then 126 and 158.
                int centerY = Math.max(bottom, Math.min(top,
                        Math.max((int) Math.floor(originalPosition.f_82480_) + 24, groundHeight + 8)
                                + (attempt / 8) * 32));
                BlockPos candidate = new BlockPos(centerX, centerY, centerZ);
                // Bounds run from -radius to radius + 1 horizontally and from 16 below base up to
                // clearanceHeight above it, deep enough for the cases that dig below the floor (the
                // 16-deep cliff of a ride descent). So radius 24 and clearance 20 give a 49 × 36 × 49
                // box.
                AABB bounds = new AABB(candidate.m_123341_() - radius, candidate.m_123342_() - 16,
                        candidate.m_123343_() - radius, candidate.m_123341_() + radius + 1,
                        candidate.m_123342_() + clearanceHeight, candidate.m_123343_() + radius + 1);
                // Overlap with another live session in the same level is checked as well as the
                // world itself, because those sessions' blocks are already recorded as theirs.
                if (!level.m_6857_().m_61935_(bounds)
                        || SESSIONS.values().stream().anyMatch(value -> value != this
                                && value.level == level && value.volume != null
                                && value.volume.m_82381_(bounds))
                        || !level.m_6249_(null, bounds,
                                value -> !value.m_213877_()).isEmpty()) {
                    continue;
                }
                boolean clear = true;
                // The box's upper corners are exclusive, so the last block column lies at max - 1.
                for (BlockPos position : BlockPos.m_121976_(
                        (int) bounds.f_82288_, (int) bounds.f_82289_, (int) bounds.f_82290_,
                        (int) bounds.f_82291_ - 1, (int) bounds.f_82292_ - 1, (int) bounds.f_82293_ - 1)) {
                    if (!level.m_8055_(position).m_60795_()) {
                        clear = false;
                        break;
                    }
                }
                if (clear) {
                    base = candidate;
                    volume = bounds;
                    level.m_7726_().m_8387_(CHUNKS, new ChunkPos(base), 5, player.m_20148_());
                    return;
                }
            }
            // Every one of the 24 candidates was rejected. The message carries the start point,
            // the height range and the border so the cause can be judged.
            throw new IllegalStateException("附近未找到不覆盖现有建筑的空场地；起点="
                    + originalPosition + "，高度范围=" + bottom + ".." + top
                    + "，世界边界=" + level.m_6857_().m_61959_());
        }

        /**
         * Places one arena block and records how to undo it. The position must lie inside the
         * volume. A position already written must still hold the state this session placed, and a
         * new position must be empty. On a rewrite the first original is kept, so restore always
         * returns to the state before the session.
         */
        public void block(BlockPos position, BlockState state) {
            if (!volume.m_82390_(Vec3.m_82512_(position))) {
                throw new IllegalStateException("布景超出本测试范围");
            }
            Change previous = blocks.get(position);
            BlockState current = level.m_8055_(position);
            if (previous != null && !current.equals(previous.placed())) {
                throw new IllegalStateException("本测试方块已被外部修改，停止覆盖");
            }
            if (previous == null && !current.m_60795_()) {
                throw new IllegalStateException("布景位置不再为空，停止覆盖");
            }
            blocks.put(position.m_7949_(), new Change(previous == null ? current : previous.original(), state));
            // Flag 3 is the usual update-and-notify flag.
            level.m_7731_(position, state, 3);
        }

        /**
         * Fills an inclusive box given as offsets from base. Every block goes through block(), so
         * each one is checked and recorded.
         */
        private void fill(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, BlockState state) {
            for (BlockPos position : BlockPos.m_121940_(
                    base.m_7918_(minX, minY, minZ), base.m_7918_(maxX, maxY, maxZ))) {
                block(position, state);
            }
        }

        /**
         * Builds the scene around base: a floor at y -1 across the radius, then scene-specific
         * structures. Later fills may overwrite earlier ones at the same positions, because
         * block() accepts a position that still holds this session's own placement.
         */
        private void build(CreatureReviewProfile.Arena arena, CreatureReviewProfile.Scene scene) {
            int radius = arena.radius();
            fill(-radius, -1, -radius, radius, -1, radius, Blocks.f_50069_.m_49966_());
            if (scene == CreatureReviewProfile.Scene.CEILING) {
                fill(-14, arena.ceilingHeight(), -14, 14, arena.ceilingHeight(), 14,
                        Blocks.f_50069_.m_49966_());
            }
            if (scene == CreatureReviewProfile.Scene.WALL) {
                fill(-14, 0, 10, 14, 18, 10, Blocks.f_50069_.m_49966_());
            }
            if (scene == CreatureReviewProfile.Scene.STEP) {
                fill(-8, 0, 8, 8, 2, 16, Blocks.f_50069_.m_49966_());
            }
            if (scene == CreatureReviewProfile.Scene.LEDGE) {
                // LEDGE and FOREST replace the default floor with a different floor block. This is
                // allowed because those positions still hold what this session just placed.
                fill(-radius, -1, -radius, radius, -1, radius, Blocks.f_50440_.m_49966_());
                fill(-radius, 0, 8, radius, 2, radius, Blocks.f_50069_.m_49966_());
            }
            if (scene == CreatureReviewProfile.Scene.FOREST) {
                fill(-radius, -1, -radius, radius, -1, radius, Blocks.f_50440_.m_49966_());
                for (int x : new int[] {-12, 0, 12}) {
                    for (int z : new int[] {10, 20}) {
                        fill(x - 1, 0, z - 1, x + 1, 8, z + 1, Blocks.f_49999_.m_49966_());
                        fill(x - 4, 9, z - 4, x + 4, 11, z + 4,
                                Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
                    }
                }
            }
            if (scene == CreatureReviewProfile.Scene.COAST) {
                // z<=0 一侧为石底沙滩；另一侧为石壁围成的水域，近岸用沙垫高形成浅滩。
                fill(-radius, -2, -radius, radius, -2, 0, Blocks.f_50069_.m_49966_());
                fill(-radius, -1, -radius, radius, -1, radius, Blocks.f_49992_.m_49966_());
                fill(-radius + 1, -4, 1, radius - 1, -4, radius - 1, Blocks.f_50069_.m_49966_());
                fill(-radius, -3, 0, -radius, -2, radius, Blocks.f_50069_.m_49966_());
                fill(radius, -3, 0, radius, -2, radius, Blocks.f_50069_.m_49966_());
                fill(-radius + 1, -3, 0, radius - 1, -2, 0, Blocks.f_50069_.m_49966_());
                fill(-radius + 1, -3, radius, radius - 1, -2, radius, Blocks.f_50069_.m_49966_());
                // The water fill covers y -3 to -1 across the water side, and the next two fills
                // raise the bottom. Rows z 1 to 5 keep only y -1 as water, z 6 to 9 keep y -2 and
                // -1, and z 10 onward keep all three levels.
                fill(-radius + 1, -3, 1, radius - 1, -1, radius - 1, Blocks.f_49990_.m_49966_());
                fill(-radius + 1, -3, 1, radius - 1, -2, 5, Blocks.f_49992_.m_49966_());
                fill(-radius + 1, -3, 6, radius - 1, -3, 9, Blocks.f_49992_.m_49966_());
            }
            if (scene == CreatureReviewProfile.Scene.SHALLOW_WATER
                    || scene == CreatureReviewProfile.Scene.DEEP_WATER) {
                // The basin is 23 by 23 with stone walls and floor. Its inner 21 by 21 holds water
                // 1 deep for SHALLOW_WATER or 2 deep for DEEP_WATER.
                int waterDepth = scene == CreatureReviewProfile.Scene.SHALLOW_WATER ? 1 : 2;
                int inner = 11;
                fill(-inner, -waterDepth - 1, -inner, inner, -waterDepth - 1, inner,
                        Blocks.f_50069_.m_49966_());
                fill(-inner, -waterDepth, -inner, -inner, -1, inner,
                        Blocks.f_50069_.m_49966_());
                fill(inner, -waterDepth, -inner, inner, -1, inner,
                        Blocks.f_50069_.m_49966_());
                fill(-inner + 1, -waterDepth, -inner, inner - 1, -1, -inner,
                        Blocks.f_50069_.m_49966_());
                fill(-inner + 1, -waterDepth, inner, inner - 1, -1, inner,
                        Blocks.f_50069_.m_49966_());
                fill(-inner + 1, -waterDepth, -inner + 1, inner - 1, -1, inner - 1,
                        Blocks.f_49990_.m_49966_());
            }
            // Two marker blocks stand at the same corners in every scene.
            block(base.m_7918_(-12, 0, -12), Blocks.f_50386_.m_49966_());
            block(base.m_7918_(12, 0, -12), Blocks.f_50386_.m_49966_());
        }

        /**
         * Undoes placements newest first. A position is put back only if it still holds this
         * session's placed state, so blocks changed by others are left as they are. The record is
         * cleared either way.
         */
        private void restoreBlocks() {
            ArrayList<Map.Entry<BlockPos, Change>> entries = new ArrayList<>(blocks.entrySet());
            Collections.reverse(entries);
            for (Map.Entry<BlockPos, Change> entry : entries) {
                if (level.m_8055_(entry.getKey()).equals(entry.getValue().placed())) {
                    level.m_7731_(entry.getKey(), entry.getValue().original(), 3);
                }
            }
            blocks.clear();
        }

        /**
         * Lets the profile cancel the actor's behaviour, then discards every owned entity and
         * every projectile whose owner is owned. Matches are collected into a list before any
         * removal, so the level's entity collection is not altered mid-scan.
         */
        private void clearActors() {
            pending = false;
            if (actor != null) {
                profile.cancel(actor);
            }
            List<Entity> removals = level(level).stream()
                    .filter(value -> owned.contains(value.m_20148_())
                            || value instanceof Projectile projectile
                            && projectile.m_19749_() != null
                            && owned.contains(projectile.m_19749_().m_20148_()))
                    .toList();
            removals.forEach(Entity::m_146870_);
            owned.clear();
            targets.clear();
            targetHealth.clear();
            targetControl.clear();
            reactionStart.clear();
            actor = null;
            target = null;
        }

        /**
         * Copies the level's entity iterable into a list so callers can stream it.
         */
        private static List<Entity> level(ServerLevel level) {
            ArrayList<Entity> result = new ArrayList<>();
            level.m_8583_().forEach(result::add);
            return result;
        }

        /**
         * Places the player at a position facing 3 blocks above the actor, or above the arena
         * origin when there is no actor. Fall distance and motion are reset first so the move does
         * not carry momentum or damage.
         */
        public void standPlayer(Vec3 position) {
            ensureSupport(position);
            player.f_19789_ = 0;
            player.m_20256_(Vec3.f_82478_);
            view(position, actor == null ? origin().m_82520_(0, 3, 0) : actor.m_20182_().m_82520_(0, 3, 0));
        }

        /**
         * Adds a recorded stone block under the player's feet. This happens only when the position
         * is more than half a block above base and the block below is empty.
         */
        private void ensureSupport(Vec3 position) {
            // 站位高于场地地面时，在脚下补一块石头作承载。
            if (position.f_82480_ <= base.m_123342_() + 0.5) {
                return;
            }
            BlockPos support = BlockPos.m_274446_(position).m_7495_();
            if (level.m_8055_(support).m_60795_()) {
                block(support, Blocks.f_50069_.m_49966_());
            }
        }

        /**
         * Turns the look point into yaw and pitch from the player's eye height. Looking straight
         * along +Z gives yaw 0 and pitch 0, along -X gives yaw 90, and a target above gives a
         * negative pitch.
         */
        private void view(Vec3 position, Vec3 look) {
            Vec3 direction = look.m_82546_(position.m_82520_(0, player.m_20192_(), 0));
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
            float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_, direction.m_165924_()));
            player.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        }

        /**
         * Holds back the selected hotbar stack once per run; a second call before restoreHand does
         * nothing. The slot is emptied and the menu re-synced.
         */
        public void emptyHand() {
            if (storedSlot >= 0) {
                return;
            }
            storedSlot = player.m_150109_().f_35977_;
            storedHand = player.m_150109_().m_8020_(storedSlot).m_41777_();
            player.m_150109_().m_6836_(storedSlot, ItemStack.f_41583_);
            player.f_36095_.m_38946_();
        }

        /**
         * Puts the stored stack back in its original slot. Whatever now sits there is added to the
         * inventory, and when that fails it is dropped, so neither item is lost.
         */
        private void restoreHand() {
            if (storedSlot < 0) {
                return;
            }
            ItemStack current = player.m_150109_().m_8020_(storedSlot);
            player.m_150109_().m_6836_(storedSlot, storedHand);
            if (!current.m_41619_() && !player.m_150109_().m_36054_(current)) {
                player.m_36176_(current, false);
            }
            storedSlot = -1;
            storedHand = ItemStack.f_41583_;
            player.f_36095_.m_38946_();
        }

        /**
         * Moves the target to the profile's contact point, which must lie inside the arena, and
         * hands control to profile.start. The player is moved only when repositioning was
         * requested, and a dummy is always moved and stopped. Health tracking is then reset and
         * pending cleared.
         */
        private void launch() {
            Vec3 position = profile.targetPosition(this);
            if (!volume.m_82390_(position)) {
                throw new IllegalStateException("配置的测试接触位超出场地");
            }
            if (target == player) {
                if (repositionPlayer) standPlayer(position);
            } else {
                target.m_20242_(profile.floatingTarget(test));
                target.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
                target.m_20256_(Vec3.f_82478_);
            }
            profile.start(this);
            pending = false;
            waiting = 0;
            lastHealth = target.m_21223_();
            player.m_5661_(Component.m_237113_("已开始：" + test.title()
                    + "；场地、位置和目标已自动准备。点击任意其他项立即切换。"), false);
            // Plain stdout marker with species, case, generation and scene, for reading the run
            // sequence from the server console.
            System.out.println("MHR_REVIEW_STARTED species=" + profile.id()
                    + " case=" + test.id() + " generation=" + generation
                    + " surface=" + test.scene());
        }

        /**
         * Each server tick either polls readiness while pending or advances the live run. It then
         * reports each target's health loss and control changes to the player.
         */
        private void tick() {
            if (actor == null) {
                return;
            }
            if (pending) {
                // After 140 polling ticks without readiness the run fails. tick's caller then
                // stops the session instead of pretending it started.
                if (++waiting > 140) {
                    throw new IllegalStateException("挂载准备超时，未假装测试已经开始");
                }
                if (profile.ready(this)) {
                    launch();
                }
                return;
            }
            elapsed++;
            // Frozen-frame runs skip the profile's per-tick logic. Only elapsed advances for them.
            if (frame < 0) {
                profile.tick(this);
            }
            for (LivingEntity victim : targets) {
                UUID id = victim.m_20148_();
                float before = targetHealth.getOrDefault(id, victim.m_21223_());
                boolean grabbed = Attachments.occupants(actor).stream()
                        .anyMatch(value -> value.subject().equals(id)
                                && value.role() == AttachmentSlot.Role.GRAB);
                // The first matching state wins. A grab by the actor outranks the LAUNCHED,
                // KNOCKDOWN, PARALYSIS and ROAR_STUN effects, in that order, and no match means
                // free.
                String control = grabbed ? "拘束"
                        : victim.m_21023_(Mhr.LAUNCHED.get()) ? "腾空"
                        : victim.m_21023_(Mhr.KNOCKDOWN.get()) ? "击倒"
                        : victim.m_21023_(Mhr.PARALYSIS.get()) ? "麻痹"
                        : victim.m_21023_(Mhr.ROAR_STUN.get()) ? "吼叫硬直" : "自由";
                String previousControl = targetControl.getOrDefault(id, "自由");
                // Reports a line only when health fell or the label changed. Going free → launched
                // reports distance 0 and records the start point. Moving 3 blocks and then turning
                // knocked down reports 3.00. Returning to free reports the distance and clears the
                // start point.
                if (victim.m_21223_() < before || !control.equals(previousControl)) {
                    double distance = reactionStart.containsKey(id)
                            ? victim.m_20182_().m_82554_(reactionStart.get(id)) : 0.0;
                    message(victim.m_7755_().getString() + "：扣血 "
                            + String.format(Locale.ROOT, "%.1f", Math.max(0, before - victim.m_21223_()))
                            + "；控制=" + control
                            + "；本次受控位移=" + String.format(Locale.ROOT, "%.2f", distance));
                    if (previousControl.equals("自由") && !control.equals("自由")) {
                        reactionStart.put(id, victim.m_20182_());
                    }
                    if (control.equals("自由")) {
                        reactionStart.remove(id);
                    }
                }
                targetHealth.put(id, victim.m_21223_());
                targetControl.put(id, control);
            }
        }
    }

    /**
     * Only the static members are used, so no instance is ever created.
     */
    private CreatureReview() {}
}
