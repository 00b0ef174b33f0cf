// Stand-in for the host's net.minecraft.client.CameraType.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true), THIRD_PERSON_BACK(false), THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean m_90612_() {
        return firstPerson;
    }

    public CameraType cycle() {
        return values()[(ordinal() + 1) % values().length];
    }

    public boolean m_90613_() {
        return this == THIRD_PERSON_FRONT;
    }
}
