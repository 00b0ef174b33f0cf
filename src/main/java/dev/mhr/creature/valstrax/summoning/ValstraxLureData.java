/*
 * Stores every lure request, the per-owner refund counts and the per-owner cooldown values for a
 * level, and writes them to and reads them from a compound tag. Requests are keyed by their own
 * id. Refunds are keyed by owner and grow one at a time through refund. The three maps are
 * package-visible, so other code in this package reads and changes them directly. Changes made
 * through refund mark the data dirty; direct map edits must do the same themselves, or they are
 * not saved.
 */
package dev.mhr.creature.valstrax.summoning;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class ValstraxLureData extends SavedData {
    /**
     * Linked maps keep insertion order, so the saved lists come out in the order entries were
     * added, and load rebuilds that same order.
     */
    final Map<UUID, ValstraxLureRequest> requests = new LinkedHashMap<>();
    /**
     * Number of pending refunds per owner, stored only as positive counts after load.
     */
    final Map<UUID, Integer> refunds = new LinkedHashMap<>();
    /**
     * Per-owner cooldown value, saved and restored as is; nothing here checks or clears it.
     */
    final Map<UUID, Long> cooldowns = new LinkedHashMap<>();

    /**
     * Fetches this level's instance stored under "mhr_valstrax_lures", building it with load from
     * saved data or starting empty when none exists.
     */
    public static ValstraxLureData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
            ValstraxLureData::load,
            ValstraxLureData::new,
            "mhr_valstrax_lures"
        );
    }

    /**
     * Rebuilds the maps from the lists written by the save method. A stage name that matches no
     * enum constant, or a clock or actor that breaks the request constructor's rules, throws here
     * instead of loading bad data.
     */
    public static ValstraxLureData load(CompoundTag tag) {
        ValstraxLureData data = new ValstraxLureData();
        // 10 is the compound tag type id
        for (Tag element : tag.m_128437_("Requests", 10)) {
            CompoundTag row = (CompoundTag) element;
            ValstraxLureRequest request = new ValstraxLureRequest(
                row.m_128342_("Id"),
                row.m_128342_("Owner"),
                row.m_128342_("Target"),
                row.m_128471_("Refundable"),
                row.m_128454_("Created"),
                row.m_128454_("Ready"),
                row.m_128454_("Expires"),
                ValstraxLureRequest.Stage.valueOf(row.m_128461_("Stage")),
                row.m_128403_("Actor") ? row.m_128342_("Actor") : null
            );
            // Two rows with the same request id would make one overwrite the other, so loading
            // fails outright.
            if (data.requests.putIfAbsent(request.id, request) != null) {
                throw new IllegalArgumentException("Duplicate persisted Valstrax request");
            }
        }
        for (Tag refundElement : tag.m_128437_("Refunds", 10)) {
            CompoundTag row = (CompoundTag) refundElement;
            int count = row.m_128451_("Count");
            // Rows with a zero or negative count are dropped. Rows for the same owner are summed,
            // so counts of 2 and 3 load as 5. addExact throws rather than wrapping if a sum passes
            // the int range.
            if (count > 0) data.refunds.merge(row.m_128342_("Owner"), count, Math::addExact);
        }
        for (Tag cooldownElement : tag.m_128437_("Cooldowns", 10)) {
            CompoundTag row = (CompoundTag) cooldownElement;
            // A repeated owner keeps the last row's value.
            data.cooldowns.put(row.m_128342_("Owner"), row.m_128454_("Until"));
        }
        return data;
    }

    /**
     * Adds one pending refund for the owner and marks the data dirty so the change is saved.
     */
    public void refund(UUID owner) {
        refunds.merge(owner, 1, Math::addExact);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Version", 1);
        ListTag requestsTag = new ListTag();
        for (ValstraxLureRequest request : requests.values()) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", request.id);
            row.m_128362_("Owner", request.owner);
            row.m_128362_("Target", request.target);
            row.m_128379_("Refundable", request.refundable);
            row.m_128356_("Created", request.createdAt);
            row.m_128356_("Ready", request.readyAt);
            row.m_128356_("Expires", request.expiresAt);
            row.m_128359_("Stage", request.stage().name());
            // The actor key is written only when an actor exists; load checks for that key and
            // restores null when it is absent.
            if (request.actor() != null) row.m_128362_("Actor", request.actor());
            requestsTag.add(row);
        }
        tag.m_128365_("Requests", requestsTag);

        ListTag refundsTag = new ListTag();
        refunds.forEach((owner, count) -> {
            CompoundTag refundRow = new CompoundTag();
            refundRow.m_128362_("Owner", owner);
            refundRow.m_128405_("Count", count);
            refundsTag.add(refundRow);
        });
        tag.m_128365_("Refunds", refundsTag);

        ListTag cooldownsTag = new ListTag();
        cooldowns.forEach((owner, until) -> {
            CompoundTag cooldownRow = new CompoundTag();
            cooldownRow.m_128362_("Owner", owner);
            cooldownRow.m_128356_("Until", until);
            cooldownsTag.add(cooldownRow);
        });
        tag.m_128365_("Cooldowns", cooldownsTag);
        return tag;
    }
}
