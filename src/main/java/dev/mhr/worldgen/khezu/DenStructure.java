/*
 * Finds a site for an underground den and builds its structure pieces. plan first searches the 81
 * chunks within four chunks of the origin chunk for mineshaft starts and tries one site beyond
 * each of the four outer edges of each start. If none passes, it samples 16 points on a 49-block
 * ring for a cave floor. Both paths accept a site only if suitable and dry also pass. m_214086_
 * turns the chosen Site into a DenPiece chamber plus a DenPassage running from near the chamber
 * wall to the entrance.
 */
package dev.mhr.worldgen.khezu;

import com.mojang.serialization.Codec;

import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Khezu den structure. The den is placed beside a nearby vanilla mineshaft when one fits,
 * otherwise on a solid cave floor found on a ring around the chunk corner.
 */
public final class DenStructure extends Structure {
  /**
   * Built from the constructor, so the codec carries only the StructureSettings.
   */
  public static final Codec<DenStructure> CODEC = m_226607_(DenStructure::new);

  public DenStructure(StructureSettings settings) {
    super(settings);
  }

  @Override
  public StructureType<?> m_213658_() {
    return KhezuDens.STRUCTURE.get();
  }

  /**
   * center is the chamber position and entrance is where the passage ends; mineshaft is true only
   * for sites found beside a mineshaft start.
   */
  public record Site(BlockPos center, BlockPos entrance, boolean mineshaft) {}

  @Override
  public Optional<GenerationStub> m_214086_(GenerationContext context) {
    return plan(context).map(site -> new GenerationStub(site.center(), builder -> {
      // DenPiece and DenLayout at 46 are given the same seed value, the world seed XORed with the
      // chunk value.
      builder.m_142679_(new DenPiece(site.center(), context.f_226627_() ^ context.f_226628_().m_45588_()));
      double dx = site.entrance().m_123341_() - site.center().m_123341_();
      double dz = site.entrance().m_123343_() - site.center().m_123343_();
      double len = Math.hypot(dx, dz);
      DenLayout shape = new DenLayout(context.f_226627_() ^ context.f_226628_().m_45588_());
      // Walk towards the entrance until the chamber's shape reaches its wall.
      int reach = 17;
      while (reach < 36 && shape.radius((int) (dx / len * reach), (int) (dz / len * reach)) < 0.95) reach++;
      BlockPos from = site.center().m_7918_((int) (dx / len * (reach - 2)), 0, (int) (dz / len * (reach - 2)));
      builder.m_142679_(new DenPassage(from, site.entrance()));
    }));
  }

  /** Returns a site beside a nearby mineshaft if one qualifies, otherwise one on a cave floor around the chunk corner. */
  public static Optional<Site> plan(GenerationContext context) {
    int ox = context.f_226628_().m_151390_(), oz = context.f_226628_().m_151393_();
    var sets = context.f_226621_().m_175515_(Registries.f_256998_);
    var mineshafts = sets.m_203636_(ResourceKey.m_135785_(Registries.f_256998_, new ResourceLocation("minecraft:mineshafts")));
    if (mineshafts.isPresent()) {
      // Placement state for the mineshaft set alone, needed by the placement test at 67.
      var state = ChunkGeneratorStructureState.m_255343_(
          context.f_226624_(), context.f_226627_(), context.f_226623_(), Stream.of(mineshafts.get()));
      // Visits chunks in square rings of increasing Chebyshev distance, so the nearest qualifying
      // start wins. Ring 0 is one chunk, ring 1 adds 8, up to ring 4.
      for (int ring = 0; ring <= 4; ring++)
      for (int cx = -ring; cx <= ring; cx++)
      for (int cz = -ring; cz <= ring; cz++) if (Math.max(Math.abs(cx), Math.abs(cz)) == ring) {
        var chunk = new ChunkPos(context.f_226628_().f_45578_ + cx, context.f_226628_().f_45579_ + cz);
        if (!mineshafts.get().m_203334_().f_210004_().m_255071_(state, chunk.f_45578_, chunk.f_45579_)) continue;
        for (var selection : mineshafts.get().m_203334_().f_210003_()) {
          var mine = selection.f_210026_().m_203334_();
          var start = mine.m_226596_(
              context.f_226621_(), context.f_226622_(), context.f_226623_(), context.f_226624_(),
              context.f_226625_(), context.f_226627_(), chunk, 0, context.f_226629_(),
              mine.m_226559_()::m_203333_);
          // Starts for which m_73603_ is false carry no pieces to measure and are skipped.
          if (!start.m_73603_()) continue;
          var box = start.m_73601_();
          for (int side = 0; side < 4; side++) {
            int face = side;
            // Side 0 takes the piece with the largest m_162399_, side 1 the smallest m_162395_,
            // side 2 the largest m_162401_ and side 3 the smallest m_162398_. orElseThrow fails if
            // a start has no pieces.
            var edge = start.m_73602_().stream()
                .min(Comparator.comparingInt(piece -> {
                  var pieceBox = piece.m_73547_();
                  return switch (face) { case 0 -> -pieceBox.m_162399_(); case 1 -> pieceBox.m_162395_(); case 2 -> -pieceBox.m_162401_(); default -> pieceBox.m_162398_(); };
                }))
                .orElseThrow().m_73547_();
            // The entrance is one block outside that piece's bound on the side's axis and one
            // below its m_162396_. On the other axis it is level with the piece's m_162394_
            // coordinate.
            BlockPos end = new BlockPos(side == 0 ? edge.m_162399_() - 1 : side == 1 ? edge.m_162395_() + 1 : edge.m_162394_().m_123341_(),
                edge.m_162396_() - 1, side == 2 ? edge.m_162401_() - 1 : side == 3 ? edge.m_162398_() + 1 : edge.m_162394_().m_123343_());
            // The chamber sits 40 blocks beyond the whole start box on that side, at the
            // entrance's height.
            BlockPos center = new BlockPos(side == 0 ? box.m_162399_() + 40 : side == 1 ? box.m_162395_() - 40 : end.m_123341_(),
                end.m_123342_(), side == 2 ? box.m_162401_() + 40 : side == 3 ? box.m_162398_() - 40 : end.m_123343_());
            // The chamber must stay within 82 blocks of the chunk origin on both axes, and its y
            // must lie within -42 to 26.
            if (Math.abs(center.m_123341_() - ox) <= 82 && Math.abs(center.m_123343_() - oz) <= 82
                && center.m_123342_() >= -42 && center.m_123342_() <= 26
                && suitable(context, center) && dry(context, end)) return Optional.of(new Site(center, end, true));
          }
        }
      }
    }
    for (int i = 0; i < 16; i++) {
      // Steps of 22.5 degrees. For example, i = 4 gives angle π/2, so the sample point is (ox, oz
      // + 49).
      double angle = i * Math.PI / 8.0;
      int x = ox + (int) Math.round(Math.cos(angle) * 49.0), z = oz + (int) Math.round(Math.sin(angle) * 49.0);
      NoiseColumn column = context.f_226622_().m_214184_(x, z, context.f_226629_(), context.f_226624_());
      // Scans downward, so the highest floor in the range wins: the block at y must pass
      // m_280296_, and the three above it must pass m_60795_.
      for (int y = 24; y >= -40; y--)
        if (column.m_183556_(y).m_280296_()
            && column.m_183556_(y + 1).m_60795_()
            && column.m_183556_(y + 2).m_60795_()
            && column.m_183556_(y + 3).m_60795_()) {
          BlockPos center = new BlockPos(ox, y, oz), end = new BlockPos(x, y, z);
          // The OCEAN_FLOOR_WG height at the ring point must exceed the floor by more than 12,
          // which keeps the site under cover.
          if (context.f_226622_().m_214096_(x, z,
              Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_()) > y + 12
              && suitable(context, center) && dry(context, end)) {
            return Optional.of(new Site(center, end, false));
          }
        }
    }
    return Optional.empty();
  }

  /**
   * Samples nine columns, at offsets of -2, 0 and 2 on each axis around the entrance, from one
   * block below it to seven above. Any block failing m_76178_ rejects the site.
   */
  private static boolean dry(GenerationContext context, BlockPos end) {
    for (int dx = -2; dx <= 2; dx += 2)
      for (int dz = -2; dz <= 2; dz += 2) {
        NoiseColumn column = context.f_226622_().m_214184_(
            end.m_123341_() + dx, end.m_123343_() + dz, context.f_226629_(), context.f_226624_());
        for (int y = -1; y <= 7; y++)
          if (!column.m_183556_(end.m_123342_() + y).m_60819_().m_76178_()) return false;
      }
    return true;
  }

  /**
   * Checks a 5 by 5 grid of columns spaced 16 blocks apart across ±32 blocks. Each column's
   * OCEAN_FLOOR_WG height must be at least center y + 29. The 27 blocks from center y − 3 to y +
   * 23 must all pass m_76178_.
   */
  private static boolean suitable(GenerationContext context, BlockPos center) {
    for (int x = -32; x <= 32; x += 16)
      for (int z = -32; z <= 32; z += 16) {
        int wx = center.m_123341_() + x, wz = center.m_123343_() + z;
        int top = context.f_226622_().m_214096_(
            wx, wz, Heightmap.Types.OCEAN_FLOOR_WG, context.f_226629_(), context.f_226624_());
        if (top < center.m_123342_() + 29) return false;
        NoiseColumn column = context.f_226622_().m_214184_(
            wx, wz, context.f_226629_(), context.f_226624_());
        for (int y = -3; y <= 23; y++)
          if (!column.m_183556_(center.m_123342_() + y).m_60819_().m_76178_()) return false;
      }
    return true;
  }

}
