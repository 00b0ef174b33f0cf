// Stand-in for the host's dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonMode {
}
