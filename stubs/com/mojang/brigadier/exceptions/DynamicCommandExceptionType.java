// Stand-in for the host's com.mojang.brigadier.exceptions.DynamicCommandExceptionType.
package com.mojang.brigadier.exceptions;

public class DynamicCommandExceptionType {
}
