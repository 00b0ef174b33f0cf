/*
 * Draws and drives a guild counter menu on a fixed 960 by 540 virtual canvas, scaled and centred
 * in the window, with pages for reception, quest ranks, quest lists, the current quest, parties
 * and chat. Quest, party and current-quest data are read from the menu's clientData tag on every
 * frame, so the lists follow whatever the server last synced. Each render rebuilds a list of
 * clickable rectangles, and the mouse, scroll and key handlers act only on that list and on the
 * selection state. Page changes, the confirm dialog and sheet flips run as timed animations, and
 * while any of them runs, or a server request is pending, input is ignored. Requests go out as
 * menu button ids, and the tick hook watches a revision counter in clientData to learn each
 * result.
 */
package dev.mhr.guild.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import dev.mhr.guild.GuildMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

public final class GuildScreen extends AbstractContainerScreen<GuildMenu> {
    /**
     * WHITE also switches on text shadow in text() and paragraph(), since both pass color == WHITE
     * as the shadow flag.
     */
    private static final int WHITE = 0xFFF5EFDB;
    private static final int INK = 0xFF30271F;

    /**
     * RANK and QUESTS are reached from a category choice; back() returns QUESTS to RANK and every
     * other page to RECEPTION.
     */
    private enum Page { RECEPTION, RANK, QUESTS, CURRENT, PARTIES, CHAT }

    /**
     * One list row: enabled decides grey text and whether activate() runs action, tint colours the
     * row's marker icon, and help fills the bottom message box while the row is selected.
     */
    private record Choice(Component label, Component help, boolean enabled, Runnable action, int tint) {}

    /**
     * Clickable rectangle in canvas units; contains is half-open, so a point on the right or
     * bottom edge misses.
     */
    private record Hit(float x, float y, float w, float h, Runnable action) {
        boolean contains(double px, double py) { return px >= x && py >= y && px < x + w && py < y + h; }
    }

    /**
     * Rebuilt on every render and cleared whenever a transition starts, so clicks only reach
     * controls drawn in the latest frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private Page page = Page.RECEPTION;
    /**
     * Category and star rank chosen on RECEPTION and RANK; quests() filters the catalog by both.
     */
    private String category = "village";
    private int rank = 1;
    /**
     * Index into the current choices() list; render resets it to 0 when the list shrinks below it.
     */
    private int selected;
    /**
     * 0 shows objectives and rewards on the sheet, 1 shows the description; a flip toggles it with
     * 1 - detailPage.
     */
    private int detailPage;
    /**
     * Button id awaiting yes or no in the confirm dialog, or -1 when no dialog is open;
     * dialogChoice is 0 for yes and 1 for no.
     */
    private int dialogButton = -1;
    private int dialogChoice;
    /**
     * Button id of the request sent to the server, or -1 when none is pending; revision holds
     * actionRevision as it was at sending, and waitTicks counts tick calls since.
     */
    private int waiting = -1;
    private int revision;
    private int waitTicks;
    /**
     * Row indexes remembered when leaving RECEPTION and RANK, so back() puts the cursor on the row
     * the user came from.
     */
    private int rootSelection;
    private int rankSelection;
    /**
     * Index and wall-clock time of the last row click, used to detect a double click within 350
     * ms.
     */
    private int lastClicked = -1;
    private long lastClickTime;
    /**
     * Uniform scale and offsets that fit the canvas into the window; set in m_7856_ and used both
     * to draw and to map mouse positions back to canvas units.
     */
    private float fit;
    private float ox;
    private float oy;

    /**
     * OPEN and IN fade content in, OUT and CLOSE fade it out, STILL is idle; OUT always chains
     * into IN with the page swapped in between.
     */
    private enum Motion { OPEN, STILL, OUT, IN, CLOSE }
    private Motion motion = Motion.OPEN;
    /**
     * Target page and row for the running OUT motion, applied when OUT ends.
     */
    private Page nextPage;
    private int nextSelection;
    private long motionAt = Util.m_137550_();
    private long cursorAt;
    private long dialogAt;
    /**
     * Start time of a sheet flip, or -1 when none runs; flipChanged records whether detailPage has
     * already been toggled during it.
     */
    private long flipAt = -1L;
    /**
     * Alpha multiplier applied by color() and faded() to everything drawn; render sets it
     * separately for each layer.
     */
    private float opacity = 1f;
    /**
     * Row position the highlight slides from, kept as a fraction so a slide can restart mid-way.
     */
    private float cursorFrom;
    private boolean dialogClosing;
    private boolean flipChanged;
    /**
     * Animation lengths in milliseconds, compared with differences of the same clock that sets
     * motionAt.
     */
    private static final int OPEN_MS = 210;
    private static final int OUT_MS = 100;
    private static final int IN_MS = 190;
    private static final int CLOSE_MS = 170;
    private static final int DIALOG_MS = 150;
    private static final int FLIP_MS = 260;
    /**
     * Message that overrides the selected row's help text; the empty component means none.
     */
    private Component feedback = Component.m_237119_();

    public GuildScreen(GuildMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    /**
     * Every key is prefixed with guild.mhr., so tr("claim") looks up guild.mhr.claim.
     */
    private Component tr(String key, Object... args) { return Component.m_237110_("guild.mhr." + key, args); }
    /**
     * Empty compound when no quest is current; callers use isEmpty() as the no-quest test.
     */
    private CompoundTag current() { return f_97732_.clientData.m_128469_("current"); }
    private List<CompoundTag> catalog() {
        return f_97732_.clientData.m_128437_("quests", Tag.TAG_COMPOUND).stream().map(v -> (CompoundTag)v).toList();
    }
    /**
     * Quests of the selected category with exactly the selected star count, in catalog order;
     * indexes here match choice indexes on the QUESTS page.
     */
    private List<CompoundTag> quests() {
        return catalog().stream().filter(q -> q.m_128461_("category").equals(category) && q.m_128451_("stars") == rank).toList();
    }
    private List<CompoundTag> parties() {
        return f_97732_.clientData.m_128437_("parties", Tag.TAG_COMPOUND).stream().map(v -> (CompoundTag)v).toList();
    }

    /**
     * Fraction of duration elapsed since start, clamped to 0..1; 50 ms into a 100 ms animation
     * gives 0.5, and any time before start gives 0.
     */
    private static float progress(long now, long start, int duration) {
        return Math.max(0f, Math.min(1f, (float)(now - start) / duration));
    }

    /**
     * Smoothstep, slow at both ends: ease(0.25) = 0.0625 * 2.5 = 0.15625 and ease(0.5) = 0.5.
     */
    private static float ease(float p) { return p * p * (3f - 2f * p); }

    /**
     * STILL returns 1 only to keep the division in progress() nonzero.
     */
    private int motionDuration() {
        return switch (motion) {
            case OPEN -> OPEN_MS;
            case OUT -> OUT_MS;
            case IN -> IN_MS;
            case CLOSE -> CLOSE_MS;
            default -> 1;
        };
    }

    /**
     * Content alpha for the current motion: 1 when STILL, falling from 1 to 0 for OUT and CLOSE,
     * rising from 0 to 1 for OPEN and IN.
     */
    private float visibility() {
        float p = ease(progress(Util.m_137550_(), motionAt, motionDuration()));
        return motion == Motion.STILL ? 1f : motion == Motion.OUT || motion == Motion.CLOSE ? 1f - p : p;
    }

    /**
     * True while a page motion runs, a request is pending, a sheet flip runs, or the dialog is
     * still opening or closing; an open, settled dialog does not lock input.
     */
    private boolean inputLocked() {
        return motion != Motion.STILL || waiting >= 0 || flipAt >= 0L
            || dialogButton >= 0 && (dialogClosing || progress(Util.m_137550_(), dialogAt, DIALOG_MS) < 1f);
    }

    private void enter(Page next) { enter(next, 0); }

    /**
     * Starts the fade-out only; page, selection and per-page state change in advanceAnimations
     * once OUT_MS has passed. Clearing hits stops clicks on the old page at once.
     */
    private void enter(Page next, int selection) {
        nextPage = next;
        nextSelection = selection;
        motion = Motion.OUT;
        motionAt = Util.m_137550_();
        hits.clear();
    }

    /**
     * Called from both render and the tick hook so transitions finish even when frames are sparse;
     * every change depends on elapsed time, so repeated calls at one moment do nothing extra.
     */
    private void advanceAnimations() {
        long now = Util.m_137550_();
        if (motion != Motion.STILL && now - motionAt >= motionDuration()) {
            // The real close runs only after the CLOSE fade ends; the overridden m_7379_ merely
            // starts that fade.
            if (motion == Motion.CLOSE) { super.m_7379_(); return; }
            if (motion == Motion.OUT) {
                // IN starts where OUT was due to end rather than at now, so a late frame shortens
                // the fade-in instead of delaying it.
                motionAt += OUT_MS;
                motion = Motion.IN;
                page = nextPage;
                selected = nextSelection;
                cursorFrom = selected;
                cursorAt = now;
                detailPage = 0;
                flipAt = -1L;
                lastClicked = -1;
                feedback = Component.m_237119_();
                hits.clear();
            } else {
                motion = Motion.STILL;
            }
        }
        // The dialog stays drawn while it shrinks and fades, and is removed only once DIALOG_MS
        // has passed.
        if (dialogClosing && now - dialogAt >= DIALOG_MS) {
            dialogButton = -1;
            dialogClosing = false;
        }
        if (flipAt >= 0L) {
            // The content switches at the midpoint, 130 ms, when sheet() has squeezed the front
            // sheet to its narrowest width.
            if (!flipChanged && now - flipAt >= FLIP_MS / 2) { detailPage = 1 - detailPage; flipChanged = true; }
            if (now - flipAt >= FLIP_MS) flipAt = -1L;
        }
    }

    @Override
    public void m_7379_() {
        // A second close request during the fade is ignored so the timer is not restarted.
        if (motion == Motion.CLOSE) return;
        motion = Motion.CLOSE;
        motionAt = Util.m_137550_();
        hits.clear();
    }

    /**
     * Slides the highlight from cursorFrom to selected over 120 ms; from row 2 to row 5, at 60 ms,
     * it gives 2 + 3 * 0.5 = 3.5.
     */
    private float cursor() {
        return cursorFrom + (selected - cursorFrom) * ease(progress(Util.m_137550_(), cursorAt, 120));
    }

    /**
     * Starting from the current in-between cursor value keeps the slide continuous when the
     * selection changes mid-animation.
     */
    private void select(int index) {
        cursorFrom = cursor();
        selected = index;
        cursorAt = Util.m_137550_();
        feedback = Component.m_237119_();
    }

    /**
     * Refused while input is locked or a dialog is open, so flips never overlap.
     */
    private void turnSheet() {
        if (inputLocked() || dialogButton >= 0) return;
        flipAt = Util.m_137550_();
        flipChanged = false;
        hits.clear();
    }

    /**
     * Only starts the closing animation; dialogButton is cleared later in advanceAnimations.
     */
    private void dismissDialog() {
        dialogClosing = true;
        dialogAt = Util.m_137550_();
        hits.clear();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Largest scale that fits both dimensions, with the spare space split evenly as margins; a
        // 1280 by 540 window gives fit 1, ox 160, oy 0, and 1920 by 1080 gives fit 2 with no
        // margins.
        fit = Math.min(f_96543_ / 960f, f_96544_ / 540f);
        ox = (f_96543_ - 960f * fit) / 2f;
        oy = (f_96544_ - 540f * fit) / 2f;
    }

    /**
     * Background and label hooks stay empty because m_88315_ draws the whole screen itself.
     */
    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {}

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {}

    @Override
    protected void m_181908_() {
        // A pending request is resolved when actionRevision in clientData differs from the value
        // send() saved; actionSuccess then gives the outcome.
        advanceAnimations();
        if (waiting < 0) return;
        if (f_97732_.clientData.m_128451_("actionRevision") != revision) {
            int action = waiting;
            waiting = -1;
            if (f_97732_.clientData.m_128471_("actionSuccess")) {
                // On success, ids below 1000 or from 2000 up close the screen; ids 1000 to 1999
                // keep it open and return to RECEPTION only when no quest is current anymore.
                if (action < 1000 || action >= 2000) m_7379_();
                else if (current().isEmpty()) enter(Page.RECEPTION);
            } else {
                // Failure messages by id: 1000 gives no_delivery, 1001 reward_space, 2000 and up
                // join_failed, any other accept_failed.
                feedback = tr(action == 1000 ? "no_delivery" : action == 1001 ? "reward_space" : action >= 2000 ? "join_failed" : "accept_failed");
            }
        } else if (++waitTicks > 100) {
            // Reached after more than 100 tick calls with no revision change; the request is given
            // up and a timeout message shown.
            waiting = -1;
            feedback = tr("request_timeout");
        }
    }

    /**
     * Does nothing while another request is pending or the client objects are absent, so this
     * screen has at most one request in flight.
     */
    private void send(int button) {
        if (waiting >= 0 || f_96541_ == null || f_96541_.f_91072_ == null) return;
        // Snapshot taken before sending so m_181908_ can recognise the server's reply by a change.
        revision = f_97732_.clientData.m_128451_("actionRevision");
        waiting = button;
        waitTicks = 0;
        // Confirming from the dialog closes it while the request runs.
        if (dialogButton >= 0) dismissDialog();
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, button);
    }

    /**
     * Opens the yes/no dialog for button with yes preselected; nothing is sent until activate()
     * runs with dialogChoice 0.
     */
    private void confirm(int button) {
        dialogButton = button;
        dialogChoice = 0;
        dialogClosing = false;
        dialogAt = Util.m_137550_();
        hits.clear();
    }

    /**
     * Built anew from clientData on each call, so size and order track the latest sync; actions
     * that leave a page first save selected into rootSelection or rankSelection.
     */
    private List<Choice> choices() {
        ArrayList<Choice> result = new ArrayList<>();
        if (page == Page.RECEPTION) {
            // The current-quest shortcut comes first only when a quest is active, shifting the
            // category rows down by one.
            if (!current().isEmpty()) result.add(new Choice(tr("current"), tr("help.current"), true, () -> enter(Page.CURRENT), 0xFFD5A846));
            for (String type : List.of("village", "training", "optional")) {
                // A category with no quests in the catalog is still listed, but disabled and with
                // the empty_category help.
                boolean available = catalog().stream().anyMatch(q -> q.m_128461_("category").equals(type));
                result.add(new Choice(tr("category." + type), tr(available ? "help." + type : "empty_category"),
                    available, () -> { rootSelection = selected; category = type; enter(Page.RANK); }, type.equals("optional") ? 0xFF49BAD0 : 0xFFD76626));
            }
            result.add(new Choice(tr("chat"), tr("help.chat"), f_97732_.npc >= 0, () -> { rootSelection = selected; enter(Page.CHAT); }, 0xFFD9D5BA));
            // Parties are offered only when some exist and no quest is current.
            if (!parties().isEmpty() && current().isEmpty())
                result.add(new Choice(tr("join_list"), tr("party_hint"), true, () -> { rootSelection = selected; enter(Page.PARTIES); }, 0xFF49BAD0));
        } else if (page == Page.RANK) {
            // Distinct star values of the category in ascending order; stars 3, 1, 3, 2 give rows
            // for 1, 2 and 3.
            List<Integer> ranks = catalog().stream().filter(q -> q.m_128461_("category").equals(category)).map(q -> q.m_128451_("stars")).distinct().sorted().toList();
            for (int stars : ranks) {
                // The label shows one star character per level.
                result.add(new Choice(tr("level", Component.m_237113_("\u2605".repeat(stars))), tr("help.rank"), true,
                    () -> { rankSelection = selected; rank = stars; enter(Page.QUESTS); }, 0xFFD76626));
            }
        } else if (page == Page.QUESTS) {
            for (CompoundTag q : quests()) {
                // Quest rows stay enabled so a blocked quest can explain itself: with a current
                // quest it reports already_accepted, a locked or cooling quest shows its questHelp
                // text, and only an unlocked quest with cooldown 0 opens the dialog.
                result.add(new Choice(Component.m_237115_(q.m_128461_("title")), questHelp(q), true, () -> {
                    if (!current().isEmpty()) feedback = tr("already_accepted");
                    else if (q.m_128471_("unlocked") && q.m_128451_("cooldown") == 0) confirm(q.m_128451_("button"));
                    else feedback = questHelp(q);
                }, q.m_128461_("kind").equals("gather") ? 0xFF60A151 : 0xFFD76626));
            }
        } else if (page == Page.PARTIES) {
            for (CompoundTag q : parties())
                result.add(new Choice(Component.m_237115_(q.m_128461_("title")), tr("party_hint"), q.m_128471_("unlocked"), () -> confirm(q.m_128451_("button")), 0xFF49BAD0));
        } else if (page == Page.CURRENT) {
            CompoundTag c = current();
            String state = c.m_128461_("state");
            // ready offers claim (1001), an active gather quest offers deliver (1000), and every
            // state also gets a leave row (1002), labelled dismiss when failed.
            if (state.equals("ready")) result.add(new Choice(tr("claim"), tr("state.ready"), true, () -> send(1001), 0xFFD5A846));
            else if (state.equals("active") && c.m_128461_("kind").equals("gather"))
                result.add(new Choice(tr("deliver"), tr("help.deliver"), true, () -> send(1000), 0xFF60A151));
            result.add(new Choice(tr(state.equals("failed") ? "dismiss" : "abandon"), tr("help.leave"), true, () -> confirm(1002), 0xFFD76626));
        }
        return result;
    }

    /**
     * Lock takes priority over cooldown; the cooldown value is passed to the translation as its
     * argument.
     */
    private Component questHelp(CompoundTag q) {
        if (!q.m_128471_("unlocked")) return tr("locked");
        if (q.m_128451_("cooldown") > 0) return tr("cooldown", q.m_128451_("cooldown"));
        return tr("help.quest");
    }

    /**
     * Tag shown on the sheet: the current quest on CURRENT, else the selected party or quest; an
     * out-of-range selection yields an empty tag, for which sheet() draws only the blank receipt.
     */
    private CompoundTag detail() {
        if (page == Page.CURRENT) return current();
        List<CompoundTag> list = page == Page.PARTIES ? parties() : quests();
        return selected >= 0 && selected < list.size() ? list.get(selected) : new CompoundTag();
    }

    /**
     * Draws the whole texture scaled into the rectangle, with blending on so texture alpha and the
     * shader colour both apply.
     */
    private void texture(GuiGraphics g, String name, int x, int y, int w, int h) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280411_(new ResourceLocation("mhr", "textures/gui/guild/" + name + ".png"), x, y, w, h, 0, 0, 1, 1, 1, 1);
    }

    private void color(GuiGraphics g, float r, float green, float b, float alpha) {
        g.m_280246_(r, green, b, alpha * opacity);
    }

    /**
     * Scales the alpha byte by opacity but never below 4; 0x99 (153) at opacity 0.5 gives
     * round(76.5) = 77.
     */
    private int faded(int color) {
        return color & 0x00FFFFFF | Math.max(4, Math.round((color >>> 24) * opacity)) << 24;
    }

    /**
     * The scale is the smaller of the height fit and the width fit, so text shrinks rather than
     * overflow; with line height 9, h 18 and a 150 wide label limited to 200, s = min(2, 1.33) =
     * 1.33. Centring offsets by half the unscaled width before scaling.
     */
    private void text(GuiGraphics g, Component c, float x, float y, float h, int maxWidth, int color, boolean center) {
        float s = Math.min(h / f_96547_.lineHeight, maxWidth / (float)Math.max(1, f_96547_.m_92852_(c)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        // Near-zero opacity skips the draw altogether.
        if (opacity > .015f)
            g.m_280614_(f_96547_, c, center ? -f_96547_.m_92852_(c) / 2 : 0, 0, faded(color), color == WHITE);
        g.m_280168_().m_85849_();
    }

    /**
     * Wraps at width / s in unscaled units so the scaled lines fill width; size 13 gives s of
     * about 1.44 and a wrap width of 232 for width 336. Only the first lines wrapped lines are
     * drawn.
     */
    private void paragraph(GuiGraphics g, Component c, int x, int y, int size, int width, int lines, int color) {
        float s = size / 9f;
        List<FormattedCharSequence> wrap = f_96547_.m_92923_(c, (int)(width / s));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        if (opacity > .015f)
            for (int i = 0; i < Math.min(lines, wrap.size()); i++) g.m_280649_(f_96547_, wrap.get(i), 0, i * (f_96547_.lineHeight + 2), faded(color), color == WHITE);
        g.m_280168_().m_85849_();
    }

    private void tint(GuiGraphics g, int rgb, float alpha) {
        color(g, (rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, alpha);
    }

    /**
     * Three-part row: fixed 22 wide caps with the middle stretched to w - 44; heading rows use the
     * texture set starting at 21, normal rows the set starting at 34.
     */
    private void row(GuiGraphics g, int x, int y, int w, int h, boolean chosen, boolean heading) {
        int start = heading ? 21 : 34;
        texture(g, "countermenucursor_" + start, x, y, 22, h);
        texture(g, "countermenucursor_" + (start + 1), x + 22, y, w - 44, h);
        texture(g, "countermenucursor_" + (start + 2), x + w - 22, y, 22, h);
        if (chosen && !heading) highlight(g, x, y, w, h);
        color(g, 1f, 1f, 1f, 1f);
    }

    /**
     * Pulses between 0.7 and 1.0 of full strength with a sine of the clock, layering a tinted
     * fill, a pattern repeated every 31 units and a bright outline; each layer's alpha goes
     * through color(), so it also fades with opacity.
     */
    private void highlight(GuiGraphics g, int x, int y, int w, int h) {
        float pulse = 0.85f + 0.15f * (float)Math.sin(Util.m_137550_() / 310D);
        color(g, 0.50f, 0.40f, 0.23f, 0.45f * pulse);
        texture(g, "countermenucursor_24", x, y, 22, h);
        texture(g, "countermenucursor_25", x + 22, y, w - 44, h);
        texture(g, "countermenucursor_26", x + w - 22, y, 22, h);
        color(g, 0.65f, 0.52f, 0.31f, 0.25f * pulse);
        for (int dx = 31; dx < w - 40; dx += 31) texture(g, "countermenucursor_19", x + dx, y + 7, 30, 12);
        color(g, 0.93f, 0.78f, 0.43f, pulse);
        texture(g, "countermenucursor_44", x, y, 22, h);
        texture(g, "countermenucursor_45", x + 22, y, w - 44, h);
        texture(g, "countermenucursor_46", x + w - 22, y, 22, h);
        color(g, 1f, 1f, 1f, 1f);
    }

    private void frame(GuiGraphics g, int x, int y, int w, int h) {
        // Nine-slice window: grid cell j * 3 + i takes texture id ids[j * 3 + i]; corners are 12
        // by 12, and edges and centre stretch to w - 24 and h - 24.
        int[] ids = {0, 1, 4, 2, 3, 5, 6, 7, 8};
        int[] xs = {x, x + 12, x + w - 12};
        int[] ys = {y, y + 12, y + h - 12};
        for (int j = 0; j < 3; j++) for (int i = 0; i < 3; i++)
            texture(g, "message_window_" + ids[j * 3 + i], xs[i], ys[j], i == 1 ? w - 24 : 12, j == 1 ? h - 24 : 12);
    }

    /**
     * Scales a 16 unit item render to size units and draws its count overlay in the same space.
     */
    private void item(GuiGraphics g, ItemStack stack, int x, int y, int size) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(size / 16f, size / 16f, 1f);
        g.m_280480_(stack, 0, 0);
        g.m_280370_(f_96547_, stack, 0, 0);
        g.m_280168_().m_85849_();
    }

    private void counterBackdrop(GuiGraphics g) {
        texture(g, "counter_background", 0, 0, 960, 540);
        color(g, 1f, 1f, 1f, 0.35f);
        texture(g, "receipt", 372, -12, 550, 530);
        color(g, 1f, 1f, 1f, 1f);
    }

    /**
     * Draws a back sheet tilted -2 degrees and a front sheet tilted 7 degrees, both pivoting near
     * canvas point 681, 270, then fills the front one in its local 550 by 540 coordinates.
     */
    private void sheet(GuiGraphics g, CompoundTag d) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(681f, 270f, 0f);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-2f));
        texture(g, "receipt", -278, -268, 556, 540);
        g.m_280168_().m_85849_();

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(688f, 267f, 0f);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(7f));
        // During a flip the horizontal scale goes from 1 at the start to 0.08 at the midpoint and
        // back to 1; p = 0.25 gives 0.08 + 0.92 * ease(0.5) = 0.54.
        if (flipAt >= 0L) {
            float p = progress(Util.m_137550_(), flipAt, FLIP_MS);
            g.m_280168_().m_85841_(0.08f + 0.92f * ease(Math.abs(2f * p - 1f)), 1f, 1f);
        }
        g.m_280168_().m_252880_(-275f, -270f, 0f);

        texture(g, "receipt", 0, 0, 550, 540);
        texture(g, "order_receipt_0", 25, 20, 260, 22);
        texture(g, "order_receipt_3", 285, 20, 240, 22);
        texture(g, "order_receipt_2", 24, 42, 2, 463);
        texture(g, "order_receipt_5", 524, 42, 2, 463);
        texture(g, "order_receipt_1", 25, 505, 260, 14);
        texture(g, "order_receipt_4", 285, 505, 240, 14);
        texture(g, "order_receipt_8", 43, 34, 465, 22);
        texture(g, "order_receipt_7", 500, 62, 18, 135);
        // An empty tag leaves just the blank receipt; the pose is still popped before returning so
        // the stack stays balanced.
        if (d.isEmpty()) { g.m_280168_().m_85849_(); return; }

        String kind = d.m_128461_("kind");
        texture(g, "type_" + kind, 237, 24, 78, 60);
        text(g, tr("kind." + kind), 275f, 83f, 16f, 420, INK, true);
        text(g, Component.m_237115_(d.m_128461_("title")), 275f, 107f, 21f, 440, INK, true);
        texture(g, "order_receipt_17", 46, 134, 456, 1);

        ListTag goals = d.m_128437_("goals", Tag.TAG_COMPOUND);
        int[] progress = d.m_128465_("progress");
        if (detailPage == 0) {
            texture(g, "landscape", 35, 165, 480, 133);
            // At most five objectives are shown; icons for non-gather goals sit 110 apart around x
            // 275, so three goals start at 110, 220 and 330.
            int count = Math.min(5, goals.size());
            if (kind.equals("gather")) texture(g, "delivery", 210, 198, 134, 134);
            else for (int i = 0; i < count; i++) {
                ResourceLocation id = ResourceLocation.m_135820_(goals.m_128728_(i).m_128461_("id"));
                if (id != null) g.m_280411_(new ResourceLocation("mhr", "textures/gui/notice_" + id.m_135815_() + ".png"),
                    275 - count * 55 + i * 110, 205, 106, 106, 0, 0, 1, 1, 1, 1);
            }
            for (int i = 0; i < count; i++) {
                CompoundTag goal = goals.m_128728_(i);
                // For gather quests the goal id names an item, otherwise an entity type; an
                // unparsable id leaves the name empty.
                ResourceLocation id = ResourceLocation.m_135820_(goal.m_128461_("id"));
                Component name = Component.m_237119_();
                if (id != null) name = kind.equals("gather") ? new ItemStack(ForgeRegistries.ITEMS.getValue(id)).m_41786_() : Component.m_237115_(ForgeRegistries.ENTITY_TYPES.getValue(id).m_20675_());
                // Progress entries missing from the array count as 0.
                text(g, tr("objective", name, i < progress.length ? progress[i] : 0, goal.m_128451_("count")), 60f, 332 + i * 17, 14f, 432, INK, false);
            }
            // Everything below the objectives moves down 17 units per shown goal.
            int y = 342 + count * 17;
            texture(g, "order_receipt_17", 46, y, 456, 1);
            text(g, tr("rewards"), 60f, y + 13, 14f, 135, INK, false);
            ListTag rewards = d.m_128437_("rewards", Tag.TAG_COMPOUND);
            // Up to eight reward icons in a row, 35 units apart.
            for (int i = 0; i < Math.min(8, rewards.size()); i++) item(g, ItemStack.m_41712_(rewards.m_128728_(i)), 194 + i * 35, y + 9, 25);
            // seconds is shown in whole minutes.
            text(g, tr("terms", d.m_128451_("seconds") / 60, d.m_128451_("faints")), 60f, y + 49, 14f, 430, INK, false);
            if (page == Page.CURRENT) text(g, tr("state." + d.m_128461_("state")), 60f, 489f, 13f, 430, INK, false);
        } else {
            // Second side: up to six lines of description, then all rewards in two columns 216
            // apart with 18 unit rows, so reward 3 lands at x 276, y 338.
            paragraph(g, Component.m_237115_(d.m_128461_("description")), 58, 157, 15, 425, 6, INK);
            text(g, tr("rewards"), 60f, 294f, 16f, 425, INK, false);
            ListTag rewards = d.m_128437_("rewards", Tag.TAG_COMPOUND);
            for (int i = 0; i < rewards.size(); i++) {
                ItemStack stack = ItemStack.m_41712_(rewards.m_128728_(i));
                text(g, tr("reward_item", stack.m_41786_(), stack.m_41613_()), 60 + i % 2 * 216, 320 + i / 2 * 18, 13f, 206, INK, false);
            }
            if (page == Page.CURRENT) {
                String state = d.m_128461_("state");
                // secondsLeft is split into minutes and seconds, so 125 becomes 2 and 5.
                if (state.equals("active")) text(g, tr("remaining", d.m_128451_("secondsLeft") / 60, d.m_128451_("secondsLeft") % 60, d.m_128451_("fainted"), d.m_128451_("faints")), 60f, 483f, 13f, 425, INK, false);
                else if (state.equals("failed")) text(g, tr("failure." + d.m_128461_("failure")), 60f, 483f, 13f, 425, 0xFF923F30, false);
            } else if (!d.m_128471_("unlocked")) {
                // Locked quests list their requirement keys under the notice, one per 14 unit
                // line.
                text(g, tr("locked"), 60f, 457f, 13f, 425, 0xFF923F30, false);
                int y = 480;
                for (var v : d.m_128437_("requires", Tag.TAG_STRING)) { text(g, Component.m_237115_(v.m_7916_()), 60f, y, 12f, 425, INK, false); y += 14; }
            }
        }
        g.m_280168_().m_85849_();
        // Page counter and flip keys are drawn in canvas coordinates with a z shift so they sit
        // above the sheet; their hit areas, a little larger than the key icons, both call
        // turnSheet.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 250f);
        text(g, Component.m_237113_((detailPage + 1) + " / 2"), 909f, 503f, 12f, 70, INK, true);
        texture(g, "key_a", 438, 203, 16, 16);
        texture(g, "key_d", 923, 275, 16, 16);
        g.m_280168_().m_85849_();
        hits.add(new Hit(426f, 191f, 36f, 38f, this::turnSheet));
        hits.add(new Hit(912f, 264f, 38f, 38f, this::turnSheet));
    }

    private record Prompt(String glyph, Component label, boolean enabled, Runnable action) {}

    /**
     * Lays out key prompts right-aligned to end at x 946 over a dark strip; disabled prompts are
     * drawn dimmed and get no hit area.
     */
    private void footer(GuiGraphics g, List<Choice> cs) {
        boolean available = !inputLocked();
        ArrayList<Prompt> prompts = new ArrayList<>();
        // Confirm is enabled when input is free and there is a dialog, the chat page, or an
        // enabled selected row.
        prompts.add(new Prompt("key_f", tr("control.confirm"), available && (dialogButton >= 0 || page == Page.CHAT || !cs.isEmpty() && cs.get(selected).enabled), this::activate));
        prompts.add(new Prompt("key_mouse_right", tr("control.back"), available, this::back));
        // The quest-cancel prompt exists only on RECEPTION and RANK without a dialog, and is
        // enabled only with a current quest.
        if (dialogButton < 0 && (page == Page.RECEPTION || page == Page.RANK))
            prompts.add(new Prompt("key_x", tr("control.cancel_quest"), available && !current().isEmpty(), () -> confirm(1002)));

        // Measure the whole bar first so it can be right-aligned.
        int total = 0;
        // Each prompt takes 20 for glyph and gap, its label width scaled to a 12 unit line height,
        // and 14 of spacing.
        for (Prompt p : prompts) total += 20 + (int)Math.ceil(f_96547_.m_92852_(p.label) * 12f / f_96547_.lineHeight) + 14;
        int x = 946 - total;
        g.m_280509_(x - 12, 509, 960, 540, faded(0x99000000));
        for (Prompt p : prompts) {
            int w = 20 + (int)Math.ceil(f_96547_.m_92852_(p.label) * 12f / f_96547_.lineHeight);
            color(g, 1f, 1f, 1f, p.enabled ? 1f : .45f);
            texture(g, p.glyph, x, 518, 16, 16);
            color(g, 1f, 1f, 1f, 1f);
            text(g, p.label, x + 20, 520f, 12f, w - 20, p.enabled ? WHITE : 0xFFA4A29B, false);
            // Hit areas reach 3 units past the prompt on each side.
            if (p.enabled) hits.add(new Hit(x - 3, 512f, w + 6, 26f, p.action));
            x += w + 14;
        }
    }

    /**
     * Draws in canvas space: the pose is offset by ox, oy and scaled by fit, so every coordinate
     * here and in hits is on the 960 by 540 canvas.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Advancing first means a page swapped in here is the one drawn in this frame.
        advanceAnimations();
        hits.clear();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ox, oy, 0f);
        g.m_280168_().m_85841_(fit, fit, 1f);
        float visible = visibility();
        opacity = 1f;
        color(g, 1f, 1f, 1f, 1f);
        // Quest and current pages draw the quest sheet instead of the translucent receipt
        // backdrop, sliding it in from the right by up to 110 units as visible rises.
        boolean paper = page == Page.QUESTS || page == Page.CURRENT;
        if (!paper) counterBackdrop(g);
        if (paper) {
            opacity = visible;
            color(g, 1f, 1f, 1f, 1f);
            texture(g, "counter_background", 0, 0, 960, 540);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(110f * (1f - visible), 12f * (1f - visible), 0f);
            sheet(g, detail());
            g.m_280168_().m_85849_();
        }

        opacity = visible;
        color(g, 1f, 1f, 1f, 1f);
        // The list layer is pushed far forward in z so it draws over the sheet.
        g.m_280168_().m_252880_(0f, 0f, 2000f);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(-30f * (1f - visible), 0f, 0f);
        texture(g, "lobby_common_0", 14, 10, 260, 54);
        texture(g, "countermenucursor_33", 25, 30, 23, 23);
        text(g, tr("counter_title"), 164f, 33f, 17f, 204, WHITE, true);

        List<Choice> cs = choices();
        // Guards against a stale index after the list shrank, for instance when a sync removes a
        // quest.
        if (selected >= cs.size()) { selected = 0; cursorFrom = 0f; }
        // Rows are shown in pages of eight; selected 11 gives first 8 and rows 8 to 15.
        int first = selected / 8 * 8;
        if (page == Page.QUESTS) {
            row(g, 14, 77, 350, 46, false, true);
            text(g, tr("category." + category), 62f, 82f, 15f, 270, INK, false);
            long done = quests().stream().filter(q -> q.m_128471_("completed")).count();
            text(g, tr("completion", done, quests().size()), 62f, 103f, 13f, 270, 0xFF6B600D, false);
        }
        int rowX = page == Page.QUESTS ? 20 : 23;
        int rowY = page == Page.QUESTS ? 136 : 96;
        int rowWidth = page == Page.QUESTS ? 407 : 222;
        for (int i = first; i < Math.min(first + 8, cs.size()); i++) row(g, rowX, rowY + (i - first) * 33, rowWidth, 25, false, false);
        // The sliding cursor is clamped to the visible page so the highlight never leaves it while
        // crossing a page boundary.
        if (!cs.isEmpty()) highlight(g, rowX, rowY + Math.round((Math.max(first, Math.min(first + 7, cursor())) - first) * 33f), rowWidth, 25);
        for (int i = first; i < Math.min(first + 8, cs.size()); i++) {
            Choice c = cs.get(i);
            int x = page == Page.QUESTS ? 20 : 23;
            int y = (page == Page.QUESTS ? 136 : 96) + (i - first) * 33;
            int w = page == Page.QUESTS ? 407 : 222;
            tint(g, c.tint, 1f);
            texture(g, "countermenucursor_40", x - 2, y + 1, 23, 23);
            texture(g, "countermenucursor_33", x + 3, y + 6, 13, 13);
            color(g, 1f, 1f, 1f, 1f);
            text(g, c.label, x + 32, y + 6, 14f, w - 49, c.enabled ? WHITE : 0xFFAAA79B, false);
            // Indexes match because QUESTS choices are built from quests() in the same order.
            if (page == Page.QUESTS && quests().get(i).m_128471_("completed"))
                texture(g, "countermenucursor_42", x + w - 28, y + 5, 17, 15);
            int index = i;
            // A click selects the row; a second click on the same, still selected row within 350
            // ms also activates it.
            hits.add(new Hit(x, y, w, 25f, () -> {
                long now = System.currentTimeMillis();
                boolean activate = selected == index && lastClicked == index && now - lastClickTime < 350L;
                select(index);
                lastClicked = index;
                lastClickTime = now;
                if (activate) activate();
            }));
        }
        g.m_280168_().m_85849_();

        // Help priority: pending-request message, then feedback, then the page or row help.
        Component help = page == Page.CHAT ? tr("chat.line") : page == Page.RANK ? tr("help.rank") : cs.isEmpty() ? tr("empty_category") : cs.get(selected).help;
        if (waiting >= 0) help = tr("request_wait");
        else if (!feedback.equals(Component.m_237119_())) help = feedback;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 8f * (1f - visible), 0f);
        frame(g, 14, 470, 362, 64);
        paragraph(g, help, 27, 479, 13, 336, 3, WHITE);
        g.m_280168_().m_85849_();

        // The dialog drops all hits drawn so far, so the list underneath can't be clicked; only
        // its two buttons and the footer added afterwards respond.
        if (dialogButton >= 0) {
            hits.clear();
            float p = ease(progress(Util.m_137550_(), dialogAt, DIALOG_MS));
            // reveal rises while opening and falls while closing; the dialog scales from 0.94 to 1
            // about its centre.
            float reveal = dialogClosing ? 1f - p : p;
            opacity = visible * reveal;
            color(g, 1f, 1f, 1f, 1f);
            g.m_280509_(0, 0, 960, 540, faded(0x88000000));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(480f, 268f, 0f);
            g.m_280168_().m_85841_(.94f + .06f * reveal, .94f + .06f * reveal, 1f);
            g.m_280168_().m_252880_(-480f, -268f, 0f);
            frame(g, 270, 195, 420, 146);
            paragraph(g, tr(dialogButton == 1002 ? "confirm_leave_prompt" : "confirm_accept_prompt"), 298, 217, 16, 364, 3, WHITE);
            row(g, 309, 295, 140, 27, dialogChoice == 0, false);
            row(g, 506, 295, 140, 27, dialogChoice == 1, false);
            text(g, tr("yes"), 379f, 301f, 15f, 120, WHITE, true);
            text(g, tr("no"), 576f, 301f, 15f, 120, WHITE, true);
            g.m_280168_().m_85849_();
            hits.add(new Hit(309f, 295f, 140f, 27f, () -> { dialogChoice = 0; activate(); }));
            hits.add(new Hit(506f, 295f, 140f, 27f, () -> { dialogChoice = 1; activate(); }));
        }
        opacity = visible;
        color(g, 1f, 1f, 1f, 1f);
        // Drawn last so its hits are added after any dialog cleared the list.
        footer(g, cs);
        opacity = 1f;
        color(g, 1f, 1f, 1f, 1f);
        g.m_280168_().m_85849_();
    }

    /**
     * With a dialog, yes sends its button and no closes it; on CHAT confirm just goes back;
     * otherwise the selected enabled row's action runs against a freshly built list.
     */
    private void activate() {
        if (inputLocked()) return;
        if (dialogButton >= 0) {
            if (dialogChoice == 0) send(dialogButton); else dismissDialog();
        } else if (page == Page.CHAT) back();
        else {
            List<Choice> cs = choices();
            if (selected >= 0 && selected < cs.size() && cs.get(selected).enabled) cs.get(selected).action.run();
        }
    }

    /**
     * Closes a dialog first; from RECEPTION closes the screen; QUESTS returns to RANK at
     * rankSelection; any other page returns to RECEPTION at rootSelection.
     */
    private void back() {
        if (inputLocked()) return;
        if (dialogButton >= 0) dismissDialog();
        else if (page == Page.RECEPTION) m_7379_();
        else if (page == Page.QUESTS) enter(Page.RANK, rankSelection);
        else enter(Page.RECEPTION, rootSelection);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Every click is consumed; mouse positions are mapped back to canvas units with (x - ox) /
        // fit, and only the first matching hit runs.
        if (inputLocked()) return true;
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) { back(); return true; }
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return true;
        double px = (x - ox) / fit;
        double py = (y - oy) / fit;
        if (waiting >= 0) return true;
        // Iterate over a copy because a hit action may clear the list.
        for (Hit hit : List.copyOf(hits)) if (hit.contains(px, py)) { hit.action.run(); break; }
        return true;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Scrolling down, a negative delta, moves to the next row.
        move(delta < 0 ? 1 : -1);
        return true;
    }

    /**
     * In a dialog any step toggles yes and no; otherwise selection wraps with floorMod, so 0 - 1
     * in a list of 5 gives 4. Resetting lastClicked stops a scroll between two clicks counting as
     * a double click.
     */
    private void move(int step) {
        if (inputLocked()) return;
        if (dialogButton >= 0) { dialogChoice = 1 - dialogChoice; return; }
        int size = choices().size();
        if (size > 0) select(Math.floorMod(selected + step, size));
        lastClicked = -1;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Every key is consumed, even while input is locked.
        if (inputLocked()) return true;
        if (key == GLFW.GLFW_KEY_ESCAPE) { back(); return true; }
        // W/S and arrows move, A/D and left/right toggle the dialog choice or flip the sheet on
        // sheet pages, F and Enter confirm, and X asks to leave the current quest from RECEPTION
        // or RANK.
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_W) move(-1);
        else if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_S) move(1);
        else if (key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_D || key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
            if (dialogButton >= 0) dialogChoice = 1 - dialogChoice;
            else if (page == Page.QUESTS || page == Page.CURRENT) turnSheet();
        }
        else if (key == GLFW.GLFW_KEY_F || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) activate();
        else if (key == GLFW.GLFW_KEY_X && dialogButton < 0 && (page == Page.RECEPTION || page == Page.RANK) && !current().isEmpty()) confirm(1002);
        return true;
    }
}
