// Stand-in for the host's dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonConfiguration {
    /**
     * Nothing reads these back, since the stub lacks the real class's getters and setters.
     */
    private boolean showRightArm;
    private boolean showLeftArm;
    private boolean showRightItem;
    private boolean showLeftItem;

    public FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem,
            boolean showLeftItem) {
        this.showRightArm = showRightArm;
        this.showLeftArm = showLeftArm;
        this.showRightItem = showRightItem;
        this.showLeftItem = showLeftItem;
    }
}
