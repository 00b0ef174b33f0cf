/*
 * Finds the ride controller of an entity that implements Provider, whose attachment profile is
 * built from that controller. The of method returns null for any other entity, including null.
 */
package dev.mhr.hunting;

import dev.mhr.attachment.AttachmentProfile;
import dev.mhr.attachment.RideAttachments;

import net.minecraft.world.entity.Entity;

public final class RideControllers {
	/** Implemented by entities that can be ridden. */
	public interface Provider extends AttachmentProfile.Provider {
		RideController rideController();

		@Override
		default AttachmentProfile attachmentProfile() {
			return RideAttachments.profile(rideController());
		}
	}

	public static RideController of(Entity entity) {
		return entity instanceof Provider provider ? provider.rideController() : null;
	}

	private RideControllers() {}
}
