// Stand-in for the host's net.bettercombat.client.animation.PoseSubStack.
package net.bettercombat.client.animation;

public class PoseSubStack {
}
