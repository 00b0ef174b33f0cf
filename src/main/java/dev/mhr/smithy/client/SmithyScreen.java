/*
 * Runs the client side of a smithy menu. It draws a pannable, zoomable recipe tree, a detail panel
 * with a rotatable model preview and a scrollable material list, forge and upgrade buttons, and an
 * optional sidebar listing the inventory. Clicks, drags and scrolls become numeric ids that send()
 * turns into SmithyNetwork requests for the server. Each tick the screen reads the menu's recipes,
 * selection and status back and updates button states. m_7856_ recomputes the layout and rebuilds
 * every widget, and it runs again when the bag toggles or the recipe list changes. Static fields
 * carry the kind, search text, selected recipe and tree view from one opening of the screen to the
 * next.
 */
package dev.mhr.smithy.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mhr.armor.HunterArmor;
import dev.mhr.armor.client.ArmorClient;
import dev.mhr.equipment.Sharpness;
import dev.mhr.smithy.SmithyMenu;
import dev.mhr.smithy.SmithyNetwork;
import dev.mhr.smithy.SmithyRecipe;
import dev.mhr.weapon.HuntingWeaponItem;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class SmithyScreen extends AbstractContainerScreen<SmithyMenu> {
    private static final String[] SERIES = {"khezu", "tigrex", "valstrax"};
    /**
     * Static, so these values outlive the screen instance: m_7861_ writes them when the screen
     * closes and the next instance starts from them.
     */
    private static String rememberedKind = "greatsword";
    private static String rememberedSeries = "";
    private static String rememberedRecipe = "";
    private static String rememberedSearch = "";
    private static double savedPanX = 18;
    private static double savedPanY = 18;
    private static double savedZoom = 0.8D;
    /**
     * Per-instance view state, seeded from the remembered statics. In yaw, pitch and modelZoom the
     * preview rotation is kept in degrees and its scale as a factor.
     */
    private String kind = rememberedKind;
    private String series = rememberedSeries;
    private double panX = savedPanX;
    private double panY = savedPanY;
    private double zoom = savedZoom;
    private double yaw = 25;
    private double pitch = -12;
    private double modelZoom = 1;
    private boolean backpack;
    /**
     * treeDrag and modelDrag say which area the current left press started in. moved turns true
     * once the pointer has left the press point by more than 3 pixels, which separates a click
     * from a drag.
     */
    private boolean treeDrag;
    private boolean modelDrag;
    private boolean moved;
    private boolean restored;
    private boolean typeOpen;
    private double pressX;
    private double pressY;
    /**
     * Recipe index under the pointer when a tree press began. It is selected on release only if
     * the pointer never moved, and -1 means none.
     */
    private int pendingNode = -1;
    private int listScroll;
    private int infoScroll;
    /**
     * Layout values relative to the panel origin (f_97735_, f_97736_). Every call to m_7856_
     * recomputes them.
     */
    private int sideWidth;
    private int detailX;
    private int detailWidth;
    private int treeX;
    private int treeY;
    private int treeWidth;
    private int treeHeight;
    private int previewY;
    private int previewHeight;
    private int materialsTop;
    private int materialsBottom;
    private int actionsY;
    /**
     * Lets refresh() notice a change of the menu's selection and reset the material scroll.
     */
    private int lastSelection = -1;
    private Button craft;
    private Button upgrade;
    private Button great;
    private Button dual;
    private Button longsword;
    private Button armor;
    private Button typeButton;
    private EditBox search;
    /**
     * Caches the bounding box of each baked model. It is keyed by object identity, so the quads of
     * a given model are scanned only once.
     */
    private final Map<BakedModel, float[]> bounds = new IdentityHashMap<>();
    /**
     * Recipe list as of the last init. m_181908_ compares it with the menu's list and rebuilds the
     * screen when they differ.
     */
    private List<SmithyRecipe> recipeSnapshot = List.of();

    public SmithyScreen(SmithyMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    /**
     * Builds a translatable component under the gui.mhr.smithy. prefix. The node-state strings and
     * kind names are also passed through it as keys.
     */
    private Component tr(String key) {
        return Component.m_237115_("gui.mhr.smithy." + key);
    }

    /**
     * A recipe is labelled with the hover name of its first preview stack.
     */
    private Component routeName(SmithyRecipe r) {
        return r.preview(0).m_41786_();
    }

    /**
     * Stage 0 and 1 use fixed keys; later stages show stage + 1, so stage 2 displays rank 3.
     */
    private Component rank(SmithyRecipe r) {
        return r.stage() < 2
                ? tr(r.stage() == 0 ? "rank_one" : "rank_two")
                : Component.m_237110_("gui.mhr.smithy.rank_number", r.stage() + 1);
    }

    /**
     * Maps a numeric action id to a server request. 0 up to the recipe count selects recipe id,
     * 1001 forges, 1002 upgrades, 1100 toggles, 2000–2035 inserts inventory slot id - 2000 (2007
     * gives slot 7), and 3000–3001 returns input slot id - 3000. Any other id sends nothing.
     */
    private void send(int id) {
        // Nothing is sent when f_96541_ or its m_91403_() result is null.
        if (this.f_96541_ == null || this.f_96541_.m_91403_() == null) return;
        SmithyNetwork.Operation operation = SmithyNetwork.Operation.SELECT;
        int slot = 0;
        SmithyRecipe recipe = this.f_97732_.selected();
        // The recipe range is tested first, so every non-select operation falls through to the
        // currently selected recipe.
        if (id >= 0 && id < this.f_97732_.recipes().size()) {
            operation = SmithyNetwork.Operation.SELECT;
            recipe = this.f_97732_.recipes().get(id);
        } else if (id == 1001) operation = SmithyNetwork.Operation.FORGE;
        else if (id == 1002) operation = SmithyNetwork.Operation.UPGRADE;
        else if (id == 1100) operation = SmithyNetwork.Operation.TOGGLE;
        else if (id >= 2000 && id < 2036) {
            operation = SmithyNetwork.Operation.INSERT;
            slot = id - 2000;
        } else if (id >= 3000 && id < 3002) {
            operation = SmithyNetwork.Operation.RETURN;
            slot = id - 3000;
        } else return;
        // With no recipe selected, no request goes out, even for forge or upgrade.
        if (recipe != null)
            SmithyNetwork.CHANNEL.sendToServer(new SmithyNetwork.Request(
                    this.f_97732_.f_38840_, operation, recipe.id(), slot));
    }

    /**
     * Coordinates are relative to the panel origin. Registering through m_142416_ makes the button
     * both drawn and clickable, and m_169413_ in m_7856_ removes it again on rebuild.
     */
    private Button button(int x, int y, int w, int h, Component text, Button.OnPress action) {
        return this.m_142416_(Button
                .m_253074_(text, action)
                .m_252987_(this.f_97735_ + x, this.f_97736_ + y, w, h)
                .m_253136_());
    }

    @Override
    protected void m_7856_() {
        // Panel width stays between 306 and 860 and its height is at least 218, each 12 below the
        // screen size when it fits. A 1000×500 screen gives 860×488.
        this.f_97726_ = Math.max(306, Math.min(860, this.f_96543_ - 12));
        this.f_97727_ = Math.max(218, this.f_96544_ - 12);
        super.m_7856_();
        // Clears the widgets of any earlier init, so m_7856_ can be called again to rebuild after
        // a layout change.
        this.m_169413_();
        this.sideWidth = backpack ? 132 : 0;
        // With the 860×488 panel and the bag closed: detailWidth 176, detailX 677, treeX 8,
        // treeWidth 663, treeHeight 406.
        this.detailWidth = f_97726_ >= 540 ? 176 : 136;
        this.detailX = f_97726_ - detailWidth - 7;
        this.treeX = backpack ? sideWidth + 12 : 8;
        this.treeY = 59;
        this.treeWidth = detailX - treeX - 6;
        this.treeHeight = f_97727_ - treeY - 23;
        this.previewY = 55;
        // The preview takes half of the height left over after 150 pixels, clamped to 48..220. A
        // height of 488 gives 169.
        this.previewHeight = Math.max(48, Math.min(220, (f_97727_ - 150) / 2));
        this.actionsY = f_97727_ - 29;
        // The material list fills the space between the stats row under the preview and a status
        // line above the action buttons.
        this.materialsTop = previewY + previewHeight + 31;
        this.materialsBottom = actionsY - 17;

        // The label is the translated kind followed by an arrow, and pressing it flips the
        // dropdown open or shut.
        typeButton = button(
                8,
                30,
                96,
                20,
                tr(kind).m_6881_().m_130946_("  ▾"),
                b -> dropdown(!typeOpen));
        int sx = 108;
        // The search box stretches up to the center and bag buttons, with a minimum width of 25.
        int sw = Math.max(25, detailX - sx - 94);
        search = this.m_142416_(new EditBox(this.f_96547_, this.f_97735_ + sx, this.f_97736_ + 32, sw, 16, tr("search")));
        search.m_94199_(50);
        search.m_94144_(rememberedSearch);
        search.m_257771_(tr("search"));
        // Keeps rememberedSearch up to date on every edit, not just on close.
        search.m_94151_(q -> rememberedSearch = q);
        button(detailX - 88, 30, 38, 20, tr("center"), b -> centerTree());
        // Opening the sidebar changes treeX and treeWidth, so the whole layout is rebuilt through
        // m_7856_.
        button(detailX - 48, 30, 42, 20, tr(backpack ? "close_bag" : "bag"), b -> {
            backpack = !backpack;
            typeOpen = false;
            m_7856_();
        });
        // Restores the preview's initial yaw, pitch and zoom.
        button(detailX + detailWidth - 39, 32, 32, 18, tr("reset"), b -> {
            yaw = 25;
            pitch = -12;
            modelZoom = 1;
        });
        // The upgrade button takes the leftover width, so the pair fills the row when detailWidth
        // - 18 is odd.
        int actionWidth = (detailWidth - 18) / 2;
        craft = button(detailX + 7, actionsY, actionWidth, 20, tr("forge"), b -> send(1001));
        upgrade = button(detailX + 11 + actionWidth, actionsY, detailWidth - 18 - actionWidth, 20, tr("upgrade"), b -> send(1002));

        // The four kind buttons sit in a column under typeButton. Their f_93624_ flag follows
        // typeOpen here and in dropdown().
        great = button(8, 51, 96, 20, tr("greatsword"), b -> {
            dropdown(false);
            category("greatsword");
        });
        dual = button(8, 71, 96, 20, tr("dual_blades"), b -> {
            dropdown(false);
            category("dual_blades");
        });
        longsword = button(8, 91, 96, 20, tr("longsword"), b -> {
            dropdown(false);
            category("longsword");
        });
        armor = button(8, 111, 96, 20, tr("armor"), b -> {
            dropdown(false);
            category("armor");
        });
        great.f_93624_ = typeOpen;
        dual.f_93624_ = typeOpen;
        longsword.f_93624_ = typeOpen;
        armor.f_93624_ = typeOpen;
        // The series filter is cleared on every init, including bag toggles.
        series = "";
        recipeSnapshot = f_97732_.recipes();
        // restored makes the remembered selection and initial centering run only once per
        // instance. Later rebuilds keep the current selection and view.
        if (!restored) {
            restored = true;
            selectRemembered();
            // A remembered recipe keeps the saved pan and zoom; with none, the tree is fitted to
            // the panel instead.
            if (rememberedRecipe.isEmpty()) centerTree();
        }
        refresh();
    }

    /**
     * First looks for the remembered recipe id among recipes of the current kind or "common".
     * Failing that, it takes the first recipe of the current kind. Selection goes through a server
     * request, and with no match nothing is sent.
     */
    private void selectRemembered() {
        List<SmithyRecipe> rs = f_97732_.recipes();
        for (int i = 0; i < rs.size(); i++)
            if (rs.get(i).id().toString().equals(rememberedRecipe)
                    && (rs.get(i).kind().equals(kind) || rs.get(i).kind().equals("common"))) {
                send(i);
                return;
            }
        for (int i = 0; i < rs.size(); i++)
            if (rs.get(i).kind().equals(kind)) {
                send(i);
                return;
            }
    }

    /**
     * Switching kind also resets the sidebar scroll, requests selection of the first recipe of the
     * new kind if there is one, and refits the tree.
     */
    private void category(String value) {
        kind = value;
        typeButton.m_93666_(tr(kind).m_6881_().m_130946_("  ▾"));
        listScroll = 0;
        List<SmithyRecipe> rs = f_97732_.recipes();
        for (int i = 0; i < rs.size(); i++)
            if (rs.get(i).kind().equals(kind)) {
                send(i);
                break;
            }
        centerTree();
        refresh();
    }

    /**
     * Returns indices into the menu's recipe list, in list order. A recipe shows when its kind
     * matches or is "common", and a non-common recipe must also match series when series is set.
     * If the lowercased query is non-blank, the recipe's preview name or translated series must
     * contain it as well.
     */
    private List<Integer> visibleNodes() {
        List<SmithyRecipe> rs = f_97732_.recipes();
        List<Integer> ids = new ArrayList<>();
        String q = search == null ? "" : search.m_94155_().toLowerCase(Locale.ROOT);
        for (int i = 0; i < rs.size(); i++) {
            SmithyRecipe r = rs.get(i);
            if ((!r.kind().equals(kind) && !r.kind().equals("common"))
                    || (!r.kind().equals("common")
                    && !series.isEmpty()
                    && !series.equals(r.series())))
                continue;
            // A query of only whitespace counts as blank and filters nothing.
            if (q.isBlank()
                    || r.preview(0).m_41786_().getString().toLowerCase(Locale.ROOT).contains(q)
                    || tr(r.series()).getString().toLowerCase(Locale.ROOT).contains(q)) ids.add(i);
        }
        return ids;
    }

    private int row(SmithyRecipe r) {
        return r.row();
    }

    /**
     * Tree positions are in unscaled units: columns 136 apart starting at 12, rows 80 apart
     * starting at 22, and nodes 106×48. Column 2, row 1 sits at (284, 102).
     */
    private double nx(SmithyRecipe r) {
        return 12 + r.column() * 136;
    }

    private double ny(SmithyRecipe r) {
        return 22 + row(r) * 80;
    }

    /**
     * Measures the visible nodes' extent, at least 120×80. It picks the zoom that fits that extent
     * in the tree area minus margins, clamped to 0.25..1, and centers it. With extent 680×262 in a
     * 663×406 area, zoom = min(651/680, 398/262) ≈ 0.957, panX ≈ 6 and panY ≈ 77.6.
     */
    private void centerTree() {
        List<SmithyRecipe> rs = f_97732_.recipes();
        double w = 120, h = 80;
        for (int i : visibleNodes()) {
            w = Math.max(w, nx(rs.get(i)) + 120);
            h = Math.max(h, ny(rs.get(i)) + 64);
        }
        zoom = Math.max(0.25, Math.min(1, Math.min((treeWidth - 12) / w, (treeHeight - 8) / h)));
        panX = (treeWidth - w * zoom) / 2;
        panY = (treeHeight - h * zoom) / 2;
    }

    /**
     * Uses the m_21205_() stack unless it is not a HuntingWeaponItem, in which case it uses
     * m_21206_(). The first recipe that represents that stack is selected, its kind is adopted
     * unless it is "common", the filters are cleared, and the view is set at zoom 1 around that
     * node. With no match, the tree is fitted instead.
     */
    private void locateEquipped() {
        ItemStack held = f_96541_.f_91074_.m_21205_();
        if (!(held.m_41720_() instanceof HuntingWeaponItem))
            held = f_96541_.f_91074_.m_21206_();
        List<SmithyRecipe> rs = f_97732_.recipes();
        for (int i = 0; i < rs.size(); i++) {
            SmithyRecipe r = rs.get(i);
            if (r.represents(held)) {
                if (!r.kind().equals("common"))
                    kind = r.kind();
                series = "";
                search.m_94144_("");
                send(i);
                zoom = 1;
                panX = treeWidth / 2.0 - (nx(r) + 52);
                panY = treeHeight / 2.0 - (ny(r) + 22);
                refresh();
                return;
            }
        }
        centerTree();
    }

    /**
     * True when any inventory slot or either of the two input slots holds item w at exactly the
     * given stage.
     */
    private boolean has(Item w, int stage) {
        for (int i = 0; i < f_97732_.inventory.m_6643_(); i++) {
            ItemStack s = f_97732_.inventory.m_8020_(i);
            if (s.m_150930_(w) && SmithyRecipe.stage(s) == stage) return true;
        }
        for (int i = 0; i < 2; i++) {
            ItemStack s = f_97732_.inputs.m_8020_(i);
            if (s.m_150930_(w) && SmithyRecipe.stage(s) == stage) return true;
        }
        return false;
    }

    /**
     * True when any inventory slot or either input slot holds the result this recipe represents.
     */
    private boolean owns(SmithyRecipe r) {
        for (int i = 0; i < f_97732_.inventory.m_6643_(); i++)
            if (r.represents(f_97732_.inventory.m_8020_(i))) return true;
        for (int i = 0; i < 2; i++)
            if (r.represents(f_97732_.inputs.m_8020_(i))) return true;
        return false;
    }

    /**
     * Checks the inventory and only the first input slot for a stack this recipe accepts as its
     * base.
     */
    private boolean hasInput(SmithyRecipe r) {
        for (int i = 0; i < f_97732_.inventory.m_6643_(); i++)
            if (r.accepts(f_97732_.inventory.m_8020_(i))) return true;
        return r.accepts(f_97732_.inputs.m_8020_(0));
    }

    /**
     * Checks are ordered: owned wins over everything, needs_base applies only to recipes that need
     * an input and are not direct, then each cost is compared with the menu's owned count. The
     * returned string is also a translation key and the switch key for node colors in graph().
     */
    private String nodeState(SmithyRecipe r) {
        if (owns(r)) return "owned";
        boolean direct = r.direct();
        if (r.needsInput() && !direct && !hasInput(r)) return "needs_base";
        for (SmithyRecipe.Cost c : r.payment(direct))
            if (f_97732_.owned(c) < c.count()) return "needs_materials";
        return "available";
    }

    /**
     * Besides showing or hiding the kind buttons, it cancels any drag and pending node selection
     * so an earlier press can't act on release. Opening it also takes focus from the search box.
     */
    private void dropdown(boolean open) {
        typeOpen = open;
        great.f_93624_ = open;
        dual.f_93624_ = open;
        longsword.f_93624_ = open;
        armor.f_93624_ = open;
        treeDrag = false;
        modelDrag = false;
        pendingNode = -1;
        if (open) search.m_93692_(false);
    }

    /**
     * A recipe can be forged directly when it is direct or needs no base item.
     */
    private boolean canCraft(SmithyRecipe r) {
        return r != null && (r.direct() || !r.needsInput());
    }

    /**
     * Both columns apply when a recipe can be forged directly and also upgraded from a base item.
     */
    private boolean bothActions(SmithyRecipe r) {
        return canCraft(r) && r.needsInput();
    }

    /**
     * The button of the current kind is disabled through f_93623_. Forge and upgrade follow
     * menu.canForge with direct true and false.
     */
    private void refresh() {
        SmithyRecipe r = f_97732_.selected();
        great.f_93623_ = !kind.equals("greatsword");
        dual.f_93623_ = !kind.equals("dual_blades");
        longsword.f_93623_ = !kind.equals("longsword");
        armor.f_93623_ = !kind.equals("armor");
        craft.f_93623_ = r != null && f_97732_.canForge(r, true);
        upgrade.f_93623_ = r != null && f_97732_.canForge(r, false);
        if (lastSelection != f_97732_.selection()) {
            lastSelection = f_97732_.selection();
            infoScroll = 0;
        }
    }

    /**
     * An equals() mismatch with the snapshot rebuilds the whole screen, which also takes a new
     * snapshot.
     */
    @Override
    public void m_181908_() {
        super.m_181908_();
        if (!recipeSnapshot.equals(f_97732_.recipes())) m_7856_();
        refresh();
    }

    /**
     * Draws, in order, a dark outline, a one-pixel edge ring in the given color, the fill, and
     * then a light top line and a darker left line over the fill.
     */
    private void bevel(GuiGraphics g, int x, int y, int w, int h, int fill, int edge) {
        g.m_280509_(x, y, x + w, y + h, 0xFF141210);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, edge);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, fill);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 3, 0xFFAAA49A);
        g.m_280509_(x + 2, y + 3, x + 3, y + h - 2, 0xFF706B62);
    }

    /**
     * Tiles a 64×64 texture over the rectangle under a scissor, so the last row and column are
     * clipped. A width of 663 takes 11 tiles across.
     */
    private void texture(GuiGraphics g, int x, int y, int w, int h, String name) {
        g.m_280588_(x, y, x + w, y + h);
        ResourceLocation tex = new ResourceLocation("mhr", "textures/gui/" + name + ".png");
        for (int yy = y; yy < y + h; yy += 64)
            for (int xx = x; xx < x + w; xx += 64)
                g.m_280163_(tex, xx, yy, 0.0F, 0.0F, 64, 64, 64, 64);
        g.m_280618_();
    }

    /**
     * When the text is wider than max, it is cut to fit max minus the width of ".." and ".." is
     * appended.
     */
    private void text(GuiGraphics g, Component c, int x, int y, int max, int color) {
        String s = c.getString();
        if (f_96547_.m_92895_(s) > max) s = f_96547_.m_92834_(s, Math.max(0, max - f_96547_.m_92895_("..")))
                + "..";
        g.m_280056_(f_96547_, s, x, y, color, false);
    }

    /**
     * Tests whether a point lies in a panel-relative rectangle, half-open on the right and bottom
     * edges.
     */
    private boolean inside(double x, double y, int rx, int ry, int w, int h) {
        return x >= f_97735_ + rx && x < f_97735_ + rx + w
                && y >= f_97736_ + ry && y < f_97736_ + ry + h;
    }

    /**
     * Undoes pan and zoom to get tree units, then returns the first visible node whose 106×48 box
     * holds the point. With a point 100 pixels into the tree, panX 6 and zoom 0.5, wx = 188.
     * Points outside the tree area give -1.
     */
    private int nodeAt(double x, double y) {
        if (!inside(x, y, treeX, treeY, treeWidth, treeHeight)) return -1;
        double wx = (x - f_97735_ - treeX - panX) / zoom;
        double wy = (y - f_97736_ - treeY - panY) / zoom;
        List<SmithyRecipe> rs = f_97732_.recipes();
        for (int i : visibleNodes()) {
            SmithyRecipe r = rs.get(i);
            if (wx >= nx(r) && wx < nx(r) + 106 && wy >= ny(r) && wy < ny(r) + 48) return i;
        }
        return -1;
    }

    private void graph(GuiGraphics g) {
        int x = f_97735_ + treeX;
        int y = f_97736_ + treeY;
        texture(g, x, y, treeWidth, treeHeight, "smithy_canvas");
        g.m_280588_(x, y, x + treeWidth, y + treeHeight);
        // Grid dots every 24 units scaled by zoom start at pan modulo the spacing, so they scroll
        // with the tree.
        double grid = 24 * zoom;
        for (double xx = x + panX % grid; xx < x + treeWidth; xx += grid)
            for (double yy = y + panY % grid; yy < y + treeHeight; yy += grid)
                g.m_280509_((int) xx, (int) yy, (int) xx + 1, (int) yy + 1, 0xFF464039);
        g.m_280168_().m_85836_();
        // From here until the pop, drawing is in tree units, which matches nx/ny and nodeAt.
        g.m_280168_().m_85837_(x + panX, y + panY, 0);
        g.m_280168_().m_85841_((float) zoom, (float) zoom, 1);
        List<SmithyRecipe> rs = f_97732_.recipes();
        List<Integer> visible = visibleNodes();
        for (int i : visible) {
            SmithyRecipe r = rs.get(i);
            // Edges are found by comparing each visible recipe's parent() with the id string of
            // every other visible recipe. A link whose parent is hidden by the filters is not
            // drawn.
            for (int parent : visible) {
                SmithyRecipe a = rs.get(parent);
                if (!a.id().toString().equals(r.parent())) continue;
                // Each edge is an elbow: from mid-height of the parent's right edge across to the
                // midpoint x, vertically to the child's row, then across to the child's left edge.
                int ax = (int) nx(a) + 106, ay = (int) ny(a) + 24;
                int bx = (int) nx(r), by = (int) ny(r) + 24;
                int mid = (ax + bx) / 2;
                g.m_280509_(ax, ay - 1, mid + 1, ay + 2, 0xFFB59A65);
                g.m_280509_(mid, Math.min(ay, by) - 1, mid + 2, Math.max(ay, by) + 2, 0xFFB59A65);
                g.m_280509_(mid, by - 1, bx, by + 2, 0xFFB59A65);
            }
        }
        for (int i : visible) {
            SmithyRecipe r = rs.get(i);
            int bx = (int) nx(r), by = (int) ny(r);
            String state = nodeState(r);
            // Colors by state; any state without a case here, which includes needs_materials,
            // falls to default.
            int fill = switch (state) {
                case "owned" -> 0xFFA2C6A6;
                case "available" -> 0xFFE2C572;
                case "needs_base" -> 0xFFA6B0AE;
                default -> 0xFFD2A786;
            };
            // The state color is the node's edge ring, and the selected node's ring turns gold
            // instead.
            bevel(g, bx - 1, by - 1, 108, 50, 0xFF39332B, i == f_97732_.selection() ? 0xFFF1D787 : fill);
            g.m_280480_(r.preview(0), bx + 5, by + 5);
            text(g, routeName(r), bx + 25, by + 6, 76, 0xFFE3DBC2);
            text(
                    g,
                    Component.m_237110_(
                            "gui.mhr.smithy.node_status",
                            r.kind().equals("common") ? Component.m_237119_() : rank(r),
                            tr(state)),
                    bx + 6,
                    by + 32,
                    95,
                    fill);
        }
        g.m_280168_().m_85849_();
        g.m_280618_();
        // The empty-result message is drawn after the pose pop and scissor release, so it is in
        // screen pixels.
        if (visible.isEmpty())
            text(g, tr("no_results"), x + 10, y + 14, treeWidth - 20, 0xFFD6C9A6);
    }

    private float[] modelBounds(BakedModel model) {
        // The result is [minX, minY, minZ, maxX, maxY, maxZ] over every quad vertex. The random
        // source uses a fixed seed so a model yields the same quads each time it is scanned.
        return bounds.computeIfAbsent(model, m -> {
            float[] b = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            RandomSource random = RandomSource.m_216335_(0L);
            // face -1 collects the unculled quads, 0..5 the quads of each direction
            for (int face = -1; face < 6; face++)
                for (BakedQuad q : m.m_213637_(null, face < 0
                        ? null
                        : Direction.values()[face], random)) {
                    int[] v = q.m_111303_();
                    // The vertex data is split into four equal vertices, and the first three ints
                    // of each are read as float x, y, z.
                    int stride = v.length / 4;
                    for (int j = 0; j < 4; j++)
                        for (int a = 0; a < 3; a++) {
                            float value = Float.intBitsToFloat(v[j * stride + a]);
                            b[a] = Math.min(b[a], value);
                            b[a + 3] = Math.max(b[a + 3], value);
                        }
                }
            // A model with no quads at all gets a unit box, so span and centering stay finite.
            if (!Float.isFinite(b[0])) return new float[]{0, 0, 0, 1, 1, 1};
            return b;
        });
    }

    /**
     * Armor pieces are drawn by ArmorClient.preview and the method returns early. Weapons get one
     * model per entry in r.weapons(), each centered in an equal horizontal share of the preview.
     */
    private void model(GuiGraphics g, SmithyRecipe r) {
        int px = f_97735_ + detailX + 5;
        int py = f_97736_ + previewY;
        int pw = detailWidth - 10;
        g.m_280509_(px, py, px + pw, py + previewHeight, 0xFF1B1916);
        g.m_280588_(px, py, px + pw, py + previewHeight);
        g.m_280262_();
        Lighting.m_84931_();
        if (r.preview(0).m_41720_() instanceof HunterArmor piece) {
            ArmorClient.preview(
                    g,
                    piece,
                    px,
                    py,
                    pw,
                    previewHeight,
                    (float) yaw,
                    (float) pitch,
                    (float) modelZoom);
            g.m_280618_();
            text(
                    g,
                    tr("model_controls"),
                    px + 4,
                    py + previewHeight + 3,
                    pw - 8,
                    0xFFA49A89);
            return;
        }
        for (int i = 0; i < r.weapons().size(); i++) {
            ItemStack stack = r.preview(i);
            BakedModel baked =
                    f_96541_.m_91291_()
                            .m_174264_(stack, f_96541_.f_91073_, f_96541_.f_91074_, 0);
            float[] b = modelBounds(baked);
            float span = Math.max(b[3] - b[0], Math.max(b[4] - b[1], b[5] - b[2]));
            // Scale is the smaller of 0.82 × preview height and the width share, times modelZoom,
            // over the largest box side, with span floored at 0.1. Height 169, width 166, one
            // weapon and span 1 gives min(138.6, 148.2) = 138.6.
            float size =
                    (float)
                            (Math.min(previewHeight * 0.82, pw / (r.weapons().size() == 1 ? 1.12 : 1.6))
                                    * modelZoom
                                    / Math.max(0.1, span));
            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            pose.m_85837_(px + pw * (i + 0.5) / r.weapons().size(), py + previewHeight * 0.51, 180);
            // The negative y scale flips the model's up axis onto the GUI's downward y axis.
            pose.m_85841_(size, -size, size);
            pose.m_252781_(Axis.f_252529_.m_252977_((float) pitch));
            pose.m_252781_(Axis.f_252436_.m_252977_((float) yaw));
            pose.m_252781_(Axis.f_252403_.m_252977_(-20));
            // Translates by 0.5 minus the box center on each axis, so the rotations above turn the
            // model about its own bounds.
            pose.m_85837_(
                    0.5 - (b[0] + b[3]) / 2.0f,
                    0.5 - (b[1] + b[4]) / 2.0f,
                    0.5 - (b[2] + b[5]) / 2.0f);
            f_96541_.m_91291_()
                    .m_269128_(
                            stack,
                            ItemDisplayContext.NONE,
                            15728880,
                            OverlayTexture.f_118083_,
                            pose,
                            g.m_280091_(),
                            f_96541_.f_91073_,
                            0);
            g.m_280262_();
            pose.m_85849_();
        }
        Lighting.m_84931_();
        g.m_280618_();
        text(
                g,
                tr("model_controls"),
                px + 4,
                py + previewHeight + 3,
                pw - 8,
                0xFFA49A89);
    }

    /**
     * Returns the indices among inventory slots 0–35 that hold a non-empty stack.
     */
    private List<Integer> bagItems() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 36; i++) if (!f_97732_.inventory.m_8020_(i).m_41619_()) list.add(i);
        return list;
    }

    /**
     * Counts how many 34-pixel rows fit in the panel height minus 88, at least one. A height of
     * 488 gives 11.
     */
    private int bagRows() {
        return Math.max(1, (f_97727_ - 88) / 34);
    }

    private void sidebar(GuiGraphics g) {
        if (!backpack) return;
        int x = f_97735_ + 9;
        int y = f_97736_ + 64;
        List<Integer> ids = bagItems();
        // Clamped on each draw, since the item count can shrink while the screen is open.
        listScroll = Mth.m_14045_(listScroll, 0, Math.max(0, ids.size() - bagRows()));
        for (int row = 0; row < bagRows() && listScroll + row < ids.size(); row++) {
            ItemStack s = f_97732_.inventory.m_8020_(ids.get(listScroll + row));
            int yy = y + row * 34;
            bevel(g, x, yy, sideWidth - 4, 32, 0xFF39342D, 0xFF73695A);
            g.m_280480_(s, x + 4, yy + 7);
            g.m_280370_(f_96547_, s, x + 4, yy + 7);
            text(g, s.m_41786_(), x + 25, yy + 5, sideWidth - 32, 0xFFE4DCC5);
            // Damageable stacks show remaining and maximum durability, with " *" appended when
            // m_41793_() is true. Other stacks show their count.
            text(
                    g,
                    s.m_41763_()
                            ? Component.m_237110_(
                            "gui.mhr.smithy.durability_pair",
                            s.m_41776_() - s.m_41773_(),
                            s.m_41776_(),
                            s.m_41793_() ? " *" : "")
                            : Component.m_237110_("gui.mhr.smithy.count", s.m_41613_()),
                    x + 25,
                    yy + 18,
                    sideWidth - 32,
                    0xFFB5AA92);
        }
        if (ids.isEmpty()) text(g, tr("empty_bag"), x + 7, y + 8, sideWidth - 14, 0xFFBCBBA4);
    }

    /**
     * When both actions apply, the taller of the two payment lists sets the row count; otherwise
     * only the list of the one shown column counts.
     */
    private int materialRows(SmithyRecipe r) {
        return bothActions(r)
                ? Math.max(r.payment(true).size(), r.payment(false).size())
                : r.payment(canCraft(r)).size();
    }

    /**
     * 16 for the heading, 15 per row and 26 for the base-item box. Four rows with an input gives
     * 102.
     */
    private int materialContentHeight(SmithyRecipe r) {
        return 16 + materialRows(r) * 15 + (r.needsInput() ? 26 : 0);
    }

    /**
     * Returns how far the list content overflows the material area, or 0 when it fits.
     */
    private int maxInfoScroll(SmithyRecipe r) {
        return Math.max(
                0,
                materialContentHeight(r) - (materialsBottom - materialsTop));
    }

    /**
     * When both actions apply, the base-item box sits under the right, upgrade column; otherwise
     * it spans the full width. inputY moves with the scroll.
     */
    private int inputX(SmithyRecipe r) {
        return detailX + 7 + (bothActions(r) ? (detailWidth - 14) / 2 : 0);
    }

    private int inputWidth(SmithyRecipe r) {
        return bothActions(r) ? (detailWidth - 14) / 2 - 3 : detailWidth - 14;
    }

    private int inputY(SmithyRecipe r) {
        return materialsTop + 16 + materialRows(r) * 15 - infoScroll;
    }

    /**
     * Compact mode drops the item names and titles the column by action. Each row draws a
     * 0.7-scale icon and an owned/needed count right-aligned but never left of x + 13, green when
     * met and red otherwise.
     */
    private void materialColumn(GuiGraphics g, SmithyRecipe r, boolean direct, int x, int y, int w, boolean compact) {
        text(g, tr(compact ? direct ? "craft_materials" : "upgrade_materials" : "materials"), x, y, w, 0xFFD6BE78);
        y += 16;
        for (SmithyRecipe.Cost cost : r.payment(direct)) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1);
            g.m_280480_(new ItemStack(cost.item()), 0, 0);
            g.m_280168_().m_85849_();
            String count = f_97732_.owned(cost) + "/" + cost.count();
            int countWidth = f_96547_.m_92895_(count);
            int tx = x + w - countWidth;
            if (!compact)
                text(g, new ItemStack(cost.item()).m_41786_(), x + 15, y + 2, Math.max(0, w - countWidth - 20), 0xFFD9DACB);
            g.m_280056_(
                    f_96547_,
                    count,
                    Math.max(x + 13, tx),
                    y + 2,
                    f_97732_.owned(cost) >= cost.count() ? 0xFFA0CF93 : 0xFFEF927D,
                    false);
            y += 15;
        }
    }

    /**
     * The frame is drawn even with no selection; the rest needs a selected recipe.
     */
    private void details(GuiGraphics g) {
        int dx = f_97735_ + detailX;
        int dy = f_97736_;
        bevel(g, dx, dy + 29, detailWidth, f_97727_ - 35, 0xFF302B25, 0xFF827565);
        SmithyRecipe r = f_97732_.selected();
        if (r == null) return;
        text(g, routeName(r), dx + 8, dy + 34, detailWidth - 47, 0xFFEEE5C9);

        model(g, r);
        int statsY = dy + previewY + previewHeight + 17;
        int half = (detailWidth - 16) / 2;
        // Armor shows defense divided by 20, so 60 shows as 3.0, and its skill count. Weapons show
        // 1.0 plus the sum of the main-hand attack damage modifier amounts, then sharpness
        // capacity when Sharpness manages the stack, or its maximum damage otherwise.
        if (r.preview(0).m_41720_() instanceof HunterArmor piece) {
            text(
                    g,
                    Component.m_237110_(
                            "gui.mhr.smithy.armor_defense",
                            String.valueOf(piece.entry().defense() / 20.0)),
                    dx + 8,
                    statsY,
                    half,
                    0xFFEEE5C9);
            text(
                    g,
                    Component.m_237110_(
                            "gui.mhr.smithy.armor_skills",
                            piece.entry().skills().size()),
                    dx + 8 + half,
                    statsY,
                    half,
                    0xFFBBC8B0);
        } else {
            text(
                    g,
                    Component.m_237110_(
                            "gui.mhr.smithy.attack",
                            String.valueOf(
                                    1.0
                                            + r.preview(0)
                                            .m_41638_(EquipmentSlot.MAINHAND)
                                            .get(Attributes.f_22281_)
                                            .stream()
                                            .mapToDouble(
                                                    a ->
                                                            a.m_22218_())
                                            .sum())),
                    dx + 8,
                    statsY,
                    half,
                    0xFFEEE5C9);
            text(
                    g,
                    Sharpness.managed(r.preview(0))
                            ? Component.m_237110_(
                            "gui.mhr.smithy.sharpness",
                            String.valueOf(
                                    Sharpness.capacity(r.preview(0))))
                            : Component.m_237110_(
                            "gui.mhr.smithy.durability",
                            String.valueOf(r.preview(0).m_41776_())),
                    dx + 8 + half,
                    statsY,
                    half,
                    0xFFBBC8B0);
        }

        g.m_280509_(dx + 5, dy + materialsTop - 3, dx + detailWidth - 5, dy + materialsTop - 2, 0xFF827565);
        // infoScroll is clamped again here because the selection or panel height may have changed
        // the content size.
        infoScroll = Mth.m_14045_(infoScroll, 0, maxInfoScroll(r));
        // The scissor keeps scrolled rows, and the base-item box, inside the material area.
        g.m_280588_(dx + 5, dy + materialsTop, dx + detailWidth - 5, dy + materialsBottom);
        int y = dy + materialsTop - infoScroll;
        if (bothActions(r)) {
            int w = (detailWidth - 14) / 2;
            materialColumn(g, r, true, dx + 7, y, w - 4, true);
            materialColumn(g, r, false, dx + 7 + w, y, w - 4, true);
            g.m_280509_(dx + 6 + w, dy + materialsTop, dx + 7 + w, dy + materialsBottom, 0xFF51483C);
        } else materialColumn(g, r, canCraft(r), dx + 7, y, detailWidth - 18, false);
        if (r.needsInput()) {
            int ix = f_97735_ + inputX(r);
            int iy = dy + inputY(r);
            int iw = inputWidth(r);
            ItemStack input = f_97732_.upgradeInput(r);
            bevel(g, ix, iy, iw, 23, 0xFF25211D, 0xFF807667);
            g.m_280480_(input.m_41619_() ? new ItemStack(r.input()) : input, ix + 3, iy + 3);
            text(g, input.m_41619_() ? tr("choose_base") : input.m_41786_(), ix + 23, iy + 7, iw - 27, input.m_41619_() ? 0xFFD49A83 : 0xFFE8D7A9);
        }
        g.m_280618_();
        // Thumb height is height² / content, at least 9, and its offset is proportional to scroll.
        // Height 80, content 102 and scroll 11 give a thumb of 62 and an offset of 9.
        if (maxInfoScroll(r) > 0) {
            int height = materialsBottom - materialsTop;
            int thumb = Math.max(9, height * height / materialContentHeight(r));
            int top = dy + materialsTop + (height - thumb) * infoScroll / maxInfoScroll(r);
            g.m_280509_(dx + detailWidth - 4, dy + materialsTop, dx + detailWidth - 2, dy + materialsBottom, 0xFF191713);
            g.m_280509_(dx + detailWidth - 4, top, dx + detailWidth - 2, top + thumb, 0xFFD6BE78);
        }
        // Status 1 and 2 come from the menu. Otherwise, when both buttons are disabled the hint is
        // choose_weapon if the base-item slot is empty and requirements_short if not, else ready.
        // Only success is green.
        text(g, tr(f_97732_.status() == 1 ? "success" : f_97732_.status() == 2 ? "failed" : !craft.f_93623_ && !upgrade.f_93623_ ? r.needsInput() && f_97732_.upgradeInput(r).m_41619_() ? "choose_weapon" : "requirements_short" : "ready"), dx + 8, dy + actionsY - 12, detailWidth - 16, f_97732_.status() == 1 ? 0xFFA0CF93 : 0xFFCBB886);
    }

    /**
     * Repeats the layout of details() to find the row under the pointer, with a tooltip of the
     * item name and its translated source. The base-item box hint is return_base when input slot 0
     * holds something, choose_weapon when there is no upgrade input, otherwise auto_base.
     */
    private void materialTooltips(GuiGraphics g, int mx, int my, SmithyRecipe r) {
        if (!inside(mx, my, detailX + 5, materialsTop, detailWidth - 10, materialsBottom - materialsTop))
            return;
        boolean both = bothActions(r);
        int colWidth = both ? (detailWidth - 14) / 2 : detailWidth - 14;
        for (int col = 0; col < (both ? 2 : 1); col++) {
            boolean direct = both ? col == 0 : canCraft(r);
            int x = detailX + 7 + col * colWidth;
            int y = materialsTop + 16 - infoScroll;
            for (SmithyRecipe.Cost c : r.payment(direct)) {
                if (inside(mx, my, x, y, colWidth - 4, 15)) {
                    g.m_280666_(f_96547_, List.of(new ItemStack(c.item()).m_41786_(), Component.m_237115_(c.source())), mx, my);
                    return;
                }
                y += 15;
            }
        }
        if (r.needsInput() && inside(mx, my, inputX(r), inputY(r), inputWidth(r), 23))
            g.m_280666_(f_96547_, List.of(f_97732_.upgradeInput(r).m_41619_() ? new ItemStack(r.input()).m_41786_() : f_97732_.upgradeInput(r).m_41786_(), tr(!f_97732_.inputs.m_8020_(0).m_41619_() ? "return_base" : f_97732_.upgradeInput(r).m_41619_() ? "choose_weapon" : "auto_base")), mx, my);
    }

    /**
     * The z offset of 1000 lifts the box and the kind buttons above everything drawn before them.
     */
    private void renderDropdown(GuiGraphics g, int mx, int my, float partial) {
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 1000);
        bevel(g, f_97735_ + 6, f_97736_ + 49, 100, 84, 0xFF25211D, 0xFFA39B8C);
        great.m_88315_(g, mx, my, partial);
        dual.m_88315_(g, mx, my, partial);
        longsword.m_88315_(g, mx, my, partial);
        armor.m_88315_(g, mx, my, partial);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Drawing order sets the layering: frame, tree, sidebar, detail panel, widgets, footer,
        // then either the dropdown or the tooltips.
        m_280273_(g);
        bevel(g, f_97735_, f_97736_, f_97726_, f_97727_, 0xFF524D45, 0xFFA39B8C);
        texture(g, f_97735_ + 4, f_97736_ + 4, f_97726_ - 8, 23, "smithy_leather");
        text(g, tr("tree_title"), f_97735_ + 12, f_97736_ + 11, f_97726_ - 20, 0xFFE9DBB4);
        graph(g);
        sidebar(g);
        details(g);
        // the type buttons are drawn on top by renderDropdown
        for (Renderable widget : this.f_169369_)
            if (widget != great && widget != dual && widget != longsword && widget != armor)
                widget.m_88315_(g, mx, my, partial);
        text(g, tr("controls"), f_97735_ + treeX, f_97736_ + f_97727_ - 16, treeWidth, 0xFFBDB29F);
        if (typeOpen) {
            renderDropdown(g, mx, my, partial);
            return;
        }
        // While the dropdown is open the method returns before this, so no tooltips show through
        // it.
        int hit = nodeAt(mx, my);
        if (hit >= 0) {
            SmithyRecipe r = f_97732_.recipes().get(hit);
            g.m_280666_(f_96547_, List.of(r.preview(0).m_41786_(), tr(nodeState(r))), mx, my);
        }
        SmithyRecipe recipe = f_97732_.selected();
        if (recipe != null) materialTooltips(g, mx, my, recipe);
        if (backpack && inside(mx, my, 9, 64, sideWidth - 4, bagRows() * 34)) {
            // The row is worked out from the pointer's offset below the list top in steps of 34
            // plus the scroll, the same as the click handler.
            int index = (my - f_97736_ - 64) / 34 + listScroll;
            List<Integer> ids = bagItems();
            if (index >= 0 && index < ids.size())
                g.m_280153_(f_96547_, f_97732_.inventory.m_8020_(ids.get(index)), mx, my);
        }
    }

    /**
     * Left empty because m_88315_ draws the whole panel itself.
     */
    @Override
    protected void m_7286_(GuiGraphics g, float p, int x, int y) {
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // While the dropdown is open every click is consumed. The kind button closes it, a click
        // in the box goes to the four buttons and closes it if none took it, and a click anywhere
        // else closes it.
        if (typeOpen) {
            if (button == 0 && inside(x, y, 8, 30, 96, 20)) {
                dropdown(false);
                return true;
            }
            if (button == 0 && inside(x, y, 6, 49, 100, 84)) {
                if (!great.m_6375_(x, y, button)
                        && !dual.m_6375_(x, y, button)
                        && !longsword.m_6375_(x, y, button)
                        && !armor.m_6375_(x, y, button))
                    dropdown(false);
                return true;
            }
            dropdown(false);
            return true;
        }
        // Only the left button is handled past this point. Widgets get the click first, and the
        // one that takes it gains focus.
        if (button != 0) return false;
        for (GuiEventListener child : m_6702_()) {
            if (child.m_6375_(x, y, button)) {
                m_7522_(child);
                return true;
            }
        }
        // A press outside the widgets drops search focus and records the press point for the drag
        // threshold.
        search.m_93692_(false);
        pressX = x;
        pressY = y;
        moved = false;
        if (inside(x, y, detailX + 5, previewY, detailWidth - 10, previewHeight)) {
            modelDrag = true;
            return true;
        }
        if (inside(x, y, treeX, treeY, treeWidth, treeHeight)) {
            treeDrag = true;
            // The node under the press is only remembered; m_6348_ selects it if no drag follows.
            pendingNode = nodeAt(x, y);
            return true;
        }
        if (backpack && inside(x, y, 9, 64, sideWidth - 4, bagRows() * 34)) {
            int row = (int) (y - f_97736_ - 64) / 34 + listScroll;
            List<Integer> ids = bagItems();
            // A sidebar row sends INSERT with the inventory slot behind that row.
            if (row >= 0 && row < ids.size()) send(2000 + ids.get(row));
            return true;
        }
        SmithyRecipe r = f_97732_.selected();
        // The base-item box counts only where it is inside the visible material area, so a
        // scrolled-out part is not clickable. An empty base slot opens the sidebar to choose from;
        // a filled one sends RETURN for slot 0.
        if (r != null && r.needsInput()
                && inside(x, y, detailX + 5, materialsTop, detailWidth - 10, materialsBottom - materialsTop)
                && inside(x, y, inputX(r), inputY(r), inputWidth(r), 23)) {
            if (f_97732_.inputs.m_8020_(0).m_41619_()) {
                backpack = true;
                m_7856_();
            } else send(3000);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (typeOpen) return true;
        if (button != 0) return false;
        // Once the pointer is more than 3 pixels from the press point, the release no longer
        // selects a node.
        if (Math.hypot(x - pressX, y - pressY) > 3) moved = true;
        if (modelDrag) {
            yaw += dx * 0.8;
            // Yaw turns freely while pitch is clamped to ±85 degrees; the pan is clamped to ±2000
            // in each axis.
            pitch = Mth.m_14008_(pitch + dy * 0.8, -85, 85);
            return true;
        }
        if (treeDrag) {
            panX = Mth.m_14008_(panX + dx, -2000, 2000);
            panY = Mth.m_14008_(panY + dy, -2000, 2000);
            return true;
        }
        return m_7222_() != null && m_7222_().m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // A left release in the tree with no movement selects the pending node and resets the
        // preview's rotation and zoom.
        if (button == 0 && treeDrag && !moved && pendingNode >= 0) {
            send(pendingNode);
            yaw = 25;
            pitch = -12;
            modelZoom = 1;
        }
        treeDrag = false;
        modelDrag = false;
        pendingNode = -1;
        // Every child receives the release, and the method reports it handled whatever happens.
        for (GuiEventListener child : m_6702_()) child.m_6348_(x, y, button);
        return true;
    }

    @Override
    public boolean m_6050_(double x, double y, double amount) {
        if (typeOpen) return true;
        if (inside(x, y, detailX + 5, previewY, detailWidth - 10, previewHeight)) {
            // Each scroll step scales the preview zoom by 1.12, clamped to 0.45..3.5.
            modelZoom = Mth.m_14008_(modelZoom * Math.pow(1.12, amount), 0.45, 3.5);
            return true;
        }
        if (inside(x, y, treeX, treeY, treeWidth, treeHeight)) {
            double old = zoom;
            zoom = Mth.m_14008_(zoom * Math.pow(1.12, amount), 0.25, 1.8);
            // keep the point under the cursor fixed while zooming
            double px = x - f_97735_ - treeX;
            double py = y - f_97736_ - treeY;
            // With the pointer 200 pixels in, panX 0 and zoom going from 1 to 1.12, panX becomes
            // 200 - 200 × 1.12 = -24, so tree unit 200 stays under the pointer.
            panX = px - (px - panX) * zoom / old;
            panY = py - (py - panY) * zoom / old;
            return true;
        }
        SmithyRecipe r = f_97732_.selected();
        if (r != null && inside(x, y, detailX + 4, materialsTop, detailWidth - 8, materialsBottom - materialsTop)) {
            // The material list moves 15 pixels per scroll step and the sidebar one row per step,
            // each clamped to its content.
            infoScroll = Mth.m_14045_(infoScroll - (int) (amount * 15), 0, maxInfoScroll(r));
            return true;
        }
        if (backpack && inside(x, y, 8, 62, sideWidth, f_97727_ - 86)) {
            listScroll = Mth.m_14045_(listScroll - (int) Math.signum(amount), 0, Math.max(0, bagItems().size() - bagRows()));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Key 256 closes the dropdown when it is open and otherwise calls m_7379_().
        if (key == 256) {
            if (typeOpen) dropdown(false);
            else m_7379_();
            return true;
        }
        // A focused search box takes every key, so typing does not reach the base screen's key
        // handling.
        if (search.m_93696_()) return search.m_7933_(key, scan, modifiers);
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7861_() {
        // Saves the view and selection into the statics so the next screen instance resumes from
        // here.
        rememberedKind = kind;
        rememberedSeries = series;
        rememberedSearch = search == null ? "" : search.m_94155_();
        rememberedRecipe = f_97732_.selected() == null ? "" : f_97732_.selected().id().toString();
        savedPanX = panX;
        savedPanY = panY;
        savedZoom = zoom;
        super.m_7861_();
    }
}
