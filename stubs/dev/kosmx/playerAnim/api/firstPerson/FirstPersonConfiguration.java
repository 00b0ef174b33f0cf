// Stand-in for the host's dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonConfiguration {
}
