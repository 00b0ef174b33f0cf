/*
 * Builds the hunter armor items from a JSON catalog read once when the class initializes,
 * registering one item per catalog entry. install hooks the deferred registrations onto the given
 * bus, registers the network channel and, on the client dist, the ArmorClient handlers. At runtime
 * worn collects the entries of pieces sitting in their own slot, and skill and resistance sum
 * those values for ArmorSkills. Each item gives armor through its own attribute modifier of
 * defense / 20.
 */
package dev.mhr.armor;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mhr.armor.client.ArmorClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class HunterArmor extends ArmorItem {
    public record Entry(String id, String series, Type type, int defense, int rarity, Map<String, Integer> resistances, Map<String, Integer> skills, List<Integer> sockets) {}
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mhr");
    /**
     * DATA must stay declared above ALL, since ALL streams it during static initialization; the
     * LinkedHashMap keeps catalog order, so items register and display in file order.
     */
    public static final Map<String, Entry> DATA = load();
    public static final List<RegistryObject<HunterArmor>> ALL = DATA.values().stream().map(e -> ITEMS.register(e.id(), () -> new HunterArmor(e))).toList();
    private final Entry entry;
    /**
     * Each row needs id, series, type, defense, rarity, resistances, skills and sockets; type must
     * name a Type constant. A missing resource, defense of 0 or less, a resistance count other
     * than five, or an id already present (put returns the earlier entry) throws, failing class
     * initialization.
     */
    private static Map<String, Entry> load() { try(InputStream stream = HunterArmor.class.getResourceAsStream("/assets/mhr/attributes/hunter_armor.json")) { if (stream == null) throw new IllegalStateException("Missing hunter armor catalog"); JsonArray rows = JsonParser.parseReader(new InputStreamReader(stream,StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("items"); Map<String,Entry> out=new LinkedHashMap<>(); for(JsonElement row:rows){JsonObject j=row.getAsJsonObject(); Map<String,Integer> r=new LinkedHashMap<>(),s=new LinkedHashMap<>(); j.getAsJsonObject("resistances").entrySet().forEach(e->r.put(e.getKey(),e.getValue().getAsInt())); j.getAsJsonObject("skills").entrySet().forEach(e->s.put(e.getKey(),e.getValue().getAsInt())); List<Integer> sockets=new ArrayList<>(); j.getAsJsonArray("sockets").forEach(e->sockets.add(e.getAsInt())); Entry e=new Entry(j.get("id").getAsString(),j.get("series").getAsString(),Type.valueOf(j.get("type").getAsString()),j.get("defense").getAsInt(),j.get("rarity").getAsInt(),Map.copyOf(r),Map.copyOf(s),List.copyOf(sockets)); if(e.defense<=0||e.resistances.size()!=5||out.put(e.id,e)!=null) throw new IllegalStateException("Invalid armor entry");} return Collections.unmodifiableMap(out);} catch(IOException e){throw new UncheckedIOException(e);} }
    /**
     * Returns zero for every numeric query, a fixed sound and Ingredient constant, and "mhr:" plus
     * the series as its name; the item's overrides supply the armor values.
     */
    private record Material(String series) implements ArmorMaterial{public int m_266425_(Type t){return 0;} public int m_7366_(Type t){return 0;} public int m_6646_(){return 0;} public SoundEvent m_7344_(){return SoundEvents.f_11677_;} public Ingredient m_6230_(){return Ingredient.f_43901_;} public String m_6082_(){return "mhr:"+series;} public float m_6651_(){return 0;} public float m_6649_(){return 0;}}
    private HunterArmor(Entry e) { super(new Material(e.series), e.type, new Item.Properties().m_41487_(1)); entry = e; }
    public Entry entry() { return entry; }

    /**
     * Math.round rounds halves up, e.g. defense 50 gives 2.5 and reports 3, while defense 30 gives
     * 2.
     */
    public int m_40404_() { return Math.round(entry.defense / 20F); }
    public static void install(IEventBus bus) { ITEMS.register(bus); ArmorNetwork.register();
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> { MinecraftForge.EVENT_BUS.register(ArmorClient.class); bus.register(ArmorClient.Setup.class); }); }
    public static void display(CreativeModeTab.Output output) { ALL.forEach(e -> output.m_246326_(e.get())); }

    /**
     * A piece counts only when its m_40402_() slot matches the slot it sits in.
     */
    public static List<Entry> worn(LivingEntity entity) { ArrayList<Entry> out = new ArrayList<>(); for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) if (entity.m_6844_(slot).m_41720_() instanceof HunterArmor a && a.m_40402_() == slot) out.add(a.entry); return out; }
    /**
     * Sums over every worn piece, 0 when none; e.g. pieces giving 2, 1 and 2 return 5 before
     * ArmorSkills.level applies its cap.
     */
    public static int skill(LivingEntity e, String skill) { return worn(e).stream().mapToInt(a -> a.skills.getOrDefault(skill, 0)).sum(); }
    public static int resistance(LivingEntity e, String element) { return worn(e).stream().mapToInt(a -> a.resistances.getOrDefault(element, 0)).sum(); }

    @Override public boolean isDamageable(ItemStack stack) { return false; }
    @Override public boolean m_8120_(ItemStack stack) { return false; }
    /**
     * The id is derived from the slot name alone, so each slot keeps one stable id shared by all
     * pieces for it; the amount is unrounded, e.g. defense 50 adds 2.5 while m_40404_ reports 3.
     */
    @Override public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) { if (slot != m_40402_()) return ImmutableMultimap.of(); UUID id = UUID.nameUUIDFromBytes(("mhr:armor/" + slot.m_20751_()).getBytes(StandardCharsets.UTF_8)); return ImmutableMultimap.of(Attributes.f_22284_, new AttributeModifier(id, "Hunter armor", entry.defense / 20D, AttributeModifier.Operation.ADDITION)); }
    /**
     * Every piece of a series uses the same texture, whatever the slot or layer.
     */
    @Override public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return "mhr:textures/armor/" + entry.series + ".png"; }
    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) { consumer.accept(new ArmorClient.Extension()); }
    /**
     * Resistances appear in fixed fire, water, thunder, ice, dragon order and skills sorted by
     * key, so lines stay stable; the sockets line appears only when flag.m_7050_() is true.
     */
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) { lines.add(Component.m_237110_("tooltip.mhr.armor.source_defense", entry.defense).m_130940_(ChatFormatting.GRAY)); lines.add(Component.m_237110_("tooltip.mhr.armor.resistance", entry.resistances.get("fire"), entry.resistances.get("water"), entry.resistances.get("thunder"), entry.resistances.get("ice"), entry.resistances.get("dragon")).m_130940_(ChatFormatting.GRAY)); entry.skills.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> lines.add(Component.m_237110_("tooltip.mhr.armor.skill", Component.m_237115_("skill.mhr." + e.getKey()), e.getValue()).m_130940_(ChatFormatting.AQUA))); if (entry.type == Type.CHESTPLATE) lines.add(Component.m_237115_("tooltip.mhr.armor.merged").m_130940_(ChatFormatting.DARK_GRAY)); if (flag.m_7050_()) lines.add(Component.m_237110_("tooltip.mhr.armor.sockets_reference", entry.sockets.toString()).m_130940_(ChatFormatting.DARK_GRAY)); }
}
