// Stand-in for the host's net.minecraft.client.Options.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

public class Options {
    public boolean f_92062_;
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /** Every key mapping, the host's then those mods register. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * Defaults only: unlike the host, nothing is read from or written to an options file.
     */
    public Options() {
        for (int i = 0; i < 9; i++) keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        // Fewer mappings than the host's, which also has sneak, sprint, chat and others and keeps
        // them in an array.
        keyMappings.addAll(List.of(f_92096_, f_92095_, f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92094_, f_92092_, f_92093_, f_92097_,
                keyTogglePerspective));
        keyMappings.addAll(List.of(keyHotbarSlots));
    }

    public OptionInstance<Boolean> m_231830_() {
        return bobView;
    }

    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        cameraType = type;
    }
}
