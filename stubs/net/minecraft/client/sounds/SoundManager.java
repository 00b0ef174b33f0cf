// Stand-in for the host's net.minecraft.client.sounds.SoundManager: plays nothing, prints each sound it is asked to play.
package net.minecraft.client.sounds;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();
    private final SoundEngine soundEngine = new SoundEngine();

    public void m_120367_(SoundInstance sound) {
        System.out.println("Sound " + sound);
        playing.add(sound);
    }

    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void m_120361_(Camera camera) {
        soundEngine.m_120270_(camera);
    }

    /** A tick of the sound engine: moving sounds tick until they stop; with no audio, a plain sound is over after its first tick. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : Set.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable && !tickable.m_7801_()) tickable.m_7788_();
            else playing.remove(sound);
        }
    }
}
