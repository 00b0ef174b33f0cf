/*
 * Loads laser attachment curves for each clip once from bundled JSON and turns a sampled
 * clip-local origin and direction into world space. sample mirrors across X, rotates about Y by
 * the heading in degrees, then shifts only the origin by the body matrix's translation; the body's
 * rotation is not applied.
 */
package dev.mhr.creature.valstrax.combat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ValstraxLaserAnchor {
	private record Curve(ValstraxCurve position, ValstraxCurve direction) {}

	/**
	 * Filled once by the static block; sample looks keys up exactly, with no case folding.
	 */
	private static final Map<String, Curve> CURVES;

	static {
		try (InputStream in = ValstraxLaserAnchor.class.getResourceAsStream(
				"/data/mhr/valstrax/laser_anchor.json")) {
			Type type=new TypeToken<Map<String,Curve>>(){}.getType();
			CURVES=new Gson().fromJson(new InputStreamReader(
				Objects.requireNonNull(in), StandardCharsets.UTF_8),type);
			for (Curve curve : CURVES.values()) {
				curve.position().validate();
				curve.direction().validate();
			}
		} catch (Exception e) {
			// A missing resource, a parse error or a curve failing validate all abort class
			// initialisation, so no later sample call can run.
			throw new IllegalStateException("Missing source EM_Laser attachment", e);
		}
	}

	public record Frame(Vector3f origin, Vector3f direction) {}

	public static Frame sample(String clip,float seconds,boolean mirror,
			float heading,Matrix4f body) {
		Curve c=Objects.requireNonNull(CURVES.get(clip),"No source EM_Laser for "+clip);
		// Works on new vectors so that the mirroring and rotation below change only these copies.
		Vector3f p=new Vector3f(c.position().sample(seconds));
		Vector3f d=new Vector3f(c.direction().sample(seconds)).normalize();
		if(mirror){p.x=-p.x;d.x=-d.x;}
		// Converts degrees to radians, so a heading of 90 gives about 1.5708.
		float angle=heading*3.1415927f/180f;
		p.rotateY(angle);d.rotateY(angle);
		p.add(body.getTranslation(new Vector3f()));
		return new Frame(p,d);
	}

	private ValstraxLaserAnchor(){}
}
