/*
 * Loads per-weapon JSON motion banks, validates every channel of every clip and caches the banks
 * for server-side lookup. server fills the cache lazily through computeIfAbsent, reading the
 * resource, passing it to read and then to ActionRules.validateBank. prepareServer warms the great
 * sword and long sword banks before the server starts, so the first action does no I/O.
 */
package dev.mhr.weapon.action;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Exported native motion authored directly in MHR's hunter joint basis. */
public final class ActionMotion {

	/**
	 * Per-hand socket channels: origin and grip hold one 3-vector per frame, and contact holds one
	 * weight per frame.
	 */
	public record Socket(float[][] origin, float[][] grip, float[] contact, float[] nativeHandLocal) {
	}
	public record Clip(String source, int duration, boolean loop,
					   float[][][] frames, float[][][] spine, float[][] rightWeapon,
					   float[][] leftWeapon, float[][] root, float[] support,
					   float[][] weaponOffset, Map<String, Socket> sockets,
					   float travel, boolean sourceAttachment) {
	}

	/**
	 * Each weapon key maps to its immutable bank of clips, keyed by animation name. It is
	 * concurrent because computeIfAbsent may run from several threads.
	 */
	private static final Map<String, Map<String, Clip>> SERVER = new ConcurrentHashMap<>();

	@SubscribeEvent
	public static void prepareServer(ServerAboutToStartEvent event) {
		for (var motion : List.of("great_sword", "long_sword")) {
			server(motion, "idle");
			// Dual blades are accepted by server but not warmed here, so their bank loads on first
			// request.
			ActionData.table(motion);
		}
	}

	public static Map<String, Clip> read(Reader reader)
	{
		var bank = new HashMap<String, Clip>();
		JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
		var gson = new Gson();
		for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
			Clip clip = gson.fromJson(entry.getValue(), Clip.class);
			// Every per-frame channel must have exactly as many entries as frames, and at least
			// two frames are needed so that interpolation has a pair.
			if (clip.duration() < 1 || clip.frames().length < 2
					|| clip.spine().length != clip.frames().length
					|| clip.rightWeapon().length != clip.frames().length
					|| clip.leftWeapon().length != clip.frames().length
					|| clip.support().length != clip.frames().length
					|| clip.sockets() == null)
				throw new IllegalArgumentException("Incomplete channels " + entry.getKey());
			for (var frames : List.of(clip.frames(), clip.spine()))
			{
				for (var frame : frames) {
					for (var rotation : frame) {
						float length = 0f;
						if (rotation.length != 4)
							throw new IllegalArgumentException("Quaternion channel");
						for (float value : rotation) {
							if (!Float.isFinite(value))
								throw new IllegalArgumentException("Non-finite sample");
							length += value * value;
						}
						// The check is on the squared length with a tolerance of 0.01. A squared
						// length of 1.005 passes, while 0.98 fails because |0.98 - 1| = 0.02.
						if (Math.abs(length - 1f) > 0.01)
							throw new IllegalArgumentException("Unnormalized sample");
					}
				}
			}
			// Both the left and right sockets are required even for single-weapon clips, because
			// the rig chooses which one to read at runtime.
			for (var side : List.of("left", "right")) {
				var socket = clip.sockets().get(side);
				if (socket == null || socket.origin().length != clip.frames().length
						|| socket.grip().length != clip.frames().length
						|| socket.contact().length != clip.frames().length)
					throw new IllegalArgumentException("Incomplete socket " + side);
			}
			// Each frame carries 11 body rotations and 3 spine rotations; ActionRig indexes these
			// positions directly.
			for (var frame : clip.frames())
				if (frame.length != 11)
					throw new IllegalArgumentException("Incomplete body channels");
			for (var frame : clip.spine())
				if (frame.length != 3)
					throw new IllegalArgumentException("Incomplete spine channels");
			vectors(clip.rightWeapon(), clip.frames().length, 4, true);
			vectors(clip.leftWeapon(), clip.frames().length, 4, true);
			vectors(clip.weaponOffset(), clip.frames().length, 3, false);
			if (clip.root() == null || clip.root().length < 2)
				throw new IllegalArgumentException("Missing root motion");
			// Root motion is checked against its own length instead of the frame count, so it may
			// be sampled at a different rate.
			vectors(clip.root(), clip.root().length, 2, false);
			weights(clip.support(), clip.frames().length);
			for (var socket : clip.sockets().values()) {
				vectors(socket.origin(), clip.frames().length, 3, false);
				vectors(socket.grip(), clip.frames().length, 3, false);
				weights(socket.contact(), clip.frames().length);
			}
			bank.put(entry.getKey(), clip);
		}
		// The returned bank is unmodifiable, so cached clips can be shared between threads.
		return Map.copyOf(bank);
	}

	public static Clip server(String motion, String animation)
	{
		// An exception thrown inside the mapping function leaves no cache entry, so a failed or
		// unknown bank is tried again on the next call.
		return SERVER.computeIfAbsent(motion, key -> {
			if (!Set.of("great_sword", "long_sword", "dual_blades").contains(key))
				throw new IllegalArgumentException(key);
			try (InputStream input = ActionMotion.class
					.getResourceAsStream("/assets/mhr/player/actions/" + key + ".json")) {
				if (input == null)
					throw new IOException("Missing motion bank " + key);
				var parsed = read(new InputStreamReader(input, StandardCharsets.UTF_8));
				ActionRules.validateBank(key, parsed);
				return parsed;
			} catch (IOException failure) {
				throw new IllegalStateException("Action bank " + key, failure);
			}
		}).get(animation);
	}

	/**
	 * Checks that the channel exists, has one row per frame, has rows of the given width and
	 * contains only finite values. With quaternion set, it also applies the same squared-norm
	 * tolerance used for the body channels.
	 */
	private static void vectors(float[][] values, int frames, int width, boolean quaternion) {
		if (values == null || values.length != frames)
			throw new IllegalArgumentException("Incomplete motion vector channel");
		for (var frame : values) {
			if (frame == null || frame.length != width)
				throw new IllegalArgumentException("Motion vector width");
			float length = 0f;
			for (float value : frame) {
				if (!Float.isFinite(value))
					throw new IllegalArgumentException("Nonfinite motion vector");
				length += value * value;
			}
			if (quaternion && Math.abs(length - 1f) > 0.01)
				throw new IllegalArgumentException("Weapon quaternion norm");
		}
	}

	/**
	 * Weights must be finite and lie in [0, 1]. For example, 1.2 or NaN is rejected.
	 */
	private static void weights(float[] values, int frames) {
		if (values == null || values.length != frames)
			throw new IllegalArgumentException("Incomplete contact channel");
		for (float value : values)
			if (!Float.isFinite(value) || value < 0f || value > 1f)
				throw new IllegalArgumentException("Invalid contact weight");
	}

	private ActionMotion() {
	}
}
