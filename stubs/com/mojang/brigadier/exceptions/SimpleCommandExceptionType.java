// Stand-in for the host's com.mojang.brigadier.exceptions.SimpleCommandExceptionType.
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
}
