/*
 * Builds the client-side control screen for a felyne's container menu, showing one of three pages:
 * status and orders (0), role and skills (1) and a motion library (2). Every button sends a
 * numeric id through send(), and the buttons read state back from the menu's value slots.
 * buildPage() rebuilds the widgets whenever the menu's page changes, and refresh() rewrites their
 * labels, tooltips and active flags on each tick. A single dropdown popup is shared by all
 * pickers: dropdown() opens it, render draws it, and mouse and key handlers pick or close it.
 */
package dev.mhr.creature.felyne.client;

import dev.mhr.creature.felyne.FelyneActions;
import dev.mhr.creature.felyne.FelyneEntity;
import dev.mhr.creature.felyne.FelyneMenu;
import dev.mhr.creature.felyne.FelyneModule;
import dev.mhr.creature.felyne.FelyneSkill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import org.lwjgl.glfw.GLFW;

public final class FelyneScreen extends AbstractContainerScreen<FelyneMenu> {
	private static final ResourceLocation HORSE = new ResourceLocation("textures/gui/container/horse.png");
	private static final ResourceLocation CHEST = new ResourceLocation("textures/gui/container/generic_54.png");
	private static final ResourceLocation ICONS = new ResourceLocation("textures/gui/icons.png");
	/**
	 * Indexed by skill row 0–5, and by slot 0–7 for library, and filled only while their page is
	 * built.
	 */
	private final List<Button> choices = new ArrayList<>();
	private final List<Button> casts = new ArrayList<>();
	private final List<Button> library = new ArrayList<>();
	private Button role;
	private Button behavior;
	private Button wait;
	private Button dialogue;
	private Button quality;
	/**
	 * Icons line up with options by index; when there are fewer icons than options, the text
	 * starts further left.
	 */
	private List<Item> optionIcons = List.of();
	/**
	 * Static cache shared by every instance of this screen, so each item's stack is built once.
	 */
	private static final Map<Item, ItemStack> ICON_STACKS = new HashMap<>();
	/**
	 * An empty list means no dropdown is open; every input handler checks this first.
	 */
	private List<Component> options = List.of();
	/**
	 * Receives the picked row index, which is always within options.
	 */
	private IntConsumer select;
	private int popupX;
	private int popupY;
	private int popupWidth;
	private int focusedOption;
	/**
	 * Starts at -1 so the first tick compares unequal to any real page and rebuilds.
	 */
	private int builtPage = -1;

	public FelyneScreen(FelyneMenu menu, Inventory inv, Component title) {
		super(menu, inv, title);
		f_97726_ = 176;
		f_97727_ = 240;
		f_97731_ = 146;
	}

	private static Component tr(String key) {
		return Component.m_237115_("gui.mhr.felyne." + key);
	}

	private Button button(int x, int y, int w, int h, Component text, Button.OnPress press) {
		return m_142416_(Button.m_253074_(text, press).m_252987_(f_97735_ + x, f_97736_ + y, w, h).m_253136_());
	}

	/**
	 * Role 4 and any value outside 0–3 fall through to the default icon.
	 */
	private static Item roleIcon(int role) {
		return switch (role) {
			case 0 -> FelyneModule.PROPS.get("horn").get();
			case 1 -> FelyneModule.PROPS.get("trap").get();
			case 2 -> FelyneModule.SWORD.get();
			case 3 -> FelyneModule.PROPS.get("barrel").get();
			default -> FelyneModule.PROPS.get("pouch").get();
		};
	}

	private static Item skillIcon(FelyneSkill s) {
		// WIRE and SHOCK use another prop's key; every other skill looks up its own action name,
		// and the fallback switch runs only when PROPS has no entry for that key.
		String key = switch (s) {
			case WIRE -> "ballista";
			case SHOCK -> "trap";
			default -> s.action;
		};
		var prop = FelyneModule.PROPS.get(key);
		if (prop != null) return prop.get();
		return switch (s) {
			case COUNTER -> Items.f_42740_;
			case CAMOUFLAGE -> Items.f_42589_;
			case DANCE -> Items.f_42501_;
			case ROAR -> Items.f_42593_;
			case FURY -> FelyneModule.MATATABI.get();
			default -> FelyneModule.SWORD.get();
		};
	}

	/**
	 * Two items get a potion applied so their icon shows that potion rather than the plain item.
	 */
	private static ItemStack iconStack(Item item) {
		ItemStack stack = new ItemStack(item);
		if (item == Items.f_42736_) PotionUtils.m_43549_(stack, Potions.f_43623_);
		if (item == Items.f_42589_) PotionUtils.m_43549_(stack, Potions.f_43605_);
		return stack;
	}

	private void icon(GuiGraphics g, Item item, int x, int y) {
		g.m_280480_(ICON_STACKS.computeIfAbsent(item, FelyneScreen::iconStack), x, y);
	}

	/**
	 * Button that draws an item icon at its left edge and clips its text to the remaining width.
	 */
	private final class IconButton extends Button {
		private final Supplier<Item> item;

		IconButton(int x, int y, int w, int h, Component text, Supplier<Item> item, OnPress press) {
			super(FelyneScreen.this.f_97735_ + x, FelyneScreen.this.f_97736_ + y, w, h, text, press, f_252438_);
			this.item = item;
		}

		@Override
		public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
			super.m_87963_(g, mx, my, partial);
			// Centres the 16-pixel icon vertically; a button 20 high gives an offset of 2.
			FelyneScreen.this.icon(g, item.get(), m_252754_() + 3, m_252907_() + (m_93694_() - 16) / 2);
		}

		public void m_280139_(GuiGraphics g, Font f, int color) {
			// Text starts 22 pixels in, past the icon, and is clipped to the width minus 26.
			g.m_280056_(f, f.m_92834_(m_6035_().getString(), m_5711_() - 26), m_252754_() + 22,
					m_252907_() + (m_93694_() - 8) / 2, color, true);
		}
	}

	private Button iconButton(int x, int y, int w, int h, Component text,
			Supplier<Item> item, Button.OnPress press) {
		return m_142416_(new IconButton(x, y, w, h, text, item, press));
	}

	/**
	 * Picks the first matching reason, so resting (status 5) outranks waiting, and waiting
	 * outranks busy (status 2 or more). Cooldown is reported only when none of those apply.
	 */
	private Component unavailable() {
		return f_97732_.value(14) == 5 ? tr("fail.rest")
				: f_97732_.value(1) != 0 ? tr("fail.wait")
						: f_97732_.value(14) >= 2 ? tr("fail.busy") : tr("fail.cooldown");
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		buildPage();
	}

	/**
	 * Removes every widget and closes any open dropdown before adding the current page's widgets,
	 * so no button from the old page survives.
	 */
	private void buildPage() {
		m_169413_();
		options = List.of();
		choices.clear();
		casts.clear();
		library.clear();
		builtPage = f_97732_.page();
		Item[] tabs = {Items.f_42009_, FelyneModule.PROPS.get("horn").get(), Items.f_42517_};
		for (int i = 0; i < 3; i++) {
			int page = i;
			Button tab = iconButton(-57, 15 + i * 27, 55, 24, tr("tab." + i), () -> tabs[page], b -> send(60 + page));
			// The tab for the page already shown is inactive; builtPage must be set first for this
			// test.
			tab.f_93623_ = page != builtPage;
			tab.m_257544_(Tooltip.m_257550_(tr("page." + page)));
		}
		if (builtPage == 0) {
			behavior = iconButton(8, 92, 160, 20, Component.m_237119_(),
					() -> f_97732_.value(15) == 0 ? Items.f_42383_
							: f_97732_.value(15) == 1 ? Items.f_42740_ : Items.f_42402_, b -> {
						// optionIcons is assigned after dropdown(), because dropdown() clears it.
						dropdown(b, IntStream.range(0, 3).mapToObj(i -> tr("behavior." + i)).toList(), i -> send(40 + i));
						optionIcons = List.of(Items.f_42383_, Items.f_42740_, Items.f_42402_);
					});
			wait = iconButton(8, 115, 78, 20, Component.m_237119_(),
					() -> f_97732_.value(1) == 0 ? Items.f_42038_ : Items.f_42655_, b -> send(5));
			button(90, 115, 78, 20, tr("stop"), b -> send(11)).m_257544_(Tooltip.m_257550_(tr("stop_hint")));
			iconButton(8, 137, 78, 18, tr("attack_short"), () -> Items.f_42383_, b -> pickTarget(b, 12))
					.m_257544_(Tooltip.m_257550_(tr("attack_hint")));
			dialogue = iconButton(90, 137, 36, 18, Component.m_237119_(),
					() -> f_97732_.value(16) == 0 ? Items.f_42516_ : Items.f_42614_, b -> send(13));
			quality = iconButton(130, 137, 38, 18, Component.m_237119_(), () -> Items.f_42689_, b -> {
				FelyneEffects.cycleQuality();
				refresh();
			});
		} else if (builtPage == 1) {
			role = iconButton(8, 23, 160, 20, Component.m_237119_(), () -> roleIcon(f_97732_.value(0)), b -> {
				dropdown(b, IntStream.range(0, 5).mapToObj(i -> Component.m_237115_("role.mhr.felyne." + i)).toList(), this::send);
				optionIcons = IntStream.range(0, 5).mapToObj(FelyneScreen::roleIcon).toList();
			});
			for (int i = 0; i < 6; i++) {
				int row = i;
				// The row's label, icon and dropdown options all come from skill(row) or
				// FelyneSkill, so they follow the current role.
				choices.add(iconButton(8, 49 + i * 26, 119, 20, Component.m_237119_(), () -> skillIcon(skill(row)), b -> {
					// rows 0 and 4 hold fixed skills
					if (row == 0 || row == 4) return;
					List<Component> names = new ArrayList<>();
					List<Item> icons = new ArrayList<>();
					for (int c = 0; c < 5; c++) {
						// Row 5 offers skills 25–29 of the enum whatever the role; rows 1–3 offer
						// the role's five choices for that row.
						FelyneSkill s = row == 5 ? FelyneSkill.values()[25 + c]
								: FelyneSkill.at(f_97732_.value(0), row, c);
						names.add(Component.m_237115_(s.translation()));
						icons.add(skillIcon(s));
					}
					// Rows 1–3 map to ids 100–114 and row 5 to 120–124; row 3, choice 2 sends 100
					// + 2*5 + 2 = 112.
					dropdown(b, names, c -> send(row == 5 ? 120 + c : 100 + (row - 1) * 5 + c));
					optionIcons = icons;
				}));
				casts.add(button(131, 49 + i * 26, 37, 20, Component.m_237119_(), b -> {
					// Skills that need a target first open the target picker, which sends the cast
					// id 20+row after the selection.
					if (FelyneEntity.needsTarget(skill(row))) pickTarget(b, 20 + row);
					else send(20 + row);
				}));
			}
			button(121, 216, 47, 18, tr("stop"), b -> send(11));
		} else {
			for (int i = 0; i < 8; i++) {
				int row = i;
				library.add(button(8, 40 + i * 20, 160, 19, Component.m_237119_(), b -> send(70 + row)));
			}
			button(8, 211, 34, 20, Component.m_237113_("<"), b -> send(63));
			button(134, 211, 34, 20, Component.m_237113_(">"), b -> send(64));
		}
		refresh();
	}

	/**
	 * Lists only targets that exist and pass m_6084_, and keeps their original slot numbers. If
	 * slot 0 is skipped and slot 1 is listed first, picking it sends 51. With no listed targets,
	 * the command is sent at once.
	 */
	private void pickTarget(Button anchor, int command) {
		List<Component> names = new ArrayList<>();
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < f_97732_.value(19); i++) {
			LivingEntity target = f_97732_.target(i);
			if (target != null && target.m_6084_()) {
				names.add(Component.m_237110_("gui.mhr.felyne.target_distance", target.m_5446_(),
						(int) f_97732_.cat.m_20270_(target)));
				indices.add(i);
			}
		}
		if (names.isEmpty()) {
			send(command);
			return;
		}
		// select the target first, then issue the command
		dropdown(anchor, names, i -> {
			send(50 + indices.get(i));
			send(command);
		});
	}

	/**
	 * Rows 1–3 use the choice stored in values 2–4; rows 0 and 4 always use choice 0, and row 5
	 * indexes the enum from 25 by value 6. For example, role 2, row 2 with value 3 equal to 4
	 * gives at(2, 2, 4).
	 */
	private FelyneSkill skill(int row) {
		return row == 5 ? FelyneSkill.values()[25 + f_97732_.value(6)]
				: FelyneSkill.at(f_97732_.value(0), row, row > 0 && row < 4 ? f_97732_.value(row + 1) : 0);
	}

	/**
	 * Row 5 reads value 7 and rows 0–4 read values 8–12.
	 */
	private int cooldown(int row) {
		return f_97732_.value(row == 5 ? 7 : 8 + row);
	}

	/**
	 * Does nothing when f_96541_ or its f_91072_ is null, so a click then is dropped without
	 * error.
	 */
	private void send(int id) {
		if (f_96541_ != null && f_96541_.f_91072_ != null) f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
	}

	/**
	 * Replaces any open popup; the caller must set optionIcons after this call if it wants icons.
	 */
	private void dropdown(Button anchor, List<? extends Component> names, IntConsumer action) {
		options = List.copyOf(names);
		optionIcons = List.of();
		select = action;
		// size the popup to its widest entry and keep it on screen
		popupWidth = Math.min(f_96543_ - 8, Math.max(160, Math.max(anchor.m_5711_(),
				options.stream().mapToInt(f_96547_::m_92852_).max().orElse(100) + 30)));
		popupX = Math.max(4, Math.min(f_96543_ - popupWidth - 4, anchor.m_252754_()));
		// The popup opens under the anchor but moves up if its rows, 19 pixels each, would pass
		// the bottom edge.
		popupY = Math.max(4, Math.min(f_96544_ - options.size() * 19 - 4, anchor.m_252907_() + anchor.m_93694_()));
		focusedOption = 0;
	}

	@Override
	public void m_181908_() {
		super.m_181908_();
		// A page change made elsewhere through the menu is picked up here on the next tick;
		// otherwise only labels and states update.
		if (builtPage != f_97732_.page()) buildPage();
		else refresh();
	}

	/**
	 * Touches only the buttons of builtPage, since the fields for other pages may be null or left
	 * over from an earlier build.
	 */
	private void refresh() {
		if (builtPage == 0) {
			behavior.m_93666_(tr("behavior." + f_97732_.value(15)).m_6881_().m_130946_(" ▾"));
			wait.m_93666_(tr(f_97732_.value(1) == 0 ? "wait" : "follow"));
			dialogue.m_93666_(tr(f_97732_.value(16) == 0 ? "toggle.off" : "toggle.on"));
			dialogue.m_257544_(Tooltip.m_257550_(tr(f_97732_.value(16) == 0 ? "dialogue.off" : "dialogue.on")));
			quality.m_93666_(tr("quality_short." + FelyneEffects.quality()));
			quality.m_257544_(Tooltip.m_257550_(tr("quality." + FelyneEffects.quality())));
			behavior.m_257544_(Tooltip.m_257550_(tr(f_97732_.value(17) == 0 ? "manual_only" : "automatic")));
		} else if (builtPage == 1) {
			role.m_93666_(Component.m_237115_("role.mhr.felyne." + f_97732_.value(0)).m_130946_(" ▾"));
			// Role and skill pickers stay disabled while value 5 is zero, and their tooltips then
			// show the configure failure.
			role.f_93623_ = f_97732_.value(5) != 0;
			role.m_257544_(Tooltip.m_257550_(role.f_93623_ ? tr("role_hint") : tr("fail.configure")));
			for (int i = 0; i < 6; i++) {
				FelyneSkill s = skill(i);
				Button button = choices.get(i);
				button.m_93666_(Component.m_237115_(s.translation())
						.m_130946_(i == 0 || i == 4 ? "" : " ▾"));
				button.f_93623_ = i != 0 && i != 4 && f_97732_.value(5) != 0;
				button.m_257544_(Tooltip.m_257550_(Component.m_237115_(s.translation()).m_130946_("\n")
						.m_7220_(Component.m_237115_(s.translation() + ".desc")).m_130946_("\n")
						.m_7220_(i == 0 || i == 4 ? tr("fixed_skill") : f_97732_.value(5) == 0 ? tr("fail.configure") : tr("choose_skill"))));
				int cd = cooldown(i);
				Button cast = casts.get(i);
				cast.m_93666_(cd > 0 ? Component.m_237110_("gui.mhr.felyne.seconds_short", cd) : tr("cast"));
				// A cast needs this row's cooldown at zero, value 13 at zero, status below 3 and
				// value 1 at zero; otherwise the tooltip gives the reason from unavailable().
				cast.f_93623_ = cd == 0 && f_97732_.value(13) == 0 && f_97732_.value(14) < 3 && f_97732_.value(1) == 0;
				cast.m_257544_(Tooltip.m_257550_((cast.f_93623_ ? tr("cast_hint") : unavailable()).m_6881_()
						.m_130946_("\n").m_7220_(Component.m_237110_("gui.mhr.felyne.shared", f_97732_.value(13)))));
			}
		} else {
			for (int i = 0; i < library.size(); i++) {
				// Each library page holds 8 entries, so page 2, slot 3 shows entry 19; slots past
				// the end of the list are hidden and skipped.
				int index = f_97732_.libraryPage() * 8 + i;
				Button button = library.get(i);
				button.f_93624_ = index < FelyneActions.LIBRARY.size();
				if (!button.f_93624_) continue;
				FelyneActions.Entry entry = FelyneActions.LIBRARY.get(index);
				String label = Component.m_237115_("motion.mhr.felyne." + entry.key()).getString();
				// an untranslated key comes back unchanged
				if (label.startsWith("motion.")) label = tr("motion_unknown").getString();
				button.m_93666_(Component.m_237110_("gui.mhr.felyne.motion_duration", f_96547_.m_92834_(label, 110),
						String.format(Locale.ROOT, "%.1f", entry.seconds())));
				// Motions are allowed only while status is below 2, which is a looser limit than
				// the one for casts.
				button.f_93623_ = f_97732_.value(14) < 2;
				button.m_257544_(Tooltip.m_257550_(Component.m_237113_(label).m_130946_("\n")
						.m_7220_(button.f_93623_ ? tr("perform_hint") : unavailable())));
			}
		}
	}

	/**
	 * Draws nested rectangles, a dark outer edge and then lighter inner layers, with the grey fill
	 * inset 3 pixels.
	 */
	private static void frame(GuiGraphics g, int x, int y, int w, int h) {
		g.m_280509_(x, y, x + w, y + h, 0xff101010);
		g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0xff555555);
		g.m_280509_(x + 1, y + 1, x + w - 2, y + h - 2, 0xffffffff);
		g.m_280509_(x + 3, y + 3, x + w - 3, y + h - 3, 0xffC6C6C6);
	}

	protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
		g.m_280246_(1, 1, 1, 1);
		g.m_280218_(CHEST, f_97735_, f_97736_, 0, 0, f_97726_, 17);
		// Repeats the chest texture's 18-pixel middle strip down to y 233, then caps it with the
		// 7-pixel bottom edge.
		for (int y = 17; y < 233; y += 18) g.m_280218_(CHEST, f_97735_, f_97736_ + y, 0, 17, f_97726_, Math.min(18, 233 - y));
		g.m_280218_(CHEST, f_97735_, f_97736_ + 233, 0, 215, f_97726_, 7);
		g.m_280509_(f_97735_ + 7, f_97736_ + 17, f_97735_ + 169, f_97736_ + 233, 0xffc6c6c6);
		if (builtPage == 0) {
		g.m_280218_(HORSE, f_97735_ + 7, f_97736_ + 17, 7, 17, 162, 54);
		g.m_280218_(HORSE, f_97735_ + 79, f_97736_ + 17, 0, 166, 90, 54);
		for (int y : new int[]{18, 36, 54}) g.m_280218_(CHEST, f_97735_ + 7, f_97736_ + y - 1, 7, 17, 18, 18);
		for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++)
			g.m_280218_(CHEST, f_97735_ + 7 + c * 18, f_97736_ + 157 + r * 18, 7, 17, 18, 18);
		for (int c = 0; c < 9; c++) g.m_280218_(CHEST, f_97735_ + 7 + c * 18, f_97736_ + 215, 7, 17, 18, 18);
		InventoryScreen.m_274545_(g, f_97735_ + 50, f_97736_ + 70, 29,
				f_97735_ + 50 - mx, f_97736_ + 32 - my, f_97732_.cat);
		g.m_280218_(ICONS, f_97735_ + 8, f_97736_ + 77, 52, 0, 9, 9);
		// Health is rounded up and maximum health cut down, so 7.2 of 20 shows as 8/20.
		g.m_280056_(f_96547_, (int) Math.ceil(f_97732_.cat.m_21223_()) + "/" + (int) f_97732_.cat.m_21233_(),
				f_97735_ + 20, f_97736_ + 78, 0xff404040, false);
		icon(g, Items.f_42383_, f_97735_ + 68, f_97736_ + 73);
		// Value 42 is stored in tenths, so 65 is shown as 6.5, in the attack hover region.
		g.m_280056_(f_96547_, String.format(Locale.ROOT, "%.1f", f_97732_.value(42) / 10.0f), f_97735_ + 86, f_97736_ + 78, 0xff404040, false);
		icon(g, Items.f_42469_, f_97735_ + 108, f_97736_ + 73);
		g.m_280056_(f_96547_, String.valueOf(f_97732_.value(43)), f_97735_ + 126, f_97736_ + 78, 0xff404040, false);
		icon(g, roleIcon(f_97732_.value(0)), f_97735_ + 150, f_97736_ + 73);
		} else if (builtPage == 1) {
			// Page 1 shows value 13 and the text for status value 14 under the skill rows.
			g.m_280614_(f_96547_, Component.m_237110_("gui.mhr.felyne.shared", f_97732_.value(13)), f_97735_ + 8, f_97736_ + 207, 0xff505050, false);
			g.m_280614_(f_96547_, tr("status." + f_97732_.value(14)), f_97735_ + 8, f_97736_ + 222, 0xff505050, false);
		} else {
			g.m_280614_(f_96547_, tr("library_noncombat"), f_97735_ + 8, f_97736_ + 25, 0xff505050, false);
			g.m_280653_(f_96547_, Component.m_237110_("gui.mhr.felyne.page_number", f_97732_.libraryPage() + 1,
					f_97732_.libraryPages()), f_97735_ + 88, f_97736_ + 218, 0xffffffff);
		}
	}

	protected void m_280003_(GuiGraphics g, int mx, int my) {
		// Page 0 uses f_96539_; the other pages show their page name, clipped to 160 pixels.
		g.m_280056_(f_96547_, f_96547_.m_92834_((builtPage == 0 ? f_96539_ : tr("page." + builtPage)).getString(), 160),
				8, 6, 0xff404040, false);
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
		m_280273_(g);
		super.m_88315_(g, mx, my, partial);
		// Draws a 2-pixel bar under each skill row that is cooling down. With a skill cooldown of
		// 200, giving 10, and cd 4, the lit part is 160 × 0.6 = 96 pixels.
		if (builtPage == 1) for (int i = 0; i < 6; i++) {
			int cd = cooldown(i);
			if (cd > 0) {
				int x = f_97735_ + 8;
				int y = f_97736_ + 70 + i * 26;
				int w = 160;
				g.m_280509_(x, y, x + w, y + 2, 0xff555555);
				int ready = (int) (w * (1 - Math.min(1, cd / (skill(i).cooldown / 20f))));
				g.m_280509_(x, y, x + ready, y + 2, 0xffeeeeee);
			}
		}
		// Hover tooltips show only while no dropdown is open, so they never cover the popup.
		if (options.isEmpty()) {
			m_280072_(g, mx, my);
			// The stat strip is split by x into health (up to 64), attack (up to 108), armor (up
			// to 147) and role.
			if (builtPage == 0 && my >= f_97736_ + 73 && my < f_97736_ + 90 && mx >= f_97735_ + 8 && mx < f_97735_ + 169)
				g.m_280557_(f_96547_, mx < f_97735_ + 64 ? tr("stat.health") : mx < f_97735_ + 108 ? tr("stat.attack")
						: mx < f_97735_ + 147 ? tr("stat.armor") : Component.m_237115_("role.mhr.felyne." + f_97732_.value(0)), mx, my);
			return;
		}
		// the open dropdown is drawn above everything else
		g.m_280168_().m_85836_();
		// Moves the popup forward by 500 so it draws over the widgets and items rendered before
		// it.
		g.m_280168_().m_252880_(0, 0, 500);
		frame(g, popupX - 2, popupY - 2, popupWidth + 4, options.size() * 19 + 4);
		for (int i = 0; i < options.size(); i++) {
			int y = popupY + i * 19;
			boolean hover = mx >= popupX && mx < popupX + popupWidth && my >= y && my < y + 19;
			// The row under the mouse and the keyboard-focused row both use the highlight colour.
			if (hover || i == focusedOption) g.m_280509_(popupX, y, popupX + popupWidth, y + 19, 0xff6c6c6c);
			boolean hasIcon = i < optionIcons.size();
			if (hasIcon) icon(g, optionIcons.get(i), popupX + 3, y + 1);
			g.m_280614_(f_96547_, options.get(i), popupX + (hasIcon ? 23 : 6), y + 5,
					hover || i == focusedOption ? 0xffffffff : 0xff303030, false);
		}
		g.m_280168_().m_85849_();
	}

	@Override
	public boolean m_6375_(double x, double y, int button) {
		// While a popup is open, any click is consumed and closes it, so the widgets below never
		// see it. Only a left click inside the popup selects a row.
		if (!options.isEmpty()) {
			// Casting truncates toward zero, so a point just above the popup also gives row 0; the
			// y >= popupY test rules that out.
			int i = (int) (y - popupY) / 19;
			if (button == 0 && x >= popupX && x < popupX + popupWidth && y >= popupY && i >= 0 && i < options.size())
				select.accept(i);
			options = List.of();
			return true;
		}
		return super.m_6375_(x, y, button);
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		if (!options.isEmpty()) {
			if (key == GLFW.GLFW_KEY_ESCAPE) {
				options = List.of();
				return true;
			}
			if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
				// floorMod wraps the focus, so pressing Up on row 0 moves to the last row.
				focusedOption = Math.floorMod(focusedOption + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), options.size());
				return true;
			}
			if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) {
				select.accept(focusedOption);
				options = List.of();
				return true;
			}
		}
		// Other keys still reach the default handling while a popup is open.
		return super.m_7933_(key, scan, modifiers);
	}
}
