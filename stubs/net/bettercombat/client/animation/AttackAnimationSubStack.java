// Stand-in for the host's net.bettercombat.client.animation.AttackAnimationSubStack.
package net.bettercombat.client.animation;

public class AttackAnimationSubStack {
}
