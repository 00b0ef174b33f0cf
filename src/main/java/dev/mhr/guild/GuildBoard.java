/*
 * Implements a multi-block guild board whose cells share one facing and carry a PART index into
 * the OFFSETS table from GuildBoardGeometry. Placement sets part 1 at the clicked position and
 * treats that position as the root. assemble then fills every part in PARTS, and rootPos maps any
 * cell back to the root, so support checks, breaking, explosions and the menu all act on the whole
 * board. Collision shapes for every part and facing are built once in the static block. Removing
 * one cell clears its siblings, and a thread-local set stops those removals from recursing.
 */
package dev.mhr.guild;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GuildBoard extends HorizontalDirectionalBlock {
  private static final int[][] OFFSETS = GuildBoardGeometry.OFFSETS;
  /**
   * PART's range covers every OFFSETS index, while assemble places only the parts listed in PARTS.
   */
  public static final IntegerProperty PART =
      IntegerProperty.m_61631_("part", 0, OFFSETS.length - 1);
  public static final List<Integer> PARTS =
      Arrays.stream(GuildBoardGeometry.ACTIVE_PARTS).boxed().toList();
  private static final VoxelShape[][] COLLISION = new VoxelShape[OFFSETS.length][4];
  /**
   * Keyed by both level and root, so boards in different levels, or different boards, are tracked
   * separately.
   */
  private record Removal(Level level, BlockPos root) {}
  // Guards against re-entrant removal while the sibling parts are being cleared.
  private static final ThreadLocal<Set<Removal>> REMOVING = ThreadLocal.withInitial(HashSet::new);

  static {
    // For each part and facing, each geometry box is clipped to that part's cell (part 0 keeps the
    // whole box), shifted into the cell's local coordinates, dropped if it has no volume left,
    // turned for the facing, and ORed into the shape. Example: a box spanning x 0 to 32 for a part
    // with x offset 1 is clipped to 16..32 and shifted to 0..16.
    for (int part = 0; part < OFFSETS.length; part++)
      for (Direction facing : Direction.Plane.HORIZONTAL) {
        VoxelShape shape = Shapes.m_83040_();
        int[] offset = OFFSETS[part];
        // Each box holds three minimums followed by three maximums, axis by axis.
        for (double[] box : GuildBoardGeometry.COLLISION) {
          double[] moved = box.clone();
          boolean empty = false;
          for (int axis = 0; axis < 3; axis++) {
            if (part != 0) {
              moved[axis] = Math.max(moved[axis], offset[axis] * 16);
              moved[axis + 3] = Math.min(moved[axis + 3], (offset[axis] + 1) * 16);
            }
            // A box that ends up empty on any single axis is skipped whole, since Block.m_49796_
            // needs positive size.
            if (moved[axis + 3] <= moved[axis]) {
              empty = true;
            }
            moved[axis] -= offset[axis] * 16;
            moved[axis + 3] -= offset[axis] * 16;
          }
          if (!empty) {
            // The geometry is given for NORTH; each other horizontal facing adds one more quarter
            // turn.
            int turns = facing == Direction.EAST ? 1 : facing == Direction.SOUTH ? 2 : facing == Direction.WEST ? 3 : 0;
            // Each step turns the box a quarter turn about the block centre.
            for (int turn = 0; turn < turns; turn++) {
              // Example: x 2..4 and z 10..14 become x 16-14..16-10 = 2..6 and z 2..4 after one
              // turn.
              double x = 16 - moved[5], X = 16 - moved[2];
              moved[2] = moved[0]; moved[5] = moved[3]; moved[0] = x; moved[3] = X;
            }
            shape = Shapes.m_83148_(shape, Block.m_49796_(moved[0], moved[1], moved[2], moved[3], moved[4], moved[5]), BooleanOp.OR);
          }
        }
        // Indexed by the facing's m_122416_ value; m_5939_ reads with the same index, so the two
        // must agree.
        COLLISION[part][facing.m_122416_()] = shape.m_83296_();
      }
  }

  public GuildBoard() {
    super(Properties.m_60926_(Blocks.f_50705_).m_60978_(2.5f).m_60955_());
    m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(PART, 0));
  }

  @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(f_54117_, PART);
  }

  /**
   * Moves cell[0] blocks along facing.m_122427_(), cell[1] blocks up, and cell[2] along
   * facing.m_122424_(), so a single OFFSETS entry lands on the matching cell for every facing.
   */
  private static BlockPos offset(BlockPos root, Direction facing, int[] cell) {
    return root.m_5484_(facing.m_122427_(), cell[0]).m_6630_(cell[1])
        .m_5484_(facing.m_122424_(), cell[2]);
  }

  public static BlockPos partPos(BlockPos root, Direction facing, int part) {
    return offset(root, facing, OFFSETS[part]);
  }

  /**
   * The search starts at 1, so part 0 is never returned; a triple that matches no entry throws.
   */
  public static int partAt(int x, int y, int z) {
    for (int i = 1; i < OFFSETS.length; i++) if (Arrays.equals(OFFSETS[i], new int[] { x, y, z })) return i;
    throw new IllegalArgumentException("Outside quest-board bounds");
  }

  /**
   * offset() is linear in each component, so walking the negated offset from a cell returns to the
   * root; for an all-zero offset the root is pos itself.
   */
  public static BlockPos rootPos(BlockPos pos, BlockState state) {
    int[] delta = OFFSETS[state.m_61143_(PART)];
    return offset(pos, state.m_61143_(f_54117_), new int[] { -delta[0], -delta[1], -delta[2] });
  }

  public static BlockPos receptionistPos(BlockPos root, Direction facing) {
    // Example: with BOUNDS[2] = -1.0 the distance is ceil(0.5 + 1.0 + 0.3) = ceil(1.8) = 2 blocks
    // in front of the root.
    int distance = (int) Math.ceil(0.5 - GuildBoardGeometry.BOUNDS[2] + 0.3);
    return root.m_5484_(facing, distance);
  }

  /**
   * Every SUPPORTS cell needs a block below it that passes m_60783_ for the UP face; the first
   * failing cell returns false.
   */
  private boolean supported(LevelReader level, BlockPos root, Direction facing) {
    for (int[] cell : GuildBoardGeometry.SUPPORTS) {
      BlockPos below = offset(root, facing, cell).m_7495_();
      if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) return false;
    }
    return true;
  }

  /**
   * Support is checked first. Then each part's position must lie inside the build height and pass
   * the m_6857_ bounds test. It must also either already hold the right piece, when existing is
   * true, or be replaceable and free of obstruction. In existing mode the slot for part 1 also
   * accepts a PART 0 cell with the same facing. Without a context, m_247087_ decides whether a
   * cell is replaceable; with one, m_60629_ does.
   */
  private boolean room(Level level, BlockPos root, Direction facing, BlockPlaceContext c, boolean existing) {
    if (!supported(level, root, facing)) return false;
    for (int part : PARTS) {
      BlockPos at = partPos(root, facing, part);
      if (level.isOutsideBuildHeight(at) || !level.m_6857_().m_61937_(at)) return false;
      BlockState old = level.m_8055_(at);
      if (existing && old.m_60713_(this) && old.m_61143_(f_54117_) == facing &&
          (old.m_61143_(PART) == part || part == 1 && old.m_61143_(PART) == 0)) continue;
      if (c == null ? !old.m_247087_() : !old.m_60629_(c)) return false;
      if (!level.m_45752_(m_49966_().m_61124_(f_54117_, facing).m_61124_(PART, part), at,
          CollisionContext.m_82749_())) return false;
    }
    return true;
  }

  @Override public BlockState m_5573_(BlockPlaceContext context) {
    // The board faces opposite m_8125_(), and the clicked position becomes the root; returning
    // null cancels the placement when room fails.
    Direction facing = context.m_8125_().m_122424_();
    return room(context.m_43725_(), context.m_8083_(), facing, context, false)
        ? m_49966_().m_61124_(f_54117_, facing).m_61124_(PART, 1) : null;
  }

  @Override public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    // Only the part 1 state produced by m_5573_ triggers assembly, and only where f_46443_ is
    // false.
    if (!level.f_46443_ && state.m_61143_(PART) == 1) assemble(level, pos, state.m_61143_(f_54117_));
  }

  /**
   * Every part is set with flag 2 before any neighbour is notified, so no part's survival check
   * runs against a half-built board.
   */
  private void assemble(Level level, BlockPos root, Direction facing) {
    for (int part : PARTS) {
      level.m_7731_(partPos(root, facing, part), m_49966_().m_61124_(f_54117_, facing).m_61124_(PART, part), 2);
    }
    for (int part : PARTS) level.m_46672_(partPos(root, facing, part), this);
  }

  /**
   * Part 0 always survives. Part 1 needs only its supports. Any other part also needs the root to
   * be a part 1 board with the same facing.
   */
  @Override public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
    if (state.m_61143_(PART) == 0) return true;
    BlockPos root = rootPos(pos, state);
    if (state.m_61143_(PART) == 1) return supported(level, root, state.m_61143_(f_54117_));
    BlockState base = level.m_8055_(root);
    return base.m_60713_(this) && base.m_61143_(PART) == 1 && base.m_61143_(f_54117_) == state.m_61143_(f_54117_)
        && supported(level, root, state.m_61143_(f_54117_));
  }

  @Override public BlockState m_7417_(
      BlockState state,
      Direction side,
      BlockState neighbor,
      LevelAccessor level,
      BlockPos pos,
      BlockPos neighborPos) {
    // Only a change below can remove support, so other sides skip the check; a failed check is
    // deferred by one tick to m_213897_ rather than acted on here.
    if (state.m_61143_(PART) > 0 && side == Direction.DOWN && !m_7898_(state, level, pos)) {
      level.m_186460_(pos, this, 1);
    }
    return super.m_7417_(state, side, neighbor, level, pos, neighborPos);
  }

  @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    // The check is repeated because support may have come back during the delay; the root goes to
    // m_46961_, and its removal clears the other parts through m_6810_.
    if (state.m_61143_(PART) > 0 && !m_7898_(state, level, pos)) {
      level.m_46961_(rootPos(pos, state), true);
    }
  }

  @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
    // Acts only when the cell becomes a different block and is not part 0, so a state change such
    // as rotation keeps the siblings.
    if (!next.m_60713_(this) && state.m_61143_(PART) > 0) {
      BlockPos root = rootPos(pos, state);
      Direction facing = state.m_61143_(f_54117_);
      Removal key = new Removal(level, root);
      Set<Removal> active = REMOVING.get();
      // add fails when this root is already being cleared on this thread, so the sibling removals
      // below, which call back into this method, skip the loop. finally drops the key even if
      // setting a block throws.
      if (active.add(key)) try {
        for (int part : PARTS) {
          BlockPos at = partPos(root, facing, part);
          if (at.equals(pos)) continue;
          BlockState sibling = level.m_8055_(at);
          // Only siblings that still match the expected part and facing are cleared, so another
          // block or another board at that position is left alone.
          if (sibling.m_60713_(this) && sibling.m_61143_(PART) == part && sibling.m_61143_(f_54117_) == facing) {
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
          }
        }
      } finally {
        active.remove(key);
      }
    }
    super.m_6810_(state, level, pos, next, moving);
  }

  @Override public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    // A break on a part above 1 is sent to the root through m_46953_ with !player.m_7500_(). Parts
    // 0 and 1 take only the normal break path.
    if (!level.f_46443_ && state.m_61143_(PART) > 1) {
      level.m_46953_(rootPos(pos, state), !player.m_7500_(), player);
    }
    super.m_5707_(level, pos, state, player);
  }

  @Override public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
    // An exploded part above 1 also takes the root with it, passing true.
    if (state.m_61143_(PART) > 1) level.m_46961_(rootPos(pos, state), true);
    super.onBlockExploded(state, level, pos, explosion);
  }

  /**
   * No cell can be moved by pistons, so the board cannot be split apart.
   */
  public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }
  @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
    return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
  }

  @Override
  public BlockState m_6943_(BlockState state, Mirror mirror) {
    // Facing is turned by the mirror's rotation. Each part above 0 is then swapped for the part at
    // its x-negated offset, so OFFSETS must contain the mirrored triple of every such part, or
    // partAt throws.
    BlockState result = m_6843_(state, mirror.m_54846_(state.m_61143_(f_54117_)));
    if (mirror == Mirror.NONE || state.m_61143_(PART) == 0) return result;
    int[] delta = OFFSETS[state.m_61143_(PART)];
    return result.m_61124_(PART, partAt(-delta[0], delta[1], delta[2]));
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // Parts above 0 return Shapes.m_83144_(); part 0 is built from BOUNDS, with the x and z
    // entries swapped when the facing is not on the Z axis.
    if (state.m_61143_(PART) > 0) return Shapes.m_83144_();
    double[] b = GuildBoardGeometry.BOUNDS;
    return state.m_61143_(f_54117_).m_122434_() == Direction.Axis.Z
        ? Shapes.m_83048_(b[0], b[1], b[2], b[3], b[4], b[5])
        : Shapes.m_83048_(b[2], b[1], b[0], b[5], b[4], b[3]);
  }

  @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return COLLISION[state.m_61143_(PART)][state.m_61143_(f_54117_).m_122416_()];
  }

  @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
    // A player holding the invitation item gets PASS, so the board does not handle that
    // interaction.
    if (player.m_21120_(hand).m_150930_(GuildModule.INVITATION.get())) return InteractionResult.PASS;
    BlockPos root = rootPos(pos, state);
    if (player instanceof ServerPlayer server) {
      Direction facing = state.m_61143_(f_54117_);
      // A cell counts only if it is this block with the expected part and facing; an incomplete
      // board is rebuilt only when room in existing mode accepts the cells that remain.
      boolean complete = PARTS.stream().allMatch(part -> {
        BlockState cell = level.m_8055_(partPos(root, facing, part));
        return cell.m_60713_(this) && cell.m_61143_(PART) == part && cell.m_61143_(f_54117_) == facing;
      });
      if (!complete && room(level, root, facing, null, true)) assemble(level, root, facing);
      // The menu opens even when the board stays incomplete, always with -1 as the last argument.
      GuildMenu.open(server, root, -1);
    }
    // The result depends only on whether f_46443_ is set for this level.
    return InteractionResult.m_19078_(level.f_46443_);
  }
}
