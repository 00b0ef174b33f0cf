// Stand-in for the host's net.minecraft.commands.arguments.EntityArgument (single entity: @s, @p, @r, @e/@a with limit=1, a player name or a UUID).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final AABB EVERYWHERE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    public static EntityArgument m_91449_() { return new EntityArgument(); }

    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).find(context.getSource());
    }

    /** What was typed: a kind ('s', 'p', 'r', 'a', 'e', or 0 for a name or UUID) and its options. */
    public record Selector(char kind, String name, Map<String, String> options) {
        Entity find(CommandSourceStack source) throws CommandSyntaxException {
            List<Entity> found = new ArrayList<>();
            Vec3 origin = source.m_81371_();
            if (kind == 's') {
                if (source.m_81373_() != null) found.add(source.m_81373_());
            } else {
                // Only the source's level is searched here; the game's selectors search every
                // level unless a distance or volume limits them.
                for (Entity e : source.m_81372_().m_6249_(null, EVERYWHERE, e -> true)) {
                    // Like the host's selectors, these list whole entities, not the parts of multipart ones.
                    if ((kind == 'e' || e instanceof Player) && !(e instanceof PartEntity) && matches(e, origin)) found.add(e);
                }
            }
            String sort = options.getOrDefault("sort", kind == 'p' ? "nearest" : kind == 'r' ? "random" : "arbitrary");
            if (sort.equals("nearest")) found.sort(Comparator.comparingDouble(e -> e.m_20238_(origin)));
            if (sort.equals("furthest")) found.sort(Comparator.comparingDouble(e -> -e.m_20238_(origin)));
            if (sort.equals("random")) java.util.Collections.shuffle(found);
            if (found.isEmpty()) throw new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.entity")).create();
            return found.get(0);
        }

        private boolean matches(Entity e, Vec3 origin) {
            if (kind == 0) {
                // Player names match case-sensitively here, unlike the game's player lookup, which
                // ignores case.
                return e.m_20148_().toString().equalsIgnoreCase(name) || e instanceof Player && e.m_7755_().getString().equals(name);
            }
            String type = options.get("type");
            if (type != null) {
                boolean negate = type.startsWith("!");
                ResourceLocation id = new ResourceLocation(negate ? type.substring(1) : type);
                if (id.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())) == negate) return false;
            }
            String wanted = options.get("name");
            if (wanted != null && !e.m_7755_().getString().equals(wanted)) return false;
            String distance = options.get("distance");
            if (distance != null) {
                String[] range = distance.split("\\.\\.", -1);
                double min = range[0].isEmpty() ? 0 : Double.parseDouble(range[0]);
                double max = range.length == 1 ? min : range[1].isEmpty() ? Double.MAX_VALUE : Double.parseDouble(range[1]);
                double d = Math.sqrt(e.m_20238_(origin));
                if (d < min || d > max) return false;
            }
            return true;
        }
    }

    @Override public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String name = reader.getString().substring(start, reader.getCursor());
            if (name.isEmpty() || name.length() > 36) {
                reader.setCursor(start);
                throw reader.error("Invalid name or UUID");
            }
            return new Selector((char) 0, name, Map.of());
        }
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        if ("sprae".indexOf(kind) < 0) {
            reader.setCursor(start);
            throw reader.error("Unknown selector type '" + reader.getRemaining() + "'");
        }
        Map<String, String> options = new HashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            int open = reader.getCursor();
            while (reader.canRead() && reader.peek() != ']') reader.skip();
            if (!reader.canRead()) throw reader.error("Expected end of options");
            String body = reader.getString().substring(open, reader.getCursor());
            reader.skip();
            for (String option : body.split(",")) {
                if (option.isBlank()) continue;
                int eq = option.indexOf('=');
                if (eq < 0) throw reader.error("Expected value for option '" + option.trim() + "'");
                // Any option is accepted and only type, name, distance, sort and limit are read;
                // the game rejects unknown options.
                options.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
            }
        }
        String limit = options.getOrDefault("limit", kind == 'a' || kind == 'e' ? "" : "1");
        if (!limit.equals("1")) {
            reader.setCursor(start);
            throw reader.error("Only one entity is allowed, but the provided selector allows more than one");
        }
        return new Selector(kind, null, options);
    }
}
