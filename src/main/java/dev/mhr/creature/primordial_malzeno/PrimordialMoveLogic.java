/*
 * Sequences natural moves: chain expands a move name and side into the ordered clip names it
 * plays, throwing on unknown moves. followup picks the next move from the last one, the form,
 * target distance and shield readiness, with null meaning no follow-up.
 */
package dev.mhr.creature.primordial_malzeno;

import java.util.List;

final class PrimordialMoveLogic {
    static List<String> chain(String move, String side, int form) { return switch (move) {
        case "wing" -> List.of("wing_prepare_" + side, "wing_stab_" + side);
        case "wing_double" -> List.of("wing_double_"+side+"_1_0","wing_double_"+side+"_1_1","wing_double_"+side+"_2_0","wing_double_"+side+"_2_1");
        case "shield" -> List.of("shield_start_"+side,"shield_"+side,"shield_tail_"+side); case "tail" -> List.of("tail_prepare","tail_sweep");
        case "back_tail" -> List.of("back_tail_"+side+"_0","back_tail_"+side+"_1"); case "bite" -> List.of("bite");
        case "claw" -> List.of("claw_"+side+"_1","claw_"+side+"_2","claw_bite"); case "qurio" -> List.of("qurio_prepare","qurio_shots","qurio_land_1","qurio_land_2","qurio_land_3");
        case "air_tail" -> List.of("air_tail_1_0","air_tail_1_1","air_tail_2_0","air_tail_2_1"); case "flying_rush" -> List.of("flying_rush_start","flying_rush_0","flying_rush_1");
        // shadow ends by replaying the full air_tail clip sequence.
        case "shadow" -> List.of("shadow_prepare","shadow_move","shadow_end","air_tail_1_0","air_tail_1_1","air_tail_2_0","air_tail_2_1");
        case "air" -> List.of("air_cross_0","air_cross_1","air_cross_2","air_cross_3","air_cross_4","air_cross_5","air_cross_6");
        case "nova" -> List.of("nova_prepare","nova_charge","nova_blast","nova_land_0","nova_land_1","nova_land_2","exhaust");
        default -> throw new IllegalArgumentException("Unknown natural move " + move);
    }; }

    static String followup(String move, int form, double distance, boolean shieldReady) {
        if (move == null) return null;
        return switch(move) {
            // tail only chains under distance 7; a ready shield takes priority over the wing
            // moves.
            case "tail" -> distance < 7 ? (shieldReady ? "shield" : (form>0 ? "wing_double" : "wing")) : null;
            case "back_tail" -> form>0 ? "air_tail" : "wing"; case "air_tail" -> form==0 ? "wing" : null;
            // By distance: 6 up to 12 gives shield or wing_double, under 6 depends on form (form 2
            // or more bites), 12 and beyond gives shadow from form 2, else flying_rush. At
            // distance 8 without shield this yields wing_double.
            case "qurio" -> distance>=6 && distance < 12 ? (shieldReady?"shield":"wing_double") : distance < 6 ? (form>1?"bite":form>0?"wing_double":"wing") : (form>1?"shadow":"flying_rush");
            case "wing_double" -> form==3 && distance>8 ? "shadow" : null; default -> null;
        };
    }
    private PrimordialMoveLogic() {}
}
